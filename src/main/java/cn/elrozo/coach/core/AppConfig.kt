package cn.elrozo.coach.core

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
     * Blank base URL marks the API as not configured; normalizeBaseUrl keeps blank input as empty.
     */
    val isApiConfigured: Boolean = apiBaseUrl.isNotBlank()
    /**
     * Prefill needs both values; a username alone is ignored.
     */
    val hasPrefilledTestLogin: Boolean =
        testLoginUsername.isNotBlank() && testLoginPassword.isNotBlank()

    companion object {
        fun fromBuildConfig(): AppConfig = AppConfig(
            apiBaseUrl = "https://api.drivecoach.example/v2".normalizeBaseUrl(),
            apiV1BaseUrl = "https://api.drivecoach.example".normalizeBaseUrl(),
            apiV2BaseUrl = "https://k2api.drivecoach.example".normalizeBaseUrl(),
            apiBackupBaseUrl = "https://api.drivecoach.example".normalizeBaseUrl(),
            h5BaseUrl = "https://m.drivecoach.example/".normalizeBaseUrl(),
            payBaseUrl = "https://h5pay.drivecoach.example/".normalizeBaseUrl(),
            wechatAppId = "YOUR_WECHAT_APP_ID".trim(),
            isDebugBuild = false,
            testLoginUsername = "",
            testLoginPassword = "",
        )
    }
}
