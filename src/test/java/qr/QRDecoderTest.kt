package qr

import org.junit.Assert.assertEquals
import org.junit.Test

class QRDecoderTest {
    /** The encoder's raw matrix as RGBA pixels, dark modules black. */
    private fun rgba(text: String, options: EncodeOptions = EncodeOptions(border = 4, scale = 4)): Image {
        val m = QREncoder.encodeRaw(text, options)
        val n = m.size
        val data = ByteArray(n * n * 4)
        for (y in 0 until n) for (x in 0 until n) {
            val v = (if (m[y][x]) 0 else 255).toByte()
            val p = (y * n + x) * 4
            data[p] = v; data[p + 1] = v; data[p + 2] = v; data[p + 3] = -1
        }
        return Image(n, n, data)
    }

    @Test
    fun decodeReturnsTheEncodedText() {
        for (text in listOf("hello", "0123456789", "HELLO WORLD", "ünïcödé ✓")) {
            assertEquals(text, QRDecoder.decode(rgba(text)))
        }
        val big = "x".repeat(300)
        assertEquals(big, QRDecoder.decode(rgba(big, EncodeOptions(border = 4, scale = 3))))
    }
}
