/*
 * Pairs an optional fix snapshot with a flag for changed satellite data.
 */
package cn.elrozo.coach.location

data class RtkAggregatorOutput(
    val fix: RtkFixSnapshot? = null,
    val satellitesChanged: Boolean = false
)
