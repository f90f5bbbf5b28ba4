/*
 * Builds the stub server and a client stack over it for each test, plus two helpers for waiting on
 * asynchronous work and feeding GPS fixes. Fields initialise in declaration order: the server, its
 * base URL config, a cleared session store, a token provider, then the API client that reads
 * tokens through it. authRepository is set in init only after apiClient exists, because it needs
 * the client's auth APIs. The provider's refresh lambda reads authRepository with !!, so a refresh
 * must not run before init.
 */
package cn.elrozo.coach

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.auth.AuthRepository
import cn.elrozo.coach.data.auth.RefreshingTokenProvider
import cn.elrozo.coach.data.network.CoachApiClient
import cn.elrozo.coach.data.session.DataStoreSessionStore
import cn.elrozo.coach.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * The backend's replacement on this machine and the client side built the way MainActivity builds
 * it. The session DataStore is one per process, so each backend starts signed out.
 */
class TestBackend {
    val server = StubServer().start()
    val context: android.content.Context = ApplicationProvider.getApplicationContext()
    val appConfig = AppConfig.fromBuildConfig(server.baseUrl)
    /**
     * runBlocking makes sure the clear has finished before any login.
     */
    val sessionStore = DataStoreSessionStore(context).also { runBlocking { it.clear() } }
    var authRepository: AuthRepository? = null
    val tokenProvider = RefreshingTokenProvider(sessionStore, { session ->
        authRepository!!.refresh(refreshToken = session.refreshToken, group = session.group)
    })
    /**
     * Method references, so every request asks the provider for the current token and reports an
     * invalid session back to it.
     */
    internal val apiClient = CoachApiClient(appConfig, tokenProvider::accessToken, tokenProvider::invalidateSession)

    init {
        authRepository = AuthRepository(apiClient.authApi, sessionStore, apiClient.authV1Api)
    }

    fun stop() = server.stop()
}

/** Runs the main looper until [condition] holds, for work that hops between threads. */
fun awaitUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    // The condition is checked before each idle, so an already-true condition returns at once.
    // Otherwise each pass runs the queued main-looper work and sleeps 10 ms to let background
    // threads move. After timeoutMillis, the test fails with a message.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("condition not met in $timeoutMillis ms")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The phone's GPS reports one fix at [latitude] (longitude 113.08), a little over a second after the last. */
fun LocationManager.feedGpsFix(latitude: Double) {
    // Advancing the shadow clock 1100 ms first gives each fix a later elapsed time than the
    // previous one.
    ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
    shadowOf(this).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 113.08
            accuracy = 3f
            time = System.currentTimeMillis()
            // Read after the advance, so the fix carries the moved clock.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
    // Runs the main looper so listeners receive the fix before this returns.
    shadowOf(Looper.getMainLooper()).idle()
}
