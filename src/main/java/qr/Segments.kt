/*
 * Turns text into the final codeword sequence for a QR version and error-correction level.
 * detectType picks the narrowest encoding, and capacity derives the block layout from the QRInfo
 * tables. encodeData packs the mode, length and payload bits, pads them to capacity, splits them
 * into blocks, adds RS error-correction words to each block and interleaves the result.
 * byteCapacity gives the largest UTF-8 payload that fits.
 */
package qr

/**
 * Segment encoding (numeric/alphanumeric/byte UTF-8), padding,
 * and block splitting with interleaving of data and ECC words.
 */
object Segments {
    val MODE_BITS = intArrayOf(1, 2, 4)
    /**
     * Rows are indexed by encoding ordinal and columns by the version band from lengthBits.
     */
    val LENGTH_BITS = arrayOf(intArrayOf(10, 12, 14), intArrayOf(9, 11, 13), intArrayOf(8, 16, 16))
    /**
     * Maps an ASCII code to its alphanumeric value 0..44, or -1 if the character has none; digits
     * map to 0..9.
     */
    val ALNUM_VAL = IntArray(128) { -1 }.also { t -> "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".forEachIndexed { i, c -> t[c.code] = i } }

    /**
     * The band is (ver + 7) / 17: versions 1-9 give 0, 10-26 give 1 and 27 and above give 2, e.g.
     * ver 10 gives 17 / 17 = 1.
     */
    fun lengthBits(ver: Int, encoding: Encoding) = LENGTH_BITS[encoding.ordinal][(ver + 7) / 17]

    /**
     * A character outside the table forces BYTE, and a non-digit table character rules out
     * NUMERIC; empty text yields NUMERIC.
     */
    fun detectType(text: String): Encoding {
        var numeric = true
        for (c in text) {
            val v = if (c.code < 128) ALNUM_VAL[c.code] else -1
            if (v < 0) return Encoding.BYTE
            if (v > 9) numeric = false
        }
        return if (numeric) Encoding.NUMERIC else Encoding.ALPHANUMERIC
    }

    data class Capacity(val words: Int, val numBlocks: Int, val shortBlocks: Int, val blockLen: Int, val capacity: Int, val total: Int)

    /**
     * With 100 codewords, 3 blocks and 10 ECC words per block: blockLen = 33 - 10 = 23,
     * shortBlocks = 3 - 1 = 2, so the last block holds 24, capacity = 8 * 70 = 560 bits, and total
     * works back to 100.
     */
    fun capacity(ver: Int, ecc: ErrorCorrection): Capacity {
        val total = QRInfo.BYTES[ver - 1]
        val words = QRInfo.WORDS_PER_BLOCK[ecc.ordinal][ver - 1]
        val nb = QRInfo.ECC_BLOCKS[ecc.ordinal][ver - 1]
        val blockLen = total / nb - words
        return Capacity(
            words, nb, nb - (total % nb), blockLen,
            8 * (total - words * nb),
            (words + blockLen) * nb + nb - (nb - (total % nb))
        )
    }

    fun byteCapacity(ver: Int, ecc: ErrorCorrection): Int {
        val lb = lengthBits(ver, Encoding.BYTE)
        // The result is limited by the length field's maximum and by the data bits left after the
        // 4-bit mode and the length field.
        return minOf((1 shl lb) - 1, (capacity(ver, ecc).capacity - 4 - lb) / 8)
    }

    fun encodeData(ver: Int, ecc: ErrorCorrection, text: String, encoding: Encoding, utf8: ByteArray?): IntArray {
        val cap = capacity(ver, ecc)
        val lb = lengthBits(ver, encoding)
        val length = if (encoding == Encoding.BYTE) utf8!!.size else text.length
        require(length < (1 shl lb)) { "Capacity overflow" }
        val data = IntArray(cap.capacity ushr 3)
        var acc = 0; var bits = 0; var p = 0

        // Appends n bits MSB-first; bytes past the end of data are counted in p but dropped, so
        // the check after encoding still sees the overflow.
        fun push(v: Int, n: Int) {
            acc = (acc shl n) or v; bits += n
            while (bits >= 8) {
                bits -= 8
                if (p < data.size) data[p] = (acc ushr bits) and 0xFF
                p++
            }
        }

        push(MODE_BITS[encoding.ordinal], 4)
        push(length, lb)
        when (encoding) {
            Encoding.NUMERIC -> {
                var i = 0
                while (i < length) {
                    val n = minOf(3, length - i)
                    // "12345" becomes 123 in 10 bits, then 45 in 7 bits.
                    push(text.substring(i, i + n).toInt(), intArrayOf(0, 4, 7, 10)[n])
                    i += 3
                }
            }
            Encoding.ALPHANUMERIC -> {
                var i = 0
                // A pair packs as first*45+second in 11 bits, e.g. "AB" gives 10*45+11 = 461; an
                // odd last character takes 6 bits.
                while (i + 1 < length) { push(ALNUM_VAL[text[i].code] * 45 + ALNUM_VAL[text[i + 1].code], 11); i += 2 }
                if (length and 1 != 0) push(ALNUM_VAL[text[length - 1].code], 6)
            }
            Encoding.BYTE -> for (b in utf8!!) push(b.toInt() and 0xFF, 8)
        }
        val used = p * 8 + bits
        require(used <= cap.capacity) { "Capacity overflow" }
        // Flushes the leftover partial byte, left-aligned with zero fill.
        if (bits != 0 && p < data.size) data[p] = (acc shl (8 - bits)) and 0xFF
        // Terminator of up to 4 bits, then round up to a whole byte
        val end = used + minOf(4, cap.capacity - used)
        // With used = 150 and capacity 160, end = 154 rounds up to 160, so padding starts at byte
        // 20.
        p = (end + (if (end and 7 != 0) 8 - (end and 7) else 0)) ushr 3
        var parity = false
        while (p < data.size) {
            data[p] = if (parity) 0x11 else 0xEC; parity = !parity; p++
        }

        val dataBlocks = ArrayList<IntArray>(cap.numBlocks)
        val eccBlocks = ArrayList<IntArray>(cap.numBlocks)
        var offset = 0
        for (r in 0 until cap.numBlocks) {
            // The first shortBlocks blocks hold blockLen data words, and each later block holds
            // one more.
            val len = cap.blockLen + if (r < cap.shortBlocks) 0 else 1
            val d = data.copyOfRange(offset, offset + len)
            dataBlocks += d; eccBlocks += RS.encode(d, cap.words); offset += len
        }
        val result = IntArray(data.size + cap.words * cap.numBlocks)
        var o = 0
        // Interleaves column by column; only long blocks have the extra last column, hence the
        // size check.
        for (i in 0..cap.blockLen) for (d in dataBlocks) if (i < d.size) result[o++] = d[i]
        for (i in 0 until cap.words) for (e in eccBlocks) result[o++] = e[i]
        return result
    }
}
