/*
 * Two callable row actions for a KM3 home row, both keyed by the row item's localKey: opening
 * passes that key straight to the supplied callback, while deleting only writes it into shared
 * state.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.MutableState

/** Opens the KM3 collection screen for the row's route. */
internal class Km3OpenAction(
    private val onOpenKm3Collect: (String) -> Unit,
    private val row: RoadPlanHomeRow.Km3,
) : () -> Unit {
    override fun invoke() = onOpenKm3Collect(row.item.localKey)
}

/** Only records the root id; the home screen deletes after its confirm dialog. */
internal class Km3DeleteAction(
    private val deleteKm3RootId: MutableState<String?>,
    private val row: RoadPlanHomeRow.Km3,
) : () -> Unit {
    override fun invoke() {
        deleteKm3RootId.value = row.item.localKey
    }
}
