/*
 * Contract between an RTK connection and its consumer: connect, write and disconnect, with events
 * delivered through Listener.
 */
package cn.elrozo.coach.location

import java.io.IOException

interface RtkTransport {
    interface Listener {
        fun onConnected(deviceName: String?, deviceAddress: String)
        fun onDisconnected(message: String)
        fun onBytesRead(count: Int)
        fun onLine(line: String)
        fun onError(code: String, message: String)
    }

    fun isConnected(): Boolean
    fun connect()
    fun disconnect()
    /**
     * Failures surface as IOException.
     */
    @Throws(IOException::class)
    fun write(bytes: ByteArray)
}
