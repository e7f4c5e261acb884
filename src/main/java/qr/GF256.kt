package qr

/** Arithmetic in GF(256) with the QR polynomial x^8 + x^4 + x^3 + x^2 + 1. */
object GF256 {
    /** Powers of α; the table repeats past index 254 so sums of two logarithms index it directly. */
    val EXP = IntArray(512)

    /** Logarithms; LOG[0] is unused. */
    val LOG = IntArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x
            LOG[x] = i
            x = x shl 1
            if (x >= 256) x = x xor 0x11D
        }
        for (i in 255 until EXP.size) EXP[i] = EXP[i - 255]
    }

    fun mul(a: Int, b: Int): Int = if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    fun inv(a: Int): Int = EXP[255 - LOG[a]]
}
