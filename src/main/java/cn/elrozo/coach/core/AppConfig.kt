/*
 * Gathers the app's base URLs, WeChat app id, debug flag and test login credentials into one
 * value, which fromBuildConfig builds from BuildConfig. Each URL is first moved to the optional
 * server override, then trimmed and given a trailing slash, so a blank URL stays an empty string.
 */
package cn.elrozo.coach.core

import cn.elrozo.coach.BuildConfig

data class AppConfig(
    val apiBaseUrl: String,
    val apiV1BaseUrl: String,
    val apiV2BaseUrl: String,
    val apiBackupBaseUrl: String,
    val h5BaseUrl: String,
    val payBaseUrl: String,
    val wechatAppId: String,
    val isDebugBuild: Boolean = false,
    val testLoginUsername: String = "",
    val testLoginPassword: String = "",
) {
    /**
     * Only the main API URL decides this, and after normalization a blank one is an empty string.
     */
    val isApiConfigured: Boolean = apiBaseUrl.isNotBlank()
    val hasPrefilledTestLogin: Boolean =
        testLoginUsername.isNotBlank() && testLoginPassword.isNotBlank()

    companion object {
        /**
         * System property that points every base URL at another host, such as the backend's
         * replacement in stubs/ on this machine ("http://127.0.0.1:8080"); unset keeps BuildConfig's.
         */
        const val SERVER_PROPERTY = "coach.server"

        // The server defaults to the coach.server system property. For example, a URL whose path
        // is /api keeps /api, takes the override's scheme and host, and gains a trailing slash;
        // the app id is only trimmed.
        fun fromBuildConfig(server: String? = System.getProperty(SERVER_PROPERTY)): AppConfig = AppConfig(
            apiBaseUrl = BuildConfig.COACH_API_BASE_URL.onServer(server).normalizeBaseUrl(),
            apiV1BaseUrl = BuildConfig.COACH_API_V1_BASE_URL.onServer(server).normalizeBaseUrl(),
            apiV2BaseUrl = BuildConfig.COACH_API_V2_BASE_URL.onServer(server).normalizeBaseUrl(),
            apiBackupBaseUrl = BuildConfig.COACH_API_BACKUP_BASE_URL.onServer(server).normalizeBaseUrl(),
            h5BaseUrl = BuildConfig.COACH_H5_BASE_URL.onServer(server).normalizeBaseUrl(),
            payBaseUrl = BuildConfig.COACH_PAY_BASE_URL.onServer(server).normalizeBaseUrl(),
            wechatAppId = BuildConfig.COACH_WECHAT_APP_ID.trim(),
            isDebugBuild = BuildConfig.DEBUG,
            testLoginUsername = BuildConfig.COACH_TEST_USERNAME,
            testLoginPassword = BuildConfig.COACH_TEST_PASSWORD,
        )
    }
}
