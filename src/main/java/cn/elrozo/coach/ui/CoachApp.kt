/*
 * Builds the app's root Compose UI by wrapping everything in the Material 3 theme and a surface,
 * then hosting a navigation graph that starts at the "boot" route, which is also its only route.
 * That route shows BootScreen. The caller supplies all seven view models, and this code passes
 * them to BootScreen without creating any itself.
 */
package cn.elrozo.coach.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import cn.elrozo.coach.ui.boot.BootScreen
import cn.elrozo.coach.ui.boot.BootViewModel
import cn.elrozo.coach.ui.main.Km3CollectionViewModel
import cn.elrozo.coach.ui.main.MainViewModel
import cn.elrozo.coach.ui.main.PhoneGpsCollectionViewModel
import cn.elrozo.coach.ui.main.PhoneGpsExamViewModel
import cn.elrozo.coach.ui.main.RoadAddressViewModel
import cn.elrozo.coach.ui.main.RoadPlanViewModel

/**
 * Every view model comes in as a parameter, so which instances BootScreen sees depends entirely on
 * the caller.
 */
@Composable
fun CoachApp(
    bootViewModel: BootViewModel,
    mainViewModel: MainViewModel,
    roadPlanViewModel: RoadPlanViewModel,
    roadAddressViewModel: RoadAddressViewModel,
    km3CollectionViewModel: Km3CollectionViewModel,
    phoneGpsCollectionViewModel: PhoneGpsCollectionViewModel,
    phoneGpsExamViewModel: PhoneGpsExamViewModel,
) {
    MaterialTheme {
        Surface {
            // rememberNavController keeps one controller across recompositions, so the back stack
            // survives them.
            val navController = rememberNavController()
            // startDestination must match a route registered in builder. "boot" is the only one,
            // so the graph holds just that screen.
            NavHost(
                navController = navController,
                startDestination = "boot",
                builder = {
                    composable("boot") {
                        // BootScreen gets the view models but not navController, so it cannot
                        // navigate through this graph.
                        BootScreen(
                            bootViewModel = bootViewModel,
                            mainViewModel = mainViewModel,
                            roadPlanViewModel = roadPlanViewModel,
                            roadAddressViewModel = roadAddressViewModel,
                            km3CollectionViewModel = km3CollectionViewModel,
                            phoneGpsCollectionViewModel = phoneGpsCollectionViewModel,
                            phoneGpsExamViewModel = phoneGpsExamViewModel,
                        )
                    }
                },
            )
        }
    }
}
