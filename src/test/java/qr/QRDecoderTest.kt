/*
 * Tests the QR decoder end to end and in parts. Symbols from QREncoder or ZXing's QRCodeWriter are
 * drawn into a one-byte-per-pixel grey image, repacked into each pixel format, and decoded back to
 * their text. Other tests damage symbols to reach the fallback and error paths, run the batch
 * decoder and the multi-code scanner, and call the format, version and payload readers directly on
 * hand-built grids and bit streams. Error messages for malformed images are checked word for word.
 */
package qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class QRDecoderTest {
    /** A grey image, one byte a pixel, 0 dark and 255 light. */
    private class Luma(val width: Int, val height: Int, val pixels: ByteArray = ByteArray(width * height) { -1 }) {
        fun draw(m: Array<BooleanArray>, left: Int = 0, top: Int = 0) {
            // Dark modules become 0 and light ones become -1, which is 255 unsigned; both axes use
            // m.indices, so m must be square.
            for (y in m.indices) for (x in m.indices) pixels[(top + y) * width + left + x] = if (m[y][x]) 0 else -1
        }

        /** The same pixels in a packed format: one to four bytes each, or 16-bit little-endian samples. */
        fun to(format: PixelFormat): Image {
            val area = width * height
            val data = when (format) {
                // Each grey byte is repeated three times, so pixel i fills bytes 3i through 3i+2.
                PixelFormat.RGB -> ByteArray(area * 3) { pixels[it / 3] }
                // Grey is equal in every channel, so one layout serves all four-byte orders, and
                // the fourth byte is always 255.
                PixelFormat.RGBA, PixelFormat.BGRA, PixelFormat.RGBX, PixelFormat.BGRX -> ByteArray(area * 4) { if (it % 4 == 3) -1 else pixels[it / 4] }
                // The luma plane becomes little-endian 16-bit samples shifted left by bits − 8,
                // followed by area zero bytes of chroma; for example, 255 at 10 bits is 1020,
                // stored as 0xFC then 0x03.
                PixelFormat.I420P10, PixelFormat.I420P12 -> ByteArray(area * 2 + area) { i ->
                    val v = if (i < area * 2) (pixels[i / 2].toInt() and 255) shl (format.bits - 8) else 0
                    (if (i % 2 == 0) v else v shr 8).toByte()
                }
                // Planar and semi-planar YUV: the luma plane first, chroma after it.
                else -> pixels.copyOf(area + area / 2).also { it.fill(-128, area, it.size) }
            }
            return Image(width, height, data, format)
        }
    }

    /**
     * The returned matrix already includes the border and the scale, one entry per pixel, so
     * version 1 at these defaults is (21 + 8) × 4 = 116 wide.
     */
    private fun symbol(text: String, options: EncodeOptions = EncodeOptions(border = 4, scale = 4)) = QREncoder.encodeRaw(text, options)

    private fun image(m: Array<BooleanArray>) = Luma(m.size, m.size).apply { draw(m) }

    @Test
    fun decodeReadsRgbaAndRgbImages() {
        for (text in listOf("hello", "0123456789", "HELLO WORLD", "ünïcödé ✓")) {
            // The Image is rebuilt without a format, so the decoder must infer RGBA from 4 bytes
            // per pixel.
            assertEquals(text, QRDecoder.decode(image(symbol(text)).to(PixelFormat.RGBA).let { Image(it.width, it.height, it.data) }))
        }
        val big = "x".repeat(300)
        // 300 characters need a larger version, and the three-argument decode infers RGB from 3
        // bytes per pixel.
        val rgb = image(symbol(big, EncodeOptions(border = 4, scale = 3))).to(PixelFormat.RGB)
        assertEquals(big, QRDecoder.decode(rgb.width, rgb.height, rgb.data))
    }

    @Test
    fun decodeWithOptionsReadsEveryPixelFormatAndReportsWhatItFound() {
        val luma = image(symbol("formats", EncodeOptions(border = 4, scale = 5)))
        val formats = listOf(PixelFormat.RGB, PixelFormat.RGBA, PixelFormat.BGRA, PixelFormat.BGRX, PixelFormat.I420, PixelFormat.NV12, PixelFormat.I420P10, PixelFormat.I420P12)
        for (format in formats) {
            val img = luma.to(format)
            // The format name is the assertion message, so a failure shows which packing broke.
            assertEquals(format.name, "formats", QRDecoder.decode(Image(img.width, img.height, img.data), DecodeOptions(format = format)))
        }
        var points: FinderPoints? = null
        var result: DecodeResult? = null
        var symbolImage: Image? = null
        var bitmaps = 0
        // The options set effort 3 with no time limit, plus callbacks that capture the finder
        // points, the result, the sampled symbol and a count of bitmaps tried.
        val options = DecodeOptions(
            effort = 3,
            timeLimitMs = Double.POSITIVE_INFINITY,
            pointsOnDetect = { p, r -> points = p; result = r },
            imageOnResult = { symbolImage = it },
            imageOnBitmap = { bitmaps++ },
        )
        assertEquals("formats", QRDecoder.decode(luma.to(PixelFormat.RGBA), options))
        assertEquals(DecodeResult.Text("formats"), result)
        // The top-left finder's centre lies 3.5 modules into the symbol, past a 4-module border, at 5 pixels a module.
        assertTrue(points.toString(), abs(points!!.topLeft.x - 37.5) < 2 && abs(points!!.topLeft.y - 37.5) < 2)
        // The bottom-left finder's centre is 3.5 modules above the symbol's last row: (4 + 21 −
        // 3.5) × 5 = 107.5 pixels.
        assertTrue(abs(points!!.bottomLeft.y - (4 + 21 - 3.5) * 5) < 2)
        // The sampled symbol has one pixel per module, which makes it 21 wide for version 1.
        assertEquals(21, symbolImage!!.width)
        assertTrue(bitmaps >= 1)
        // A textDecoder replaces the byte-to-text step, so its answer is returned unchanged.
        assertEquals("custom", QRDecoder.decode(luma.to(PixelFormat.RGBA), DecodeOptions(textDecoder = { _, _ -> "custom" })))
    }

    @Test
    fun decodeReadsRotatedInvertedAndStandardEncoderSymbols() {
        val m = symbol("turned")
        // Rotates a quarter turn: row y of the result is column y of m, read bottom to top.
        val rotated = Array(m.size) { y -> BooleanArray(m.size) { x -> m[m.size - 1 - x][y] } }
        assertEquals("turned", QRDecoder.decode(image(rotated).to(PixelFormat.RGBA)))
        val inverted = Array(m.size) { y -> BooleanArray(m.size) { x -> !m[y][x] } }
        assertEquals("turned", QRDecoder.decode(image(inverted).to(PixelFormat.RGBA)))
        val text = "made by another encoder, version 7 or more: " + "0123456789".repeat(10)
        // With a requested size of 0, QRCodeWriter returns one bit per module plus the 4-module
        // margin, and each module is then scaled to 3×3 pixels.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 4))
        val scaled = Array(bits.width * 3) { y -> BooleanArray(bits.width * 3) { x -> bits.get(x / 3, y / 3) } }
        assertEquals(text, QRDecoder.decode(image(scaled).to(PixelFormat.RGBA)))
    }

    @Test
    fun aMisplacedAlignmentPatternFallsBackToTheWholeGrid() {
        // Version 7: the alignment pattern at module (22, 22) moved one module up and left, so the
        // tile-by-tile sampling fails its Reed-Solomon check and the whole symbol is sampled again.
        val text = "tiles fall back to the whole grid"
        // At scale 1 with a 4-module border, module (22, 22) lands at matrix (26, 26), so its 5×5
        // pattern starts at (24, 24).
        val m = QREncoder.encodeRaw(text, EncodeOptions(version = 7, ecc = ErrorCorrection.HIGH, border = 4, scale = 1))
        val pattern = Array(5) { y -> BooleanArray(5) { x -> m[24 + y][24 + x] } }
        for (y in 0..4) for (x in 0..4) m[24 + y][24 + x] = false
        // Redraws the saved pattern starting at (23, 23) after the original spot was cleared.
        for (y in 0..4) for (x in 0..4) m[23 + y][23 + x] = pattern[y][x]
        val scaled = Array(m.size * 3) { y -> BooleanArray(m.size * 3) { x -> m[y / 3][x / 3] } }
        assertEquals(text, QRDecoder.decode(image(scaled).to(PixelFormat.RGBA)))
    }

    @Test
    fun blankNoisyOrDamagedImagesFailWithTheirReason() {
        assertThrows(FinderNotFoundException::class.java) { QRDecoder.decode(Luma(100, 100).to(PixelFormat.RGB)) }
        // The fixed seed makes the noise identical on every run.
        val random = java.util.Random(7)
        val noise = Luma(120, 120, ByteArray(120 * 120) { if (random.nextBoolean()) 0 else -1 })
        assertThrows(FinderNotFoundException::class.java) { QRDecoder.decode(noise.to(PixelFormat.RGBA)) }
        // Version 5 symbol with a block of its data region flipped: more errors than Reed-Solomon corrects.
        val m = QREncoder.encodeRaw("damaged data ".repeat(6), EncodeOptions(border = 4, scale = 1, ecc = ErrorCorrection.LOW))
        // Flips an 11×11 block, which at scale 1 behind the 4-module border covers modules 10
        // through 20.
        for (y in 14..24) for (x in 14..24) m[y][x] = !m[y][x]
        val scaled = Array(m.size * 4) { y -> BooleanArray(m.size * 4) { x -> m[y / 4][x / 4] } }
        val error = assertThrows(QRDecodingException::class.java) { QRDecoder.decode(image(scaled).to(PixelFormat.RGBA)) }
        // The failure must arise after the symbol was located, not from the finder search.
        assertTrue(error !is FinderNotFoundException)
    }

    @Test
    fun batchAndScannerReadManyImagesAndSeveralCodesInOne() {
        val first = symbol("first")
        val second = symbol("second")
        // The two symbols sit side by side, and the image height is the taller of the two.
        val both = Luma(first.size + second.size, maxOf(first.size, second.size)).apply { draw(first); draw(second, left = first.size) }
        val scanner = QRScanner(both.width, both.height)
        scanner.addImage(both.to(PixelFormat.RGBA))
        // With all = true, every code found is returned, and the set comparison ignores their
        // order.
        assertEquals(setOf("first", "second"), scanner.decode(all = true).toSet())

        // The batch holds a readable symbol, a blank image, and a 10×10 image with 7 bytes, which
        // fits no format.
        val results = QRDecoder.decodeBatch(listOf(image(first).to(PixelFormat.RGBA), Luma(50, 50).to(PixelFormat.RGBA), Image(10, 10, ByteArray(7))))
        assertEquals(listOf("first"), results[0].texts)
        // A blank image gives a FINDER failure with no texts instead of an error.
        assertEquals(Fail.FINDER, results[1].failure)
        assertTrue(results[1].texts.isEmpty())
        // A malformed image is reported in its own entry rather than failing the whole batch.
        assertEquals("\"img.data\" expected 300 or 400 bytes without format, got 7", results[2].error!!.message)
    }

    @Test
    fun processImageDecodesLumaWrittenIntoTheScanner() {
        val first = image(symbol("luma one"))
        val scanner = QRScanner(first.width, first.height)
        // Writes grey bytes straight into the scanner's luma buffer, bypassing addImage.
        first.pixels.copyInto(scanner.luma)
        scanner.processImage(first.width, first.height)
        assertEquals(listOf("luma one"), scanner.decode())
        scanner.clean()
        // After clean, decode throws until processImage runs again.
        assertThrows(IllegalStateException::class.java) { scanner.decode() }
        image(symbol("luma two")).pixels.copyInto(scanner.luma)
        scanner.processImage(first.width, first.height)
        assertEquals(listOf("luma two"), scanner.decode())
    }

    @Test
    fun formatAndVersionInformationSurviveBitErrors() {
        for (version in listOf(2, 7, 23)) {
            val size = Symbol.size(version)
            // Draws the symbol with zero-filled data bytes, QUARTILE correction and mask 6.
            val m = Symbol.draw(version, ErrorCorrection.QUARTILE, IntArray(QRInfo.BYTES[version - 1]), 6)
            // Flattens the matrix to 0/1 values in row-major order, the layout the GridDecoder
            // methods read.
            val grid = IntArray(size * size) { if (m[it / size][it % size]) 1 else 0 }
            // Three errors in the first copy of the format bits, beside the top-left finder.
            for (y in intArrayOf(0, 2, 4)) grid[y * size + 8] = grid[y * size + 8] xor 1
            // The format value is the correction level's ordinal × 8 plus the mask.
            assertEquals(ErrorCorrection.QUARTILE.ordinal * 8 + 6, GridDecoder.readFormat(grid, size))
            if (version >= 7) {
                // Flips three bits of the top-right version block, whose rows start at column size
                // − 11: i = 0, 4 and 8 touch (row 0, col 0), (1, 1) and (2, 2).
                for (i in intArrayOf(0, 4, 8)) grid[(i / 3) * size + size - 11 + i % 3] = grid[(i / 3) * size + size - 11 + i % 3] xor 1
                assertTrue(GridDecoder.checkVersion(grid, size))
                // With size + 4, the next version's size, the check must fail.
                assertTrue(!GridDecoder.checkVersion(grid, size + 4))
            }
        }
    }

    /** Packs mode, count and data fields most significant bit first. */
    private fun stream(vararg fields: Pair<Int, Int>): IntArray {
        val bits = fields.flatMap { (value, width) -> (width - 1 downTo 0).map { (value shr it) and 1 } }
        // Packs 8 bits per byte, most significant first, and zero-pads the last byte.
        return IntArray((bits.size + 7) / 8) { i -> (0..7).sumOf { b -> (bits.getOrElse(i * 8 + b) { 0 }) shl (7 - b) } }
    }

    @Test
    fun payloadDecodesEachModeAndEci() {
        // Numeric mode 1 with count 8, then three digits per 10 bits (012, 345) and a final pair
        // in 7 bits (67), then a 0 terminator.
        val numeric = stream(1 to 4, 8 to 10, 12 to 10, 345 to 10, 67 to 7, 0 to 4)
        assertEquals("01234567", Payload().decode(numeric, numeric.size, 1))
        // Alphanumeric mode 2 with count 5: each pair packs as first × 45 + second in 11 bits,
        // where A = 10, C = 12, - = 41 and 4 = 4, and the odd last character, 2, takes 6 bits.
        val alnum = stream(2 to 4, 5 to 9, (10 * 45 + 12) to 11, (41 * 45 + 4) to 11, 2 to 6, 0 to 4)
        assertEquals("AC-42", Payload().decode(alnum, alnum.size, 1))
        // ECI 3 (Latin) then one byte 0xE9, then the byte count in the 16-bit field of version 10+.
        val latin = stream(7 to 4, 3 to 8, 4 to 4, 1 to 8, 0xE9 to 8, 0 to 4)
        assertEquals("é", Payload().decode(latin, latin.size, 1))
        // Byte mode with the 16-bit count of version 10, where the UTF-8 byte order mark is
        // dropped and only A is left.
        val bom = stream(4 to 4, 4 to 16, 0xEF to 8, 0xBB to 8, 0xBF to 8, 0x41 to 8)
        assertEquals("A", Payload().decode(bom, bom.size, 10))
        // A custom decoder receives the raw bytes and the ECI number, and 0xE9 is -23 as a signed
        // byte.
        assertEquals("3:[-23]", Payload { raw, charset -> "$charset:${raw.toList()}" }.decode(latin, latin.size, 1))
        // Malformed streams return null: mode 8 followed by one 13-bit field, a three-digit group
        // of 1000, and a byte count of 9 with only one byte inside a 3-byte limit.
        assertNull(Payload().decode(stream(8 to 4, 1 to 8, 0 to 13), 4, 1))
        assertNull(Payload().decode(stream(1 to 4, 3 to 10, 1000 to 10), 4, 1))
        assertNull(Payload().decode(stream(4 to 4, 9 to 8, 0x41 to 8), 3, 1))
    }

    @Test
    fun imagesAreValidatedAgainstTheirFormat() {
        fun message(image: Image, format: PixelFormat?) =
            assertThrows(IllegalArgumentException::class.java) { QRDecoder.decode(image, DecodeOptions(format = format)) }.message
        // Fixed-size formats need exactly width × height × bytes per pixel, while planar YUV needs
        // at least the luma plane, which is 100 bytes here or 200 at 16 bits per sample.
        assertEquals("\"img.data\" expected 400 bytes for format=RGBA, got 300", message(Image(10, 10, ByteArray(300)), PixelFormat.RGBA))
        assertEquals("\"img.data\" expected at least 100 bytes for format=I420, got 99", message(Image(10, 10, ByteArray(99)), PixelFormat.I420))
        assertEquals("\"img.data\" expected at least 200 bytes for format=I420P10, got 199", message(Image(10, 10, ByteArray(199)), PixelFormat.I420P10))
        assertEquals("\"img.data\" expected 300 or 400 bytes without format, got 5", message(Image(10, 10, ByteArray(5)), null))
        // Dimensions are checked as well: zero width and anything over 4096 are refused even when
        // the byte count fits.
        assertEquals("\"img\" expected positive width and height", message(Image(0, 10, ByteArray(0)), null))
        assertEquals("\"img\" expected width and height <= 4096, got 5000x1", message(Image(5000, 1, ByteArray(15000)), null))
    }
}
