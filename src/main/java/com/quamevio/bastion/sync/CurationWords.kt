package com.quamevio.bastion.sync

object CurationWords {
    /** The review button's label: it names the module the rows load into when
     *  they all share one. Mixed or unnamed batches fall back to the plain form. */
    fun loadLabel(rows: List<ShareCurator.Candidate>): String {
        // Rows without a module are skipped, so one named module plus unnamed rows still gets the
        // named label.
        val models = rows.mapNotNull { it.module }.distinct()
        return models.singleOrNull()?.let { "Load into $it for review" } ?: "Load for review"
    }

    /** The one sentence a share run ends with. The verb and the removal word
     *  depend on the action. */
    fun resultSentence(
        action: com.quamevio.bastion.sync.ShareCurator.Action,
        sent: Int,
        pulled: Int,
        unshared: Int,
        settingsSent: Boolean,
        cleaned: Int,
        loaded: List<String> = emptyList(),
        alreadyGone: Int = 0
    ): String {
        fun items(n: Int): String = if (n == 1) "1 item" else "$n items"

        val verb = when (action) {
            com.quamevio.bastion.sync.ShareCurator.Action.PUBLISH_TO_GOLD -> "published %s"
            com.quamevio.bastion.sync.ShareCurator.Action.PUBLISH_TO_MY_TEAM -> "published %s"
            com.quamevio.bastion.sync.ShareCurator.Action.GOLD_REVIEW_UNIT ->
                "published %s to gold"
            else -> "shared %s"
        }
        // Only the two publish actions say where the removal came from; GOLD_REVIEW_UNIT and every
        // other action say "unshared".
        val removeWord = when (action) {
            com.quamevio.bastion.sync.ShareCurator.Action.PUBLISH_TO_GOLD ->
                "removed %s from gold"
            com.quamevio.bastion.sync.ShareCurator.Action.PUBLISH_TO_MY_TEAM ->
                "removed %s from my team's set"
            else -> "unshared %s"
        }
        val parts = buildList {
            if (sent > 0) add(verb.format(items(sent)))
            if (pulled > 0) add("pulled ${items(pulled)}")
            if (unshared > 0) add(removeWord.format(items(unshared)))
            if (alreadyGone > 0) add(if (alreadyGone == 1) "1 was already gone" else "$alreadyGone were already gone")
            if (settingsSent) add("settings sent")
            if (cleaned > 0) {
                val n = if (cleaned == 1) "1 copy" else "$cleaned copies"
                add("removed $n from the shares")
            }
            addAll(loaded.map { "loaded $it" })
        }
        // Loads are added last, so this holds only when every count is zero and no settings were
        // sent. Example: loaded ["A", "B"] gives "Loaded A. Loaded B."
        if (loaded.isNotEmpty() && parts.size == loaded.size) {
            // Every part is a load: list the loads alone, one sentence each,
            // without the action's title.
            return loaded.joinToString(". ") { "Loaded $it" } + "."
        }
        // With no parts at all, this reads "<title>: nothing changed."
        return "${action.title}: ${parts.joinToString(", ").ifBlank { "nothing changed" }}."
    }
}
