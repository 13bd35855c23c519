/*
 * Wraps Android's TextToSpeech engine as a Speaker that asks for offline synthesis. The
 * companion's open creates the engine on the main thread and waits up to ten seconds for its init
 * callback. On success it sets audio attributes, forwards utterance progress to Speaker.Events and
 * returns the wrapper; otherwise it returns null. offlineVoices lists installed voices that need
 * no network, or falls back to one entry for the default locale keyed by DEFAULT_ONLY, and use
 * accepts either that key or a voice name.
 */
package com.quamevio.bastion.library.readium

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class AndroidSpeaker private constructor(
    private val tts: TextToSpeech,
) : Speaker {
    override val offlineVoices: List<VoiceChoice> by lazy {
        // Engine calls sit in runCatching, so a failing engine yields an empty list instead of
        // throwing; voices flagged "notInstalled" are dropped.
        val installed = runCatching { tts.voices }.getOrNull().orEmpty()
            .filter { !it.isNetworkConnectionRequired && "notInstalled" !in it.features.orEmpty() }
        // With no usable voice, the default locale is offered only if the engine reports it
        // available and embedded.
        if (installed.isEmpty()) defaultOnly()
        else voiceChoices(installed.map { VoiceFacts(it.name, it.locale.language, it.locale.country, it.locale.variant) })
    }

    override val defaultVoice by lazy { runCatching { tts.defaultVoice?.name }.getOrNull() }

    private fun defaultOnly(): List<VoiceChoice> {
        val locale = runCatching { tts.defaultVoice?.locale }.getOrNull()
            ?: java.util.Locale.getDefault()
        val ok = runCatching {
            // LANG_AVAILABLE is the lowest non-negative result, so country and variant matches
            // also pass.
            tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE &&
                "embeddedTts" in tts.getFeatures(locale).orEmpty()
        }.getOrDefault(false)
        return if (ok) listOf(VoiceChoice(DEFAULT_ONLY, locale.displayName, locale.toLanguageTag())) else emptyList()
    }

    override fun use(voice: String) {
        // The DEFAULT_ONLY key sets a language rather than a voice, and an unknown voice name
        // leaves the current voice unchanged.
        if (voice == DEFAULT_ONLY) { tts.language = runCatching { tts.defaultVoice?.locale }.getOrNull() ?: java.util.Locale.getDefault(); return }
        runCatching { tts.voices?.firstOrNull { it.name == voice } }.getOrNull()?.let { tts.voice = it }
    }

    override fun rate(rate: Float) { tts.setSpeechRate(rate) }

    override fun speak(id: String, text: String) {
        // Ask the engine for embedded (offline) synthesis.
        val params = Bundle().apply { putString(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, "true") }
        // QUEUE_ADD appends behind pending utterances rather than flushing them, and the id is
        // what the progress callbacks report.
        tts.speak(text, TextToSpeech.QUEUE_ADD, params, id)
    }

    override fun stop() { tts.stop() }
    override fun shutdown() { tts.shutdown() }

    /** `open` returns null when the engine does not initialize successfully within the timeout. */
    companion object {
        private const val DEFAULT_ONLY = "tablet-default"

        suspend fun open(context: Context, events: Speaker.Events): Speaker? {
            val ready = CompletableDeferred<Boolean>()
            // Created on the main thread.
            val tts = withContext(Dispatchers.Main) {
                TextToSpeech(context.applicationContext) { s -> ready.complete(s == TextToSpeech.SUCCESS) }
            }
            // A timeout yields null, which is not equal to true, so a timeout and a failed init
            // both shut the engine down.
            val initialized = withTimeoutOrNull(10_000) { ready.await() } ==
                true
            if (!initialized) { tts.shutdown(); return null }
            tts.setAudioAttributes(ReadAloud.SPEECH)
            // Both onError overloads route to events.onError, and the error code is not passed on.
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) = events.onStart(utteranceId)
                override fun onDone(utteranceId: String) = events.onDone(utteranceId)
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) = events.onError(utteranceId)
                override fun onError(utteranceId: String, errorCode: Int) =
                    events.onError(utteranceId)
            })
            return AndroidSpeaker(tts)
        }
    }
}
