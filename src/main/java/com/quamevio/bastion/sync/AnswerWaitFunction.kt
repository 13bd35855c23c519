package com.quamevio.bastion.sync

/** Wraps [ChunkRules.answerWaitMs] as a plain `(Long) -> Int` function. */
internal class AnswerWaitFunction(private val rules: ChunkRules) : (Long) -> Int {
    /**
     * Delegates directly; any limits or rounding come from ChunkRules.
     */
    override fun invoke(sizeBytes: Long): Int = rules.answerWaitMs(sizeBytes)
}
