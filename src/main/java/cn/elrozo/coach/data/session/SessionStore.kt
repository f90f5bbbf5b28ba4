/*
 * Defines the session storage contract: a flow, one-shot and blocking reads, saving and clearing.
 */
package cn.elrozo.coach.data.session

import kotlinx.coroutines.flow.Flow

interface SessionStore {
    val session: Flow<AuthSession?>
    suspend fun current(): AuthSession?
    @Throws(InterruptedException::class)
    fun blockingAccessToken(): String?
    suspend fun save(session: AuthSession)
    suspend fun clear()
}
