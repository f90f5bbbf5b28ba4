/*
 * Renders the teach tab: a fixed grid of five shortcut icons, the first K3 banner from the loaded
 * snapshot, and a centred status line. Every tap goes to the caller's onOpenRoute with a
 * RouteSpec. Menu icons get theirs by numeric id through routeById, and the banner gets its by
 * path match in nativeRouteCatalog. The screen keeps no state of its own, so what it shows follows
 * whatever teachSnapshot, teachLoading and teachMessage in MainUiState hold.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R
import cn.elrozo.coach.data.teach.TeachBanner
import coil.compose.AsyncImage

private val TeachText = Color(0xFF333333)

private val TeachBadgeYellow = Color(0xFFFFD102)

@Composable
fun TeachScreen(
    state: MainUiState,
    onOpenRoute: (RouteSpec) -> Unit,
    managerBadge: Boolean = false,
) {
    val snapshot = state.teachSnapshot
    // The list is rebuilt on each recomposition. Only the route-plan entry takes its title, icon,
    // route id and query from HomeFeatureCatalog; the other four pass a literal route id and no
    // query argument, and only the manager entry carries managerBadge.
    val menus = listOf(
        TeachMenu("路考仪", R.drawable.teach_auto_exam, 32),
        HomeFeatureCatalog.RoadPlan.let { TeachMenu(it.title, it.icon, it.routeId, it.query) },
        TeachMenu("考场设置", R.drawable.teach_basic_settings, 45),
        TeachMenu("播报灯光", R.drawable.teach_random_lighting, 70),
        TeachMenu("申请管理人", R.drawable.teach_manager, 86, badge = managerBadge),
    )

    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TeachMenuRow(menus = menus, onOpenRoute = onOpenRoute)
        // Renders nothing when the snapshot is null or has no K3 banners, so the status text below
        // then sits directly under the menu rows.
        TeachBannerCard(
            banner = snapshot?.k3Banners?.firstOrNull(),
            onOpenRoute = onOpenRoute,
        )
        // Status text appears only while no snapshot exists, and loading wins over a message. Once
        // any snapshot is present neither shows, even if a later load is running or has left a
        // message.
        if (state.teachLoading && snapshot == null) {
            Text(
                "加载中...",
                modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        } else if (state.teachMessage.isNotBlank() && snapshot == null) {
            Text(
                state.teachMessage,
                modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun TeachMenuRow(menus: List<TeachMenu>, onOpenRoute: (RouteSpec) -> Unit) {
    // With four columns the five menus split into rows of four and one. Only the first row gets
    // the 35dp top gap; later rows sit directly beneath the previous row's 6dp bottom padding.
    menus.chunked(TEACH_MENU_COLUMNS).forEachIndexed { rowIndex, rowMenus ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 8.dp,
                    top = if (rowIndex == 0) 35.dp else 0.dp,
                    end = 8.dp,
                    bottom = 6.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            rowMenus.forEach { menu ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            // The route found by id is copied with the entry's query, replacing
                            // whatever query that route already held.
                            onOpenRoute(routeById(menu.routeId).copy(query = menu.query))
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // TopEnd alignment lays the badge over the icon's top-right corner instead of
                    // pushing the icon aside.
                    Box(contentAlignment = Alignment.TopEnd) {
                        Image(
                            painter = painterResource(menu.icon),
                            contentDescription = menu.title,
                            modifier = Modifier.size(64.dp),
                            contentScale = ContentScale.Fit,
                        )
                        if (menu.badge) {
                            Text(
                                "已通过",
                                modifier = Modifier
                                    .background(TeachBadgeYellow, RoundedCornerShape(8.dp))
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                                color = Color.White,
                                fontSize = 10.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // maxLines = 1 keeps every label to a single line, so a long title cannot make
                    // one cell taller than its neighbours.
                    Text(
                        menu.title,
                        modifier = Modifier,
                        color = TeachText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun TeachBannerCard(
    banner: TeachBanner?,
    onOpenRoute: (RouteSpec) -> Unit,
) {
    if (banner == null) return
    // Leading slashes are stripped from the banner path before comparing, so "/a/b" matches a
    // catalog path "a/b". With no match, route stays null and the card is still shown but does not
    // respond to taps.
    val route = nativeRouteCatalog.firstOrNull { it.path == banner.path.trimStart('/') }
    Text(
        banner.title,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        color = Color.Black,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    // clickable is applied after the inner 5dp padding, so the tap area is the image region inside
    // the bordered frame, not the frame itself.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE1E1E1), RoundedCornerShape(5.dp))
            .padding(5.dp)
            .then(
                if (route == null) Modifier
                else Modifier.clickable { onOpenRoute(route.copy(query = banner.query)) }
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // At ratio 3.45, a 345dp-wide image is 100dp tall. Crop fills that box, trimming images of
        // any other shape.
        AsyncImage(
            model = banner.imageUrl,
            contentDescription = banner.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3.45f)
                .clip(RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Sets the number of cells per menu row. Changing it regroups the rows, and the first-row top
 * padding then applies to whichever items land first.
 */
private const val TEACH_MENU_COLUMNS = 4
