/*
 * Decodes a segmented bit stream into text. It reads 4-bit mode indicators and count fields most
 * significant bit first, appends numeric, alphanumeric and byte segments to one StringBuilder, and
 * tracks the current ECI charset ID. The version picks count-field widths. Byte segments go
 * through the injected textDecoder if one is given, otherwise through a JVM Charset looked up from
 * CharsetNames and cached in maps shared by all instances. Any malformed or truncated segment
 * makes decode return null.
 */
package qr

import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap

class Payload(private val textDecoder: ((ByteArray, Int) -> String)? = null) {
    private val res = StringBuilder()
    private var data = IntArray(0)
    private var bytes = ByteArray(0)
    private var dataLen = 0
    private var iter = 0

    /**
     * Takes the 24-bit window starting at byte iter / 8 and shifts out n bits, e.g. iter 5, n 4
     * shifts right by 15. n up to 16 fits because the in-byte offset is at most 7. Returns -1
     * without advancing past dataLen bytes; ints past the array read as 0.
     */
    private fun read(n: Int): Int {
        val i = iter
        val e = i + n
        if (e > dataLen * 8) return -1
        val j = i shr 3
        val v = (byteAt(j) shl 16) or (byteAt(j + 1) shl 8) or byteAt(j + 2)
        iter = e
        return (v shr (24 - (i and 7) - n)) and ((1 shl n) - 1)
    }

    private fun byteAt(index: Int): Int = if (index < data.size) data[index] else 0

    /**
     * Resets the cursor and zeroes the byte scratch buffer; decode clears res itself.
     */
    fun clean() {
        iter = 0
        bytes.fill(0)
    }

    /**
     * dataLen counts bytes. The array reference is stored and read during decoding.
     */
    fun decode(data: IntArray, dataLen: Int, version: Int): String? {
        this.data = data
        this.dataLen = dataLen
        iter = 0
        // Count-field width index for versions below 10, 10 to 26, and 27 up.
        val band = if (version < 10) 0 else if (version < 27) 1 else 2
        res.setLength(0)
        // Default ID 26, which CharsetNames maps to UTF-8.
        var charsetId = 26
        while (true) {
            // Fewer than four bits left ends the stream like a terminator.
            if (iter + 4 > dataLen * 8) break
            val mode = read(4)
            when (mode) {
                Mode.TERMINATOR -> return res.toString()
                Mode.ECI -> {
                    // The lead byte selects the length: 0xxxxxxx is a 7-bit ID; 10xxxxxx adds 8
                    // bits, so lead 0x81 then 0x02 gives (1 shl 8) or 2 = 258; anything else keeps
                    // five bits and adds 16.
                    val lead = read(8)
                    if (lead < 0) return null
                    if (lead and 0x80 == 0) {
                        charsetId = lead
                        continue
                    }
                    val bits = if (lead and 0xC0 == 0x80) 8 else 16
                    val more = read(bits)
                    if (more < 0) return null
                    charsetId = ((lead and (if (bits == 8) 0x3F else 0x1F)) shl bits) or more
                }
                Mode.NUMERIC -> {
                    var count = read(LEN_NUMERIC[band])
                    if (count < 0) return null
                    // Three digits per 10 bits, then two digits in 7 bits or one in 4, e.g. 12345
                    // becomes 123 then 45; out-of-range values reject.
                    while (count >= 3) {
                        val v = read(10)
                        if (v < 0 || v >= 1000) return null
                        appendDigits(v, 3)
                        count -= 3
                    }
                    if (count != 0) {
                        val v = read(if (count == 2) 7 else 4)
                        if (v < 0 || v >= (if (count == 2) 100 else 10)) return null
                        appendDigits(v, count)
                    }
                }
                Mode.ALPHA -> {
                    var count = read(LEN_ALPHA[band])
                    if (count < 0) return null
                    // Pairs are packed as 45 * first + second in 11 bits, max 2024, e.g. AC = 10 *
                    // 45 + 12 = 462.
                    while (count >= 2) {
                        val v = read(11)
                        if (v < 0 || v >= 2025) return null
                        res.append(ALNUM[v / 45])
                        res.append(ALNUM[v % 45])
                        count -= 2
                    }
                    if (count != 0) {
                        val v = read(6)
                        if (v < 0 || v >= 45) return null
                        res.append(ALNUM[v])
                    }
                }
                Mode.BYTE -> {
                    val count = read(LEN_BYTE[band])
                    // Rejects a count longer than the remaining bits before allocating.
                    if (count < 0 || iter + count * 8 > dataLen * 8) return null
                    val decoder = textDecoder
                    if (decoder != null) {
                        val raw = ByteArray(count)
                        for (i in 0 until count) raw[i] = read(8).toByte()
                        res.append(decoder(raw, charsetId))
                        continue
                    }
                    val charset = charset(charsetId) ?: return null
                    // count bytes fit in dataLen, so a dataLen-sized scratch suffices.
                    if (bytes.size < dataLen) bytes = ByteArray(dataLen)
                    for (i in 0 until count) bytes[i] = read(8).toByte()
                    var text = String(bytes, 0, count, charset)
                    // Drops a leading byte-order mark for IDs 25 and 26.
                    if ((charsetId == 25 || charsetId == 26) && text.isNotEmpty() && text[0] == '\uFEFF') {
                        text = text.substring(1)
                    }
                    res.append(text)
                }
                else -> return null
            }
        }
        return res.toString()
    }

