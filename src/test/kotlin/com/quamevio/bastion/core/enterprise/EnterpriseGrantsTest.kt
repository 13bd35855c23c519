/*
 * Checks EnterpriseGrants' pure functions: grant lists round-tripping through serialize and parse,
 * reconciling the active team and role with the grants, and deriving grants from an older team
 * list.
 */
package com.quamevio.bastion.core.enterprise

import com.quamevio.bastion.core.enterprise.EnterpriseRole.GOLD_ADMIN
import com.quamevio.bastion.core.enterprise.EnterpriseRole.TEAM_ADMIN
import com.quamevio.bastion.core.enterprise.EnterpriseRole.TEAM_MEMBER
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnterpriseGrantsTest {

    @Test
    fun grantsRoundTripWithOrgWideAndJsonNullTeams() {
        val grants = listOf(TeamGrant("Alpha", TEAM_ADMIN), TeamGrant(null, GOLD_ADMIN))
        assertEquals(grants, EnterpriseGrants.parse(EnterpriseGrants.serialize(grants)))
        // The JSON null team parses to a null team, the non-object entry 7 is skipped, and a
        // top-level object instead of an array gives no grants.
        assertEquals(listOf(TeamGrant(null, TEAM_MEMBER)), EnterpriseGrants.parse("""[{"team":null,"role":"TEAM_MEMBER"}, 7]"""))
        assertEquals(emptyList<TeamGrant>(), EnterpriseGrants.parse("{\"team\":\"Alpha\"}"))
        assertEquals(emptyList<TeamGrant>(), EnterpriseGrants.parse(null))
    }

    @Test
    fun theActivePairFollowsTheGrants() {
        val grants = listOf(TeamGrant("Alpha", TEAM_MEMBER), TeamGrant("Bravo", TEAM_ADMIN))
        assertEquals("Alpha" to TEAM_MEMBER, EnterpriseGrants.reconcileActive(grants, "Alpha", TEAM_MEMBER))
        // Alpha as TEAM_ADMIN matches no grant, so the role follows Alpha's grant. An unknown team
        // moves to Bravo's grant, as the expected pairs show.
        assertEquals("Alpha" to TEAM_MEMBER, EnterpriseGrants.reconcileActive(grants, "Alpha", TEAM_ADMIN))
        assertEquals("Bravo" to TEAM_ADMIN, EnterpriseGrants.reconcileActive(grants, "Charlie", TEAM_MEMBER))
        // With no grants, the given pair is kept as it is.
        assertEquals("" to GOLD_ADMIN, EnterpriseGrants.reconcileActive(emptyList(), "", GOLD_ADMIN))
    }

    @Test
    fun oldTeamListsDeriveOneGrantPerTeam() {
        // The blank team " " is dropped, the active team Bravo is added, and each grant takes the
        // given role.
        assertEquals(
            listOf(TeamGrant("Alpha", TEAM_ADMIN), TeamGrant("Bravo", TEAM_ADMIN)),
            EnterpriseGrants.derive(listOf("Alpha", " "), "Bravo", TEAM_ADMIN),
        )
        assertEquals(listOf(TeamGrant(null, GOLD_ADMIN)), EnterpriseGrants.derive(emptyList(), "", GOLD_ADMIN))
        // An org-wide GOLD_ADMIN with no teams yields one null-team grant, but TEAM_MEMBER with no
        // teams yields none.
        assertEquals(emptyList<TeamGrant>(), EnterpriseGrants.derive(emptyList(), "", TEAM_MEMBER))
    }
}
