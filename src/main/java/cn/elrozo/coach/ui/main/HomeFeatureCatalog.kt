/*
 * Holds the fixed set of home-menu entries, a seven-entry default layout, and the rules for which
 * entries a stored layout or an insertion may use. resolveHome turns stored ids into entries
 * through byId and falls back to the default whenever the result breaks a rule. insertHomeFeature
 * runs homeInsertionError first and only then puts the new entry at the front, dropping the last
 * one.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.R

object HomeFeatureCatalog {
    /**
     * Reward and Diploma open the same route 52 and differ only in their type query.
     */
    val Reward = HomeFeature("reward", "", R.drawable.home_menu_reward, 52, "type=reward")
    val Diploma = HomeFeature("diploma", "", R.drawable.home_menu_diploma, 52, "type=diploma")
    val Signup = HomeFeature("signup", "", R.drawable.home_menu_signup, 9)
    val Integral = HomeFeature("integral", "", R.drawable.home_menu_integral, 7)
    val Student = HomeFeature("student", "", R.drawable.home_menu_student, 14)
    val Visitor = HomeFeature("visitor", "", R.drawable.home_menu_visitor, 50)
    val Booking = HomeFeature("booking", "", R.drawable.home_menu_book, 41)
    val More = HomeFeature("more", "", R.drawable.home_menu_more, 53)
    val RoadPlan = HomeFeature("road_plan", "", R.drawable.more_collect, 34)
    val RoadExam = HomeFeature("road_exam", "", R.drawable.teach_auto_exam, 32)
    val LocationSettings = HomeFeature("location_settings", "", R.drawable.more_location_rtk, 39)
    val RecruitHome = HomeFeature("recruit_home", "", R.drawable.more_recruit_home, 12)
    val Academy = HomeFeature("academy", "", R.drawable.more_academy, 56)
    val Help = HomeFeature("help", "", R.drawable.more_help, 79)

    val defaultHome: List<HomeFeature> = listOf(Reward, Diploma, Signup, Integral, Student, RecruitHome, Booking)

    private val byId = listOf(
        Reward,
        Diploma,
        Signup,
        Integral,
        Student,
        Visitor,
        Booking,
        More,
        RoadPlan,
        RoadExam,
        LocationSettings,
        RecruitHome,
        Academy,
        Help,
    ).associateBy { it.id }

    /**
     * Only LocationSettings is hidden, and only from users who are not special.
     */
    fun isVisible(feature: HomeFeature, specialUser: Boolean): Boolean {
        return specialUser || feature != LocationSettings
    }

    // Uses the configured layout only when it holds exactly seven visible features with distinct ids and icons and no "more" entry.
    fun resolveHome(featureIds: List<String>, specialUser: Boolean = false): List<HomeFeature> {
        // Unknown ids are dropped and hidden entries are filtered out, so seven stored ids with
        // one unknown id leave six entries and the default is returned.
        val resolved = featureIds.mapNotNull(byId::get).filter { isVisible(it, specialUser) }
        if (featureIds.size != HOME_FEATURE_COUNT || resolved.size != HOME_FEATURE_COUNT || resolved.contains(More) || resolved.distinctBy{it.id}.size!=HOME_FEATURE_COUNT ||  resolved.distinctBy{it.icon}.size!=HOME_FEATURE_COUNT) {
            return defaultHome
        }
        return resolved
    }
}

private const val HOME_FEATURE_COUNT = 7

fun homeInsertionError(current: List<HomeFeature>, feature: HomeFeature): String? {
  // A current list of any size other than seven throws IllegalArgumentException.
  require(current.size == HOME_FEATURE_COUNT)
  if (feature == HomeFeatureCatalog.More) return "“更多”位置固定"
  if (current.any { it.id == feature.id }) return "该功能已在首页"
  // The new feature goes first and pushes the last one out; icons must stay unique.
  if ((listOf(feature) + current.take(HOME_FEATURE_COUNT - 1))
      .distinctBy { it.icon }
      .size != HOME_FEATURE_COUNT) {
    // An icon shared only with the seventh entry passes, because that entry is dropped.
    return "该图标已在首页"
  }
  return null
}

fun insertHomeFeature(current: List<HomeFeature>, feature: HomeFeature): List<HomeFeature> {
  val error = homeInsertionError(current, feature)
  // Throws IllegalStateException with the error message, so callers should call homeInsertionError
  // first.
  check(error == null) { error.toString() }
  return listOf(feature) + current.take(HOME_FEATURE_COUNT - 1)
}
