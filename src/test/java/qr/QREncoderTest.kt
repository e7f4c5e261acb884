package qr

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.decoder.Version
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class QREncoderTest {
    /** Reads a module matrix (no border) with zxing's standard decoder. */
    private fun standardRead(m: Array<BooleanArray>): String {
        val bits = BitMatrix(m.size)
        for (y in m.indices) for (x in m.indices) if (m[y][x]) bits.set(x, y)
        return Decoder().decode(bits).text
    }

    private fun raw(text: String, options: EncodeOptions = EncodeOptions(border = 1)) = QREncoder.encodeRaw(text, options.copy(border = 1))
        .let { m -> Array(m.size - 2) { y -> BooleanArray(m.size - 2) { x -> m[y + 1][x + 1] } } }

    @Test
    fun encodeRawIsReadByAStandardDecoderForEveryModeAndLevel() {
        val texts = listOf("0123456789012345", "HELLO WORLD $%*+-./:", "héllo, wörld ✓ 😀")
        for (text in texts) for (ecc in ErrorCorrection.entries) {
            assertEquals(text, standardRead(raw(text, EncodeOptions(ecc = ecc))))
        }
        val forced = raw("forced", EncodeOptions(version = 12, mask = 5, ecc = ErrorCorrection.HIGH))
        assertEquals(Symbol.size(12), forced.size)
        assertEquals("forced", standardRead(forced))
        assertEquals("12345", standardRead(raw("12345", EncodeOptions(encoding = Encoding.BYTE))))
    }

    @Test
    fun tablesMatchTheStandardForEveryVersion() {
        val levels = listOf(ErrorCorrectionLevel.L, ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H)
        for (v in 1..40) {
            val version = Version.getVersionForNumber(v)
            assertEquals(version.totalCodewords, QRInfo.BYTES[v - 1])
            for (ecc in ErrorCorrection.entries) {
                val blocks = version.getECBlocksForLevel(levels[ecc.ordinal])
                assertEquals(blocks.ecCodewordsPerBlock, QRInfo.WORDS_PER_BLOCK[ecc.ordinal][v - 1])
                assertEquals(blocks.numBlocks, QRInfo.ECC_BLOCKS[ecc.ordinal][v - 1])
            }
        }
    }
}
