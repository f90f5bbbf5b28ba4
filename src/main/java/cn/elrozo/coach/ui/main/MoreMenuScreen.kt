/*
 * Shows the features in fixed groups as tile grids. A tap opens the tile's route with the tile's
 * own query, and a long press offers to pin the feature to the home screen. The two state values
 * `pending` and `adding` link the grid's long-press callback to the confirmation dialog. A long
 * press first checks `homeInsertionError`, then either shows a toast or sets `pending`, which
 * opens the dialog. Confirming runs the suspend `onAddToHome` in the screen's coroutine scope and
 * leaves the screen only when it returns true.
 */
package cn.elrozo.coach.ui.main

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Each group keeps only the items that `HomeFeatureCatalog.isVisible` accepts for `showHidden`, so
 * one flag decides whether hidden features get tiles.
 */
@Composable
fun MoreMenuScreen(homeFeatures: List<HomeFeature>, showHidden: Boolean, onBack: () -> Unit,
    onOpenRoute: (RouteSpec) -> Unit, onAddToHome: suspend (HomeFeature) -> Boolean) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // A non-null `pending` is what shows the dialog. `adding` stays true while `onAddToHome` runs;
    // during that time both buttons are disabled and tapping outside does not close the dialog.
    var pending by remember { mutableStateOf<HomeFeature?>(null) }
    var adding by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(Color(0xFFF1F1F1))) {
        MoreMenuHeader(onBack)
        moreMenuGroups.forEach { group ->
            val groupItems = group.items.filter { HomeFeatureCatalog.isVisible(it, showHidden) }
            // `return@forEach` skips only this group, like `continue`, so a group with no visible
            // items draws no empty card.
            if (groupItems.isEmpty()) return@forEach
            // Long press asks to pin the feature to the home screen, unless it cannot be inserted.
            val onLongAdd = remember(haptics, homeFeatures, context) {
                { feature: HomeFeature ->
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    // A null result allows the insertion and opens the dialog. Any other result
                    // becomes the toast text, and no dialog appears.
                    val error = homeInsertionError(homeFeatures, feature)
                    if (error == null) pending = feature else Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                }
            }
            // The copy hands the card only the filtered items. For example, three visible items
            // give one row of three tiles and one spacer.
            MoreGroupCard(group.copy(items = groupItems), onOpenRoute, onLongAdd)
        }
        Spacer(Modifier.height(20.dp))
    }
    // The dialog text names the chosen feature and the title of the last entry in `homeFeatures`.
    pending?.let { feature ->
        AlertDialog(onDismissRequest = onDismiss@{ if (!adding) pending = null }, confirmButton = {
            val onConfirm: () -> Unit = remember(scope, onAddToHome, feature, onBack) {
                {
                    // `adding` is set before the suspend call and cleared after it. On false,
                    // `pending` keeps its value, so the dialog stays open for another try or a
                    // cancel. On true, the dialog closes and `onBack` leaves the screen.
                    scope.launch { adding = true; val success = onAddToHome(feature); adding = false; if (success) { pending = null; onBack() } }
                }
            }
            Button(onConfirm, enabled = !adding, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD102))) { Text("放到首位") }
        }, dismissButton = {
            val onCancel = remember { { pending = null } }
            TextButton(onCancel, enabled = !adding) { Text("取消") }
        }, title = { Text("添加到首页") }, text = { Text("确定将“${feature.title}”放到首页首位吗？“${homeFeatures.last().title}”将移出首页，仍可在更多功能中使用。") })
    }
}

/**
 * The header is a white bar with a yellow round back button that calls `onBack` and a centered
 * title, followed by a light divider.
 */
@Composable private fun MoreMenuHeader(onBack: () -> Unit) { Box(Modifier.fillMaxWidth().height(56.dp).background(Color.White)) { Box(Modifier.padding(start = 12.dp).size(36.dp).align(Alignment.CenterStart).clip(CircleShape).background(Color(0xFFFFD102)).clickable(onClick = onBack), contentAlignment = Alignment.Center) { Text("‹", color = Color.Black, fontSize = 32.sp) }; Text("更多功能", Modifier.align(Alignment.Center), color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold) }; HorizontalDivider(color = Color(0xFFEEEEEE)) }
// Rows hold four tiles; short rows are padded with spacers so tiles keep equal widths.
@Composable private fun MoreGroupCard(group: MoreMenuGroup, onOpenRoute: (RouteSpec) -> Unit, onLongAdd: (HomeFeature) -> Unit) { Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(14.dp)) { Text(group.title, color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Medium); Spacer(Modifier.height(14.dp)); group.items.chunked(4).forEach { row -> Row(Modifier.fillMaxWidth()) { row.forEach { item -> val onClick = remember(onOpenRoute, item) { { onOpenRoute(moreRoute(item.routeId).copy(query = item.query)) } }; val onLongClick = remember(onLongAdd, item) { { onLongAdd(item) } }; MoreMenuTile(item, onClick, onLongClick, Modifier.weight(1f)) }; repeat(4 - row.size) { Spacer(Modifier.weight(1f)) } } } } }
/**
 * `combinedClickable` separates a tap from a long press on the same tile. The test tag is built
 * from `feature.id`, and the title is held to one line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable private fun MoreMenuTile(feature: HomeFeature, onClick: () -> Unit, onLongClick: () -> Unit, modifier: Modifier) { Column(modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick).testTag("more-menu-${feature.id}"), horizontalAlignment = Alignment.CenterHorizontally) { Image(painterResource(feature.icon), feature.title, Modifier.size(60.dp), contentScale = ContentScale.Fit); Spacer(Modifier.height(4.dp)); Text(feature.title, color = Color.Black, fontSize = 14.sp, maxLines = 1) } }
/**
 * Looks up the route by id. The card then replaces that route's `query` with the item's own
 * `query` through `copy`, so features that share a route id can open it with different queries.
 */
private fun moreRoute(id: Int): RouteSpec = routeById(id)
/**
 * The five groups render in this order. Visibility is filtered at draw time, not here, so a group
 * such as the one-item help group disappears when its only feature is hidden.
 */
private val moreMenuGroups = listOf(MoreMenuGroup("教学", listOf(HomeFeatureCatalog.RoadPlan, HomeFeatureCatalog.RoadExam, HomeFeatureCatalog.LocationSettings)), MoreMenuGroup("招生", listOf(HomeFeatureCatalog.Student, HomeFeatureCatalog.RecruitHome, HomeFeatureCatalog.Booking)), MoreMenuGroup("推广", listOf(HomeFeatureCatalog.Reward, HomeFeatureCatalog.Diploma, HomeFeatureCatalog.Integral, HomeFeatureCatalog.Academy)), MoreMenuGroup("分析", listOf(HomeFeatureCatalog.Visitor, HomeFeatureCatalog.Signup)), MoreMenuGroup("帮助", listOf(HomeFeatureCatalog.Help)))
