/*
 * Draws one row of the road plan home list by index, as a Km3 collection card or a phone GPS route
 * card depending on the row's type. Open and delete handlers are remembered per row so they stay
 * stable across recompositions. Delete does not remove anything here; it only writes into mutable
 * state held by the caller.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RoadPlanHomeItemContent(
    private val items: List<RoadPlanHomeRow>,
    private val onOpenKm3Collect: (String) -> Unit,
    private val deleteKm3RootId: MutableState<String?>,
    private val onOpenPhoneGpsCollect: (String) -> Unit,
    private val deletePhoneGpsRouteUuid: MutableState<String?>,
    private val deletePhoneGpsRequested: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val row = items[index]) {
            is RoadPlanHomeRow.Km3 -> {
                val onOpen = remember(onOpenKm3Collect, row) {
                    Km3OpenAction(onOpenKm3Collect, row)
                }
                // Delete only records this row's root id in the caller's state.
                val onDelete = remember(deleteKm3RootId, row) {
                    Km3DeleteAction(deleteKm3RootId, row)
                }
                Km3CollectionCard(
                    row.item,
                    onOpen,
                    onDelete
                )
            }
            is RoadPlanHomeRow.PhoneGps -> {
                val onOpen = remember(onOpenPhoneGpsCollect, row) {
                    PhoneGpsOpenAction(onOpenPhoneGpsCollect, row)
                }
                // Stages a deletion: stores the route uuid and clears the requested flag, so an
                // earlier confirmation cannot carry over. The delete button sets the flag again
                // when it is clicked.
                val onDelete = remember(deletePhoneGpsRouteUuid, row, deletePhoneGpsRequested) {
                    {
                        deletePhoneGpsRouteUuid.value = row.item.routeUuid
                        deletePhoneGpsRequested.value = false
                    }
                }
                PhoneGpsRouteCard(row.item, onOpen, onDelete)
            }
        }
    }
}
