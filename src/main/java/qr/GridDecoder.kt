package qr

/** Reads the format and version information of a sampled module grid (grid[row * size + col], 1 = dark). */
object GridDecoder {
    /** The valid code nearest to value among codes, or -1 when more than three bits differ. */
    private fun nearest(value: Int, codes: IntArray): Int {
        var best = -1
        var bestDistance = 4
        for (i in codes.indices) {
            val distance = Integer.bitCount(value xor codes[i])
            if (distance < bestDistance) {
                best = i
                bestDistance = distance
            }
        }
        return best
    }

    private val FORMATS = IntArray(32) { QRInfo.formatBits(ErrorCorrection.entries[it shr 3], it and 7) }
    private val VERSIONS = IntArray(34) { QRInfo.versionBits(it + 7) }

    /** Level and mask packed as ordinal * 8 + mask from either copy of the format bits, or -1. */
    fun readFormat(grid: IntArray, size: Int): Int {
        var first = 0
        var second = 0
        for (i in 0..14) {
            val a = when {
                i < 6 -> grid[i * size + 8]
                i < 8 -> grid[(i + 1) * size + 8]
                i == 8 -> grid[8 * size + 7]
                else -> grid[8 * size + 14 - i]
            }
            val b = if (i < 8) grid[8 * size + size - 1 - i] else grid[(size - 15 + i) * size + 8]
            first = first or (a shl i)
            second = second or (b shl i)
        }
        val found = nearest(first, FORMATS)
        return if (found >= 0) found else nearest(second, FORMATS)
    }

    /** True when either version block decodes to the version that size implies. */
    fun checkVersion(grid: IntArray, size: Int): Boolean {
        val expected = (size - 17) / 4 - 7
        var first = 0
        var second = 0
        for (i in 0..17) {
            first = first or (grid[(i / 3) * size + size - 11 + i % 3] shl i)
            second = second or (grid[(size - 11 + i % 3) * size + i / 3] shl i)
        }
        return nearest(first, VERSIONS) == expected || nearest(second, VERSIONS) == expected
    }
}

/**
 * Decodes the module grid the scanner sampled into grid: format, unmasking, codewords,
 * de-interleaving, Reed-Solomon correction and the payload. Sets fail and returns null on failure.
 */
internal fun decodeGrid(scanner: QRScanner, size: Int): String? {
    val grid = scanner.grid
    val format = GridDecoder.readFormat(grid, size)
    if (format < 0) {
        scanner.fail = Fail.FORMAT
        return null
    }
    val ecc = ErrorCorrection.entries[format shr 3]
    val mask = format and 7
    val version = (size - 17) / 4
    val total = QRInfo.BYTES[version - 1]
    val raw = scanner.tmp8
    raw.fill(0, 0, total)
    val zigzag = Symbol.template(version).zigzag
    for (i in 0 until minOf(zigzag.size, total * 8)) {
        val p = zigzag[i]
        val bit = grid[p] xor ((QRInfo.maskBits(p % size, p / size) ushr mask) and 1)
        raw[i ushr 3] = raw[i ushr 3] or (bit shl (7 - (i and 7)))
    }
    // Blocks are laid out one after another in codewords: data words first, then ECC words.
    val cap = Segments.capacity(version, ecc)
    val blocks = scanner.codewords
    val dataTotal = cap.capacity ushr 3
    // The first shortBlocks blocks hold blockLen data words and the rest one more.
    fun dataLength(r: Int) = cap.blockLen + if (r < cap.shortBlocks) 0 else 1
    var offset = 0
    for (r in 0 until cap.numBlocks) {
        val len = dataLength(r)
        // Data words were interleaved across blocks column by column, then the ECC words.
        for (i in 0 until len) {
            val column = i * cap.numBlocks + r - if (i == cap.blockLen) cap.shortBlocks else 0
            blocks[offset + i] = raw[column]
        }
        for (i in 0 until cap.words) blocks[offset + len + i] = raw[dataTotal + i * cap.numBlocks + r]
        if (!RS.correct(blocks, offset, len + cap.words, cap.words, scanner.tmp32, scanner.remainder)) {
            scanner.fail = Fail.RS
            return null
        }
        offset += len + cap.words
    }
    // Gathers the corrected data words into raw, block by block.
    var p = 0
    offset = 0
    for (r in 0 until cap.numBlocks) {
        val len = dataLength(r)
        System.arraycopy(blocks, offset, raw, p, len)
        p += len
        offset += len + cap.words
    }
    val text = scanner.payload.decode(raw, dataTotal, version)
    if (text == null) scanner.fail = Fail.DATA
    return text
}
