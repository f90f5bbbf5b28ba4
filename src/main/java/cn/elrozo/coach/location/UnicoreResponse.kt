/*
 * Gives each kind of reply a distinct case of one sealed class, so an exhaustive when over
 * UnicoreResponse must handle every case.
 */
package cn.elrozo.coach.location

sealed class UnicoreResponse {
    data class RtkStatus(val status: RtkSolutionStatus) : UnicoreResponse()
    data class Heading(val status: RtkHeadingStatus) : UnicoreResponse()
    data class RtcmStatus(val status: RtkRtcmMessageStatus) : UnicoreResponse()
    data class Mode(val receiverMode: String) : UnicoreResponse()
    /**
     * All six identity fields are kept as plain strings, with no parsing or validation.
     */
    data class Version(
        val receiverModel: String,
        val firmwareVersion: String,
        val authorization: String,
        val productSerialNumber: String,
        val boardId: String,
        val firmwareCompileDate: String
    ) : UnicoreResponse()
    /**
     * Holds a bare Int with no range check.
     */
    data class SignalGroup(val value: Int) : UnicoreResponse()
    data class Interference(val status: RtkInterferenceStatus) : UnicoreResponse()
}
