/*
 * One page of signup rows paired with the reported total count.
 */
package cn.elrozo.coach.data.student

data class SignupPage(
    val total: Int,
    val items: List<SignupListItem>
)
