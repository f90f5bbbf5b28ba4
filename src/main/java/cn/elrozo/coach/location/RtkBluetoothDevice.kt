/*
 * Holds a Bluetooth device's optional name, its address and an integer bond state.
 */
package cn.elrozo.coach.location

data class RtkBluetoothDevice(
    val name: String?,
    val address: String,
    val bondState: Int
)
