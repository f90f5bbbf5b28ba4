/*
 * Contract for starting WeChat authorization and observing its results as a flow.
 */
package cn.elrozo.coach.auth

import kotlinx.coroutines.flow.Flow

interface WechatAuthenticator {
    val isConfigured: Boolean
    val results: Flow<WechatAuthResult>
    fun authorize(): Result<Unit>
}
