package qr

/** The QR standard's capacity tables and the BCH codes of the format and version information. */
object QRInfo {
    /** Total codewords of each version, indexed by version - 1. */
    val BYTES = intArrayOf(
        26, 44, 70, 100, 134, 172, 196, 242, 292, 346, 404, 466, 532, 581, 655, 733, 815, 901, 991, 1085,
        1156, 1258, 1364, 1474, 1588, 1706, 1828, 1921, 2051, 2185, 2323, 2465, 2611, 2761, 2876, 3034, 3196, 3362, 3532, 3706,
    )

    /** ECC codewords per block, indexed [ecc.ordinal][version - 1]. */
    val WORDS_PER_BLOCK = arrayOf(
        intArrayOf(7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30),
        intArrayOf(10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28),
        intArrayOf(13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30, 28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30),
        intArrayOf(17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28, 30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30),
    )

    /** Number of error correction blocks, indexed [ecc.ordinal][version - 1]. */
    val ECC_BLOCKS = arrayOf(
        intArrayOf(1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25),
        intArrayOf(1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49),
        intArrayOf(1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68),
        intArrayOf(1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81),
    )

    /** The two format bits of each level, in ordinal order: L 01, M 00, Q 11, H 10. */
    private val ECC_FORMAT = intArrayOf(1, 0, 3, 2)

    /** Bit k is set where mask k flips the module in column x, row y. */
    fun maskBits(x: Int, y: Int): Int {
        val p = x * y
        var bits = 0
        if ((x + y) % 2 == 0) bits = bits or 1
        if (y % 2 == 0) bits = bits or 2
        if (x % 3 == 0) bits = bits or 4
        if ((x + y) % 3 == 0) bits = bits or 8
        if ((y / 2 + x / 3) % 2 == 0) bits = bits or 16
        if (p % 2 + p % 3 == 0) bits = bits or 32
        if ((p % 2 + p % 3) % 2 == 0) bits = bits or 64
        if (((x + y) % 2 + p % 3) % 2 == 0) bits = bits or 128
        return bits
    }

    /** The 15 format bits: level and mask, 10 BCH bits (generator 0x537), masked with 0x5412. */
    fun formatBits(ecc: ErrorCorrection, mask: Int): Int {
        val data = (ECC_FORMAT[ecc.ordinal] shl 3) or mask
        var rem = data
        for (i in 0 until 10) rem = (rem shl 1) xor ((rem ushr 9) * 0x537)
        return ((data shl 10) or rem) xor 0x5412
    }

    /** The 18 version bits: the version and 12 BCH bits (generator 0x1F25). */
    fun versionBits(ver: Int): Int {
        var rem = ver
        for (i in 0 until 12) rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25)
        return (ver shl 12) or rem
    }
}
