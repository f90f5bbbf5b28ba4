package cn.elrozo.coach.location

/**
 * GPS accuracy grade with its display label.
 */
enum class PhoneGpsAccuracyGrade(val label: String) {
    /**
     * Grades run best to worst, so declaration order gives the ranking.
     */
    EXCELLENT("优秀"),
    GOOD("良好"),
    FAIR("一般"),
    POOR("较差"),
    UNAVAILABLE("不可采"),
}
