/*
 * Pairs an updated envelope with a message and a point-appended flag, false by default.
 */
package cn.elrozo.coach.data.road

data class Km3MutationResult(
    val envelope: Km3CollectionEnvelope,
    val message: String,
    val pointAppended: Boolean = false
)
