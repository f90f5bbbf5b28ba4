/*
 * Bundles a list of LightAnswer values with a list of LightItem values.
 */
package cn.elrozo.coach.data.setup

data class LightingSetupSnapshot(
    val answers: List<LightAnswer>,
    val lights: List<LightItem>,
)
