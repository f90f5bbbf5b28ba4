/*
 * Wraps validation issues: an empty list means valid, and requireValid throws
 * IllegalArgumentException joining every issue with "；".
 */
package cn.elrozo.coach.data.road

data class PhoneGpsRouteValidationResult(
    val issues: List<PhoneGpsRouteValidationIssue>,
) {
    val isValid: Boolean get() = issues.isEmpty()

    fun requireValid(): PhoneGpsRouteValidationResult {
        require(isValid) {
            issues.joinToString("；")
        }
        return this
    }
}
