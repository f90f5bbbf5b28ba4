// Pictures of the backend's replacement (see StubServer.kt): plain PNGs written here, one colour
// for the seeded pictures and black on white for QR codes, which the zxing core encodes.
package cn.elrozo.coach.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** A PNG of [width] x [height] 8-bit RGB pixels, each coloured by [rgb] (0xRRGGBB). */
fun png(width: Int, height: Int, rgb: (x: Int, y: Int) -> Int): ByteArray {
    val rows = ByteArray(height * (1 + width * 3)) // each row: filter 0 (none), then its pixels
    var i = 0
    for (y in 0 until height) {
        i++
        for (x in 0 until width) rgb(x, y).let { rows[i++] = (it shr 16).toByte(); rows[i++] = (it shr 8).toByte(); rows[i++] = it.toByte() }
    }
    val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(rows) } }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    val chunk = { type: String, body: ByteArray ->
        val typed = type.toByteArray() + body
        data.writeInt(body.size)
        data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", pixels.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** A PNG QR code of [text]. */
fun qrPng(text: String): ByteArray {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
    return png(matrix.width, matrix.height) { x, y -> if (matrix[x, y]) 0 else 0xFFFFFF }
}
