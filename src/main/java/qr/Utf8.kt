/*
 * Counts and writes the UTF-8 bytes of a String by hand, and encode sizes its array with length,
 * so both must agree on every char. A valid surrogate pair counts as 4 bytes. A lone surrogate
 * counts as 3, matching the U+FFFD that encode writes for it.
 */
package qr

object Utf8 {

    fun length(s: String): Int {
        var n = 0
        var index = 0
        while (index < s.length) {
            val c = s[index]
            n += when {
                c.code < 0x80 -> 1
                c.code < 0x800 -> 2
                c.isHighSurrogate() && index + 1 < s.length && s[index + 1].isLowSurrogate() -> {
                    index++
                    4
                }
                else -> 3
            }
            index++
        }
        return n
    }

    fun encode(s: String): ByteArray {
        val arr = ByteArray(length(s))
        var i = 0
        var j = 0
        while (i < s.length) {
            var c = s[i].code
            if (c in 0xD800..0xDFFF) {
                // The pair D83D DE00 gives (0x3D shl 10) + 0x10000 + 0x200 = 0x1F600.
                c = if (c <= 0xDBFF && i + 1 < s.length && s[i + 1].code in 0xDC00..0xDFFF) {
                    i++
                    ((s[i - 1].code - 0xD800).shl(10) + 0x10000) + (s[i].code - 0xDC00)
                } else {
                    0xFFFD
                }
            }
            when {
                c < 0x80 -> arr[j++] = c.toByte()
                c < 0x800 -> {
                    // For example, 'é' (0xE9) becomes 0xC3 0xA9.
                    arr[j++] = ((c shr 6) or 0xC0).toByte()
                    arr[j++] = ((c and 0x3F) or 0x80).toByte()
                }
                c < 0x10000 -> {
                    arr[j++] = ((c shr 12) or 0xE0).toByte()
                    arr[j++] = (((c shr 6) and 0x3F) or 0x80).toByte()
                    arr[j++] = ((c and 0x3F) or 0x80).toByte()
                }
                else -> {
                    // Four bytes are written only for code points from 0x10000, which are reached
                    // only through a surrogate pair.
                    arr[j++] = ((c shr 18) or 0xF0).toByte()
                    arr[j++] = (((c shr 12) and 0x3F) or 0x80).toByte()
                    arr[j++] = (((c shr 6) and 0x3F) or 0x80).toByte()
                    arr[j++] = ((c and 0x3F) or 0x80).toByte()
                }
            }
            i++
        }
        return arr
    }
}
