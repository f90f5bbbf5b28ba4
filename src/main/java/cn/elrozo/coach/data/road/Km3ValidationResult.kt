/*
 * Valid only when issues is empty; otherwise requireValid throws IllegalArgumentException, one
 * issue per line.
 */
package cn.elrozo.coach.data.road

data class Km3ValidationResult(
    val issues: List<Km3ValidationIssue>
) {
    val isValid: Boolean get() = issues.isEmpty()

    fun requireValid() {
        require(isValid) { issues.joinToString("\n") }
    }
}
