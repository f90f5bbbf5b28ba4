/*
 * Result of AccessRepository.loadAccess: the auth-list entry count and the VIP description text.
 */
package cn.elrozo.coach.data.access

data class AccessSnapshot(
    val authCount: Int,
    val vipText: String,
)
