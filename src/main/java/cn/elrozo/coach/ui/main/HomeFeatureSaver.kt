/*
 * Adds a feature to the home menu. A session is required; the new id list is saved through the
 * store and then copied into Compose state. Any failure shows a toast and returns false.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.elrozo.coach.data.home.HomeMenuStore
import cn.elrozo.coach.ui.boot.BootUiState

import java.util.concurrent.CancellationException

internal suspend fun saveHomeFeature(
    state: BootUiState,
    context: Context,
    activeHomeFeatures: List<HomeFeature>,
    homeMenuStore: HomeMenuStore,
    storedHomeFeatureIds: MutableState<List<String>>,
    feature: HomeFeature,
): Boolean {
    val session = state.session
    if (session == null) {
        Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
        return false
    }
    // State changes only after save succeeds, so a failed save leaves the shown ids unchanged;
    // cancellation is rethrown so coroutine cancellation still propagates.
    return try {
        val nextIds = insertHomeFeature(activeHomeFeatures, feature).map { it.id }
        homeMenuStore.save(session, nextIds)
        storedHomeFeatureIds.value = nextIds
        true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (t: Throwable) {
        Toast.makeText(context, t.message ?: "首页功能保存失败", Toast.LENGTH_SHORT).show()
        false
    }
}