    /**
     * Pads with leading zeros to count digits, e.g. value 7 with count 3 gives 007.
     */
    private fun appendDigits(value: Int, count: Int) {
        if (count >= 3) res.append(('0' + value / 100))
        if (count >= 2) res.append(('0' + (value / 10) % 10))
        res.append(('0' + value % 10))
    }

    /**
     * Checks cached hits, then recorded misses, so each ID is resolved at most once across all
     * instances. An unsupported name is recorded as a miss; an ID absent from CharsetNames returns
     * null unrecorded. Either null makes decode return null.
     */
    private fun charset(id: Int): Charset? {
        CharsetMap[id]?.let { return it }
        if (id in CharsetMiss) return null
        val name = CharsetNames[id] ?: return null
        var found: Charset? = null
        try {
            if (Charset.isSupported(name)) found = Charset.forName(name)
        } catch (_: IllegalArgumentException) {
        }
        if (found == null) CharsetMiss.add(id) else CharsetMap[id] = found
        return found
    }

    /**
     * Any other indicator value makes decode return null.
     */
    private object Mode {
        const val TERMINATOR = 0
        const val NUMERIC = 1
        const val ALPHA = 2
        const val BYTE = 4
        const val ECI = 7
    }

    companion object {
        /**
         * Count-field widths indexed by band.
         */
        private val LEN_NUMERIC = intArrayOf(10, 12, 14)
        private val LEN_ALPHA = intArrayOf(9, 11, 13)
        private val LEN_BYTE = intArrayOf(8, 16, 16)
        /**
         * Index is the alphanumeric code value.
         */
        private const val ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ \$%*+-./:"
        private val CharsetNames: Map<Int, String> = mapOf(
            1 to "windows-1252", 2 to "IBM437", 3 to "windows-1252",
            4 to "ISO-8859-2", 5 to "ISO-8859-3", 6 to "ISO-8859-4",
            7 to "ISO-8859-5", 8 to "ISO-8859-6", 9 to "ISO-8859-7",
            10 to "ISO-8859-8", 11 to "windows-1254", 13 to "x-windows-874",
            15 to "ISO-8859-13", 16 to "ISO-8859-14", 17 to "ISO-8859-15",
            18 to "ISO-8859-16", 20 to "windows-31j", 21 to "windows-1250",
            22 to "windows-1251", 23 to "windows-1252", 24 to "windows-1256",
            25 to "UTF-16BE", 26 to "UTF-8", 28 to "Big5-HKSCS",
            29 to "GB18030", 30 to "x-windows-949",
        )
        /**
         * Concurrent collections, since the companion's caches are shared by every instance.
         */
        private val CharsetMap = ConcurrentHashMap<Int, Charset>()
        private val CharsetMiss = ConcurrentHashMap.newKeySet<Int>()
    }
}
