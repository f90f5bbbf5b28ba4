/*
 * Stands in as a BLE transport that never connects. Both connect and write report the error code
 * RTK_BLE_UNSUPPORTED to the listener. Disconnect does nothing, and isConnected always returns
 * false.
 */
package cn.elrozo.coach.location

class RtkBleTransport(
    private val listener: RtkTransport.Listener
) : RtkTransport {
    override fun connect() {
        listener.onError(
            code = "RTK_BLE_UNSUPPORTED",
            message = "BLE RTK 通知 UUID 待硬件验证后接入"
        )
    }

    override fun write(bytes: ByteArray) {
        listener.onError(
            code = "RTK_BLE_UNSUPPORTED",
            message = "BLE RTK 通知 UUID 待硬件验证后接入"
        )
    }

    override fun disconnect() = Unit

    override fun isConnected(): Boolean = false
}
