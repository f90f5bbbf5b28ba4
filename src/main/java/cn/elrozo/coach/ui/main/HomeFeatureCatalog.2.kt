package cn.elrozo.coach.ui.main

private const val HOME_FEATURE_COUNT = 7

/**
 * Returns null when the feature may be inserted, otherwise a message for the user; checks run in
 * order, so only the first failing rule is reported.
 */
fun homeInsertionError(current: List<HomeFeature>, feature: HomeFeature): String? {
  // Callers must pass exactly seven features; any other size throws.
  require(current.size == HOME_FEATURE_COUNT)
  if (feature == HomeFeatureCatalog.More) return "“更多”位置固定"
  if (current.any { it.id == feature.id }) return "该功能已在首页"
  // The new feature goes first and pushes the last one out; icons must stay unique.
  if ((listOf(feature) + current.take(HOME_FEATURE_COUNT - 1))
      .distinctBy { it.icon }
      .size != HOME_FEATURE_COUNT) {
    return "该图标已在首页"
  }
  return null
}

fun insertHomeFeature(current: List<HomeFeature>, feature: HomeFeature): List<HomeFeature> {
  val error = homeInsertionError(current, feature)
  // Insertion is only allowed after the same checks pass, so an invalid call throws with the user
  // message.
  check(error == null) { error.toString() }
  return listOf(feature) + current.take(HOME_FEATURE_COUNT - 1)
}
