package com.altatix.ai.agent

/**
 * The round loop's generic wording, split by phase: [reading] while reading, [writing] while writing,
 * and [writeNow] when the budget is spent. The per-round [guide] is built from the round number, the
 * columns and any saved notes.
 */
class LoopWording(
    val reading: String,
    val writing: String,
    val writeNow: String,
    /** The guide for round [round], given its [columns] and any [saved] notes. */
    val guide: (round: Int, columns: List<String>, saved: String) -> String,
)
