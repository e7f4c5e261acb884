/*
 * Tests the QR encoder end to end by handing its borderless module matrices to zxing's decoder,
 * then checks each renderer (ASCII, terminal, SVG, GIF and data URL) against encodeRaw's matrix
 * for the same text and options. The helpers standardRead and modules turn text into an unscaled
 * matrix and decode it, and cells gives the dark modules as (x, y) pairs so that sets can be
 * compared. Other tests pin the error messages for bad input, the choice of mode and version, mask
 * selection by lowest penalty, the capacity and block tables against zxing's Version data, and
 * Reed–Solomon correction.
 */
package qr

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.decoder.Version
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class QREncoderTest {
    /** Reads a module matrix (no border) with zxing's standard decoder. */
    private fun standardRead(m: Array<BooleanArray>): String {
        val bits = BitMatrix(m.size)
        // BitMatrix takes the column first, so the row-major m[y][x] maps to set(x, y).
        for (y in m.indices) for (x in m.indices) if (m[y][x]) bits.set(x, y)
        // zxing's decode throws on an unreadable symbol, so a bad matrix fails the test with an
        // exception rather than a mismatch.
        return Decoder().decode(bits).text
    }

    /** The symbol's modules without the quiet zone. */
    private fun modules(text: String, options: EncodeOptions = EncodeOptions()) = QREncoder.encodeRaw(text, options.copy(border = 0, scale = 1))

    /**
     * Uses the same (x, y) order that the SVG assertions extract, so the two sets compare
     * directly.
     */
    private fun cells(m: Array<BooleanArray>) = m.indices.flatMap { y -> m.indices.filter { x -> m[y][x] }.map { x -> x to y } }.toSet()

    @Test
    fun encodeRawIsReadByAStandardDecoderForEveryModeAndLevel() {
        // The texts are meant to exercise numeric, alphanumeric and multi-byte UTF-8 byte content,
        // each at all four levels.
        for (text in listOf("0123456789012345", "HELLO WORLD $%*+-./:", "héllo, wörld ✓ 😀")) for (ecc in ErrorCorrection.entries) {
            assertEquals(text, standardRead(modules(text, EncodeOptions(ecc = ecc))))
        }
        val forced = modules("forced", EncodeOptions(version = 12, mask = 5, ecc = ErrorCorrection.HIGH))
        assertEquals(Symbol.size(12), forced.size)
        assertEquals("forced", standardRead(forced))
        assertEquals("12345", standardRead(modules("12345", EncodeOptions(encoding = Encoding.BYTE))))
        // The textEncoder supplies the payload bytes in place of the text, so "ab" decodes rather
        // than "x".
        assertEquals("ab", standardRead(modules("x", EncodeOptions(textEncoder = { "ab".toByteArray() }))))
        val scaled = QREncoder.encodeRaw("scale", EncodeOptions(border = 3, scale = 2))
        // Version 1 is 21 modules, a border of 3 on each side adds 6, and scale 2 doubles the
        // total: (21 + 6) * 2 = 54.
        assertEquals((21 + 6) * 2, scaled.size)
        // Pixels 0 to 5 are the scaled quiet zone, and pixels 6 and 7 form the symbol's top-left
        // module, which the test expects to be dark.
        assertFalse(scaled[5][5])
        assertTrue(scaled[6][6] && scaled[7][7])
    }

    @Test
    fun encodeAsciiPrintsTwoRowsPerLineWithLightModulesInked() {
        val raw = QREncoder.encodeRaw("ascii", EncodeOptions(border = 1))
        val lines = QREncoder.encodeAscii("ascii", EncodeOptions(border = 1)).trimEnd('\n').split('\n')
        // Each line holds two rows, and an odd count rounds up: border 1 gives 23 rows and 12
        // lines.
        assertEquals((raw.size + 1) / 2, lines.size)
        for ((i, line) in lines.withIndex()) for ((x, glyph) in line.withIndex()) {
            val top = raw[2 * i][x]
            // A row past the end counts as dark, so the last line's lower half stays uninked.
            val bottom = 2 * i + 1 >= raw.size || raw[2 * i + 1][x]
            // The index adds 2 for a dark top and 1 for a dark bottom, so both light gives a full
            // block and both dark gives a space.
            assertEquals("█▀▄ "[(if (top) 2 else 0) + (if (bottom) 1 else 0)], glyph)
        }
    }

    @Test
    fun encodeTermColoursEachModule() {
        val raw = QREncoder.encodeRaw("term")
        val rows = QREncoder.encodeTerm("term").trimEnd('\n').split('\n')
        assertEquals(raw.size, rows.size)
        for ((y, row) in rows.withIndex()) {
            // Each module ends with the reset sequence, so the split leaves an empty trailing
            // piece, which dropLast removes.
            val cells = row.split("\u001b[0m").dropLast(1)
            // Each module is two spaces wide: a black background for dark and a bold white
            // background for light.
            assertEquals(raw[y].map { if (it) "\u001b[40m  " else "\u001b[1;47m  " }, cells)
        }
    }

    @Test
    fun encodeSvgDrawsEveryDarkModuleAsAPathOrRects() {
        val raw = QREncoder.encodeRaw("svg", EncodeOptions(border = 2))
        // With optimize off, each dark module is expected to be its own unit rect; the default
        // output is a single path.
        val plain = QREncoder.encodeSvg("svg", EncodeOptions(border = 2, optimize = false))
        assertTrue(plain.startsWith("<svg viewBox=\"0 0 ${raw.size} ${raw.size}\""))
        val rects = Regex("<rect x=\"(\\d+)\" y=\"(\\d+)\" width=\"1\" height=\"1\" />").findAll(plain)
            .map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }.toSet()
        assertEquals(cells(raw), rects)
        val path = Regex("d=\"([^\"]*)\"").find(QREncoder.encodeSvg("svg", EncodeOptions(border = 2)))!!.groupValues[1]
        // Each module is a unit square; a lower-case move is relative to the previous square.
        var x = 0; var y = 0
        // Each square is a move, h1v1, and a return by H or h-1. A lowercase move adds to the
        // previous square's start, so M2 2 then m1 0 gives (3, 2).
        val squares = Regex("([Mm])(-?\\d+) (-?\\d+)h1v1(H\\d+|h-1)Z").findAll(path).map {
            val (move, a, b) = it.destructured
            if (move == "M") { x = a.toInt(); y = b.toInt() } else { x += a.toInt(); y += b.toInt() }
            x to y
        }.toList()
        // The matched squares must add up to the whole path, so the path contains nothing but such
        // squares.
        assertEquals(path.length, Regex("([Mm])(-?\\d+) (-?\\d+)h1v1(H\\d+|h-1)Z").findAll(path).sumOf { it.value.length })
        assertEquals(cells(raw), squares.toSet())
    }

    @Test
    fun encodeGifAndDataUrlCarryTheSymbolsPixels() {
        val options = EncodeOptions(border = 2, scale = 3)
        val raw = QREncoder.encodeRaw("gif", options)
        val gif = QREncoder.encodeGif("gif", options)
        val image = ImageIO.read(ByteArrayInputStream(gif))
        // encodeRaw has already applied the border and scale, so each GIF pixel equals one raw
        // cell.
        assertEquals(raw.size, image.width)
        for (y in raw.indices) for (x in raw.indices) {
            // The alpha bits are masked off; dark must be pure black and light pure white.
            assertEquals(if (raw[y][x]) 0x000000 else 0xFFFFFF, image.getRGB(x, y) and 0xFFFFFF)
        }
        val url = QREncoder.encodeDataUrl("gif", options)
        assertTrue(url.startsWith("data:image/gif;base64,"))
        assertArrayEquals(gif, Base64.getDecoder().decode(url.removePrefix("data:image/gif;base64,")))
        // Renderers.base64 must match the JDK's standard padded encoder.
        assertEquals(Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3, 4)), Renderers.base64(byteArrayOf(1, 2, 3, 4)))
    }

    @Test
    fun badOptionsAndTextThrowTheirMessages() {
        fun message(text: String, options: EncodeOptions) =
            assertThrows(IllegalArgumentException::class.java) { QREncoder.encodeRaw(text, options) }.message
        assertEquals("Unknown letter: \"a\". Allowed: 0123456789", message("12a", EncodeOptions(encoding = Encoding.NUMERIC)))
        assertEquals("Unknown letter: \"é\". Allowed: 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ \$%*+-./:", message("Aé", EncodeOptions(encoding = Encoding.ALPHANUMERIC)))
        // 2954 bytes is one more than the 2953 that version 40 holds at level L, as checked below.
        assertEquals("Capacity overflow", message("x".repeat(2954), EncodeOptions(ecc = ErrorCorrection.LOW)))
        // 42 digits exceed the 41-digit limit of version 1, and a fixed version rules out moving
        // to a larger one.
        assertEquals("Capacity overflow", message("1".repeat(42), EncodeOptions(ecc = ErrorCorrection.LOW, version = 1)))
        assertEquals("Invalid version=41. Expected number [1..40]", message("x", EncodeOptions(version = 41)))
        assertEquals("invalid mask=8", message("x", EncodeOptions(mask = 8)))
        assertEquals("invalid border=-1", message("x", EncodeOptions(border = -1)))
        assertEquals("invalid scale factor: 0", message("x", EncodeOptions(scale = 0)))
        // Version 1 plus a border of 2 on each side is 25 modules, and at scale 45 that is 1125
        // pixels, over the 1024 limit.
        assertEquals("invalid opts: output is 1125x1125 (max 1024), reduce border/scale", message("x", EncodeOptions(border = 2, scale = 45)))
    }

    @Test
    fun modeDetectionPicksTheSmallestModeAndVersion() {
        assertEquals(Encoding.NUMERIC, Segments.detectType("0123"))
        assertEquals(Encoding.ALPHANUMERIC, Segments.detectType("AB 12"))
        assertEquals(Encoding.BYTE, Segments.detectType("ab"))
        assertEquals(Encoding.BYTE, Segments.detectType("É"))
        // Version 1 at level L holds 41 digits, 25 alphanumeric characters or 17 bytes.
        for ((text, version) in listOf("1".repeat(41) to 1, "1".repeat(42) to 2, "A".repeat(25) to 1, "A".repeat(26) to 2, "a".repeat(17) to 1, "a".repeat(18) to 2)) {
            // The side length shows which version was chosen; the text serves as the failure
            // label.
            assertEquals(text, Symbol.size(version), modules(text, EncodeOptions(ecc = ErrorCorrection.LOW)).size)
        }
        assertEquals(2953, Segments.byteCapacity(40, ErrorCorrection.LOW))
        // Decoding the full-capacity string confirms that it really fits.
        assertEquals(standardRead(modules("x".repeat(2953), EncodeOptions(ecc = ErrorCorrection.LOW))), "x".repeat(2953))
    }

    @Test
    fun maskChoiceTakesTheLowestPenalty() {
        val ecc = ErrorCorrection.MEDIUM
        val data = Segments.encodeData(3, ecc, "MASK CHOICE", Encoding.ALPHANUMERIC, null)
        val scores = (0..7).map { Penalty.score(Symbol.draw(3, ecc, data, it, test = true)) }
        // indexOf returns the first minimum, so a tie is expected to go to the lowest mask number.
        val best = scores.indexOf(scores.min())
        // Passing a null mask must draw the same matrix as the lowest-penalty mask.
        assertArrayEquals(Symbol.draw(3, ecc, data, best), Symbol.draw(3, ecc, data, null))
    }

    @Test
    fun tablesAndInformationBitsMatchTheStandard() {
        // The list order must follow ErrorCorrection's declaration order, because
        // levels[ecc.ordinal] pairs the two.
        val levels = listOf(ErrorCorrectionLevel.L, ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H)
        for (v in 1..40) {
            val version = Version.getVersionForNumber(v)
            // The tables are indexed by version minus one, and the per-level tables are indexed
            // first by level ordinal.
            assertEquals(version.totalCodewords, QRInfo.BYTES[v - 1])
            for (ecc in ErrorCorrection.entries) {
                val blocks = version.getECBlocksForLevel(levels[ecc.ordinal])
                assertEquals(blocks.ecCodewordsPerBlock, QRInfo.WORDS_PER_BLOCK[ecc.ordinal][v - 1])
                assertEquals(blocks.numBlocks, QRInfo.ECC_BLOCKS[ecc.ordinal][v - 1])
            }
        }
        assertEquals(0x5412, QRInfo.formatBits(ErrorCorrection.MEDIUM, 0))
        assertEquals(0x77C4, QRInfo.formatBits(ErrorCorrection.LOW, 0))
        assertEquals(0x083B, QRInfo.formatBits(ErrorCorrection.HIGH, 7))
        assertEquals(0x07C94, QRInfo.versionBits(7))
        assertEquals(0x28C69, QRInfo.versionBits(40))
        // Mask 0 flips where x + y is even, mask 2 where x is a multiple of three.
        assertEquals(1, QRInfo.maskBits(0, 0) and 1)
        assertEquals(0, QRInfo.maskBits(1, 0) and 1)
        assertEquals(0, (QRInfo.maskBits(1, 0) shr 2) and 1)
    }

    @Test
    fun reedSolomonCorrectsUpToHalfItsEccWords() {
        // Twenty data words, 3, 10, …, 136, all below 256.
        val data = IntArray(20) { it * 7 + 3 }
        val words = 10
        // The block is the 20 data words followed by the 10 ecc words, 30 words in all.
        val block = data + RS.encode(data, words)
        val tmp = IntArray(RS.tmpSize(words))
        // rem holds one Int per four ecc words, rounded up, so 10 words give 3.
        val rem = IntArray((words + 3) / 4)
        for (errors in 0..5) {
            val damaged = block.copyOf()
            // The errors fall at positions 0, 5, 10, …, each flipped by 0x5A; five errors is half
            // of the 10 ecc words.
            for (i in 0 until errors) damaged[i * 5] = damaged[i * 5] xor 0x5A
            // correct repairs the array in place and returns true on success.
            assertTrue(RS.correct(damaged, 0, damaged.size, words, tmp, rem))
            assertArrayEquals(block, damaged)
        }
        val tooMany = block.copyOf()
        for (i in 0 until 6) tooMany[i * 4] = tooMany[i * 4] xor 0xFF
        // Six errors exceed what 10 ecc words can fix, so correct must not both report success and
        // restore the block.
        assertFalse(RS.correct(tooMany, 0, tooMany.size, words, tmp, rem) && tooMany.contentEquals(block))
    }
}
