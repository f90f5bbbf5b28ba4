/*
 * Shows an address picker as two three-column grids stacked in a column: a city grid sized from
 * the number of cities, a divider, then a grid of fields under it. The constructor holds the
 * shared state and selection along with the callbacks. City cells report taps through
 * onSelectCity, and each field cell gets the coroutine scope, the suspend onSelectField, the
 * context and onBack.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.RoadAddressSelection
import kotlinx.coroutines.CoroutineScope

/**
 * The same selection is passed to both city and field items, so both grids render against one
 * shared selection object.
 */
internal class RoadAddressBoxContent(
    private val subjectState: RoadAddressSubjectState,
    private val selection: RoadAddressSelection,
    private val onSelectCity: (AddressItem) -> Unit,
    private val scope: CoroutineScope,
    private val onSelectField: suspend (AddressItem) -> Boolean,
    private val context: Context,
    private val onBack: () -> Unit,
) {
    /**
     * Declared as an extension on BoxWithConstraintsScope so it can read maxHeight; it must be
     * called inside a BoxWithConstraints.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Adding 2 before integer division rounds the row count up. For 7 cities that gives 3 rows
        // and 3*58+20 = 194dp, unless 62% of maxHeight is smaller. An empty list still gives 20dp.
        val cities = subjectState.cities
        // City grid grows by 58dp per row of three, capped at 62% of the available height.
        val topHeight = minOf(((cities.size + 2) / 3 * 58 + 20).dp, maxHeight * 0.62f)
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both heightIn and height use topHeight, so the grid has a fixed height. The 10dp
            // vertical padding sits inside it and leaves 20dp less for cells.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(0.dp, topHeight)
                    .height(topHeight)
                    .padding(horizontal = 10.dp, vertical = 10.dp),
            ) {
                // Keys come from each item's id, so two cities sharing an id would break the grid;
                // ids must be unique within the list.
                items(
                    cities,
                    key = { city -> city.id },
                ) { city ->
                    CityGridItem(city, selection, onSelectCity)
                }
            }

            HorizontalDivider(color = AddressDivider)

            val fields = subjectState.fields
            // fillMaxSize here takes whatever height the column has left after the city grid and
            // the divider.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp, vertical = 12.dp),
            ) {
                // Field keys are also ids and must be unique within the fields list.
                items(
                    fields,
                    key = { field -> field.id },
                ) { field ->
                    RoadAddressItemContent(field, selection, scope, onSelectField, context, onBack)
                }
            }
        }
    }
}
