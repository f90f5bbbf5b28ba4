package cn.elrozo.coach.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.elrozo.coach.R

// Bottom navigation bar: four tabs with the welfare entry in the middle.
@Composable
private fun CoachBottomBar(
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
    onOpenWelfare: () -> Unit
) {
    // navigationBarsPadding lifts the bar above the system navigation bar; the 72dp row height
    // excludes that inset.
    Surface(
        modifier = Modifier.navigationBarsPadding(),
        shadowElevation = 8.dp,
        color = Color.White
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Tab order here sets the on-screen order: Home, Message, welfare, Teach, User.
            BottomTabItem(MainTab.Home, selectedTab, onSelectTab, Modifier.weight(1f))
            BottomTabItem(MainTab.Message, selectedTab, onSelectTab, Modifier.weight(1f))
            // The welfare slot takes the same weight as the tabs, so all five slots are one fifth
            // of the width. It opens a separate action and never changes selectedTab.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(onClick = onOpenWelfare),
                contentAlignment = Alignment.TopCenter
            ) {
                // At 66dp the icon is nearly the 72dp bar height and sits top-aligned, so it fills
                // the slot from the top rather than centring like the tabs.
                Image(
                    painter = painterResource(R.drawable.tab_welfare),
                    contentDescription = "福利",
                    modifier = Modifier.size(66.dp),
                    contentScale = ContentScale.Fit
                )
            }
            BottomTabItem(MainTab.Teach, selectedTab, onSelectTab, Modifier.weight(1f))
            BottomTabItem(MainTab.User, selectedTab, onSelectTab, Modifier.weight(1f))
        }
    }
}
