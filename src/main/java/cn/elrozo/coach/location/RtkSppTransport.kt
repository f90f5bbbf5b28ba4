/*
 * Connects to a Bluetooth device over an RFCOMM socket on a background thread, reads its stream as
 * newline-separated text lines, and lets callers write raw bytes. connect starts one worker thread
 * that opens the socket, reports to the listener and loops on reads until end of stream or
 * disconnect. disconnect sets the closed flag and closes the socket, which ends the blocked read.
 * The volatile fields are shared between caller and worker threads. The worker identity check
 * keeps a stale thread from clearing a newer connection's state.
 */
package cn.elrozo.coach.location

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import java.io.IOException
import java.util.UUID

class RtkSppTransport(
    private val address: String,
    private val uuid: UUID,
    private val listener: RtkTransport.Listener,
) : RtkTransport {
    @Volatile private var worker: Thread? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var active = false
    @Volatile private var closed = false

    override fun isConnected(): Boolean = active

    override fun connect() {
        // A running worker makes this call a no-op; the worker clears this field when it ends.
        if (worker != null) return
        closed = false
        val thread = Thread({ runConnection() }, "coach-rtk-spp")
        worker = thread
        thread.start()
    }

    private fun runConnection() {
        var activeSocket: BluetoothSocket? = null
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw IOException("蓝牙适配器不可用")
            val device = adapter.getRemoteDevice(address)
            // Discovery is cancelled before connecting, as Android advises, since discovery slows
            // connections.
            adapter.cancelDiscovery()
            activeSocket = device.createRfcommSocketToServiceRecord(uuid)
            socket = activeSocket
            activeSocket.connect()
            active = true
            listener.onConnected(safeName(device), device.address)
            readLoop(activeSocket)
            // Reached on end of stream; after disconnect, the closed flag suppresses this
            // callback.
            if (!closed && isCurrentWorker()) listener.onDisconnected("RTK 蓝牙连接已断开")
        } catch (_: SecurityException) {
            if (!closed && isCurrentWorker()) listener.onError("NO_BLUETOOTH_PERMISSION", "请开启蓝牙连接权限")
        } catch (ex: IOException) {
            if (!closed && isCurrentWorker()) listener.onError("RTK_CONNECT_FAILED", ex.message ?: "RTK 蓝牙连接失败")
        } catch (_: IllegalArgumentException) {
            if (!closed && isCurrentWorker()) listener.onError("RTK_INVALID_ADDRESS", "蓝牙地址无效")
        } finally {
            // Cleanup always runs, so connect() can be called again once this worker ends;
            // shared state is cleared only while this thread is still the current worker.
            closeSocket(activeSocket)
            if (isCurrentWorker()) {
                active = false
                socket = null
                worker = null
            }
        }
    }

    private fun isCurrentWorker(): Boolean = worker === Thread.currentThread()

    override fun disconnect() {
        // Setting closed first keeps the worker's catch handlers silent once the closed socket
        // aborts its read.
        closed = true
        active = false
        closeSocket(socket)
        worker?.interrupt()
        worker = null
        socket = null
    }

    /**
     * Synchronized so that concurrent writes do not interleave on the output stream; an empty
     * array returns without checking the connection.
     */
    @Synchronized
    @Throws(IOException::class)
    override fun write(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val activeSocket = socket
        if (!active || closed || activeSocket == null) throw IOException("RTK 蓝牙未连接")
        activeSocket.outputStream.run {
            write(bytes)
            flush()
        }
    }

    private fun readLoop(activeSocket: BluetoothSocket) {
        val input = activeSocket.inputStream
        val buffer = ByteArray(1024)
        val line = StringBuilder()
        while (!closed) {
            val count = input.read(buffer)
            // A negative count means end of stream; any partial line still buffered is dropped.
            if (count < 0) return
            listener.onBytesRead(count)
            for (index in 0 until count) {
                // Each byte becomes one char, so lines are built byte by byte without charset
                // decoding.
                val char = buffer[index].toInt().toChar()
                when (char) {
                    '\n' -> {
                        val text = line.toString().trim()
                        line.setLength(0)
                        if (text.isNotEmpty()) listener.onLine(text)
                    }
                    '\r' -> Unit
                    else -> line.append(char)
                }
            }
        }
    }

    private fun closeSocket(activeSocket: BluetoothSocket?) {
        try { activeSocket?.close() } catch (_: IOException) {}
    }

    private fun safeName(device: BluetoothDevice): String? = try {
        device.name
    } catch (_: SecurityException) {
        null
    }
}
