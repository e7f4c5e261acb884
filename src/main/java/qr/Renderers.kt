/*
 * Draws a Raster as a boolean grid, half-block text, ANSI-coloured text, SVG or an uncompressed
 * GIF, with base64 for a data URL. Every renderer walks the w by w output through map, treats a
 * negative entry on either axis as a light module, and reads m only at mapped indices.
 */
package qr

import kotlin.math.min

object Renderers {
    /**
     * Returns a fresh w by w grid in which rows or columns mapped to a negative index stay false.
     */
    fun raw(r: Raster): Array<BooleanArray> {
        val (m, w, map) = Triple(r.m, r.w, r.map)
        return Array(w) { i ->
            BooleanArray(w).also { o ->
                val a = map[i]
                if (a >= 0) for (j in 0 until w) { val b = map[j]; o[j] = b >= 0 && m[a][b] }
            }
        }
    }

    /**
     * Indexed by a two-bit code, 2 for a dark top cell and 1 for a dark bottom cell, so ink marks
     * light modules: two light cells give a full block, two dark cells a space.
     */
    private const val GLYPH = "\u2588\u2580\u2584 "

    fun ascii(r: Raster): String {
        val (m, w, map) = Triple(r.m, r.w, r.map)
        val out = StringBuilder((w + 1) / 2 * (w + 1))
        for (i in 0 until w step 2) {
            val a = map[i]
            // -2 flags the missing bottom row when w is odd, and that row is drawn dark, so its
            // lower halves stay blank.
            val b = if (i + 1 < w) map[i + 1] else -2
            for (j in 0 until w) {
                val c = map[j]
                val code = (if (b == -2) 1 else 0) or
                    if (c < 0) 0 else (if (a >= 0 && m[a][c]) 2 else 0) or
                    (if (b >= 0 && m[b][c]) 1 else 0)
                out.append(GLYPH[code])
            }
            out.append('\n')
        }
        return out.toString()
    }

    fun term(r: Raster): String {
        val (m, w, map) = Triple(r.m, r.w, r.map)
        // Each module is two spaces wide, black when dark and bright white when light, so cells
        // come out roughly square.
        val on = "\u001b[40m  \u001b[0m"
        val off = "\u001b[1;47m  \u001b[0m"
        val out = StringBuilder((off.length * w + 1) * w)
        for (i in 0 until w) {
            val a = map[i]
            for (j in 0 until w) {
                val b = map[j]
                out.append(if (b < 0 || a < 0 || !m[a][b]) off else on)
            }
            out.append('\n')
        }
        return out.toString()
    }

    private fun digits(v: Int) = v.toString().length
    private fun chars(v: Int) = if (v < 0) 1 + digits(-v) else digits(v)

    fun svg(r: Raster, optimize: Boolean): String {
        val (m, w, map) = Triple(r.m, r.w, r.map)
        val out = StringBuilder()
        out.append("<svg viewBox=\"0 0 ").append(w).append(' ').append(w).append("\" xmlns=\"http://www.w3.org/2000/svg\">")
        val path = StringBuilder()
        // After Z the current point returns to the subpath start, which lastX/lastY track. started
        // is false until the first M.
        var lastX = 0; var lastY = 0; var started = false
        for (y in 0 until w) {
            val a = map[y]
            if (a < 0) continue
            val ma = m[a]
            for (x in 0 until w) {
                val b = map[x]
                if (b < 0 || !ma[b]) continue
                if (!optimize) { out.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"1\" height=\"1\" />"); continue }
                val cx = x - lastX; val cy = y - lastY
                // Uses a relative move when it is no longer than the absolute one, sign included:
                // from (12, 3) to (14, 5), "m2 2" beats "M14 5".
                if (started && chars(cx) + chars(cy) <= digits(x) + digits(y)) path.append('m').append(cx).append(' ').append(cy)
                else path.append('M').append(x).append(' ').append(y)
                path.append("h1v1")
                // Returns to the square's left edge; "H" with one digit is shorter than "h-1"
                // while x < 10, and Z then puts the point back at (x, y).
                if (x < 10) path.append('H').append(x) else path.append("h-1")
                path.append('Z'); started = true; lastY = y; lastX = x
            }
        }
        if (optimize) out.append("<path d=\"").append(path).append("\"/>")
        out.append("</svg>")
        return out.toString()
    }

    /** Uncompressed GIF87a: each data sub-block starts with a clear code (0x80) followed by up to 126 one-byte pixel codes. */
    fun gif(r: Raster): ByteArray {
        val w = r.w
        val map = r.map
        // A full sub-block takes 128 bytes: a length, a clear code and 126 pixels. 410 covers the
        // header, palette, descriptor and the last block's length and clear bytes, and 4 covers
        // the closing bytes; w = 21 gives 441 pixels, 3 blocks, 63 left over and 861 bytes.
        val x = w * w; val bl = x / 126; val leftover = x % 126
        val sz = bl * 128 + 410 + leftover + 4
        val d = ByteArray(sz)
        var p = 0
        for (b in intArrayOf(71, 73, 70, 56, 55, 97)) d[p++] = b.toByte()
        fun u16(v: Int) { d[p++] = (v and 255).toByte(); d[p++] = (v ushr 8).toByte() }
        u16(w); u16(w); d[p++] = 0xF6.toByte(); p += 2
        d[p++] = 255.toByte(); d[p++] = 255.toByte(); d[p++] = 255.toByte(); p += 381
        d[p++] = 0x2C; p += 4; u16(w); u16(w)
        d[p++] = 0; d[p++] = 7
        var k = 0
        for (i in 0 until w) {
            val ma = if (map[i] >= 0) r.m[map[i]] else null
            for (j in 0 until w) {
                // Every 126 pixels a new sub-block opens with a clear code, sized to the pixels
                // still to come.
                if (k == 0) { k = min(126, x - (i * w + j)); d[p++] = (k + 1).toByte(); d[p++] = 0x80.toByte() }
                d[p++] = if (ma != null && map[j] >= 0 && ma[map[j]]) 1.toByte() else 0.toByte()
                k--
            }
        }
        // When no partial block remains, an empty one is written so the byte count still matches
        // sz.
        if (leftover == 0) { d[p++] = 1; d[p++] = 0x80.toByte() }
        // A one-byte block with the end code, then the block terminator and the GIF trailer.
        d[p++] = 0x01; d[p++] = 0x81.toByte(); d[p++] = 0x00; d[p++] = 0x3B
        check(p == sz)
        return d
    }

    private const val B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun dataUrl(gif: ByteArray) = "data:image/gif;base64," + base64(gif)

    fun base64(bytes: ByteArray): String {
        val out = StringBuilder((bytes.size + 2) / 3 * 4)
        var i = 0
        while (i + 3 <= bytes.size) {
            val w = ((bytes[i].toInt() and 255) shl 16) or ((bytes[i + 1].toInt() and 255) shl 8) or (bytes[i + 2].toInt() and 255); i += 3
            out.append(B64[w ushr 18]).append(B64[(w ushr 12) and 63]).append(B64[(w ushr 6) and 63]).append(B64[w and 63])
        }
        val r = bytes.size - i
        if (r > 0) {
            // One leftover byte yields two characters and "==", two yield three and "=".
            val w = ((bytes[i].toInt() and 255) shl 16) or (if (r == 2) (bytes[i + 1].toInt() and 255) shl 8 else 0)
            out.append(B64[w ushr 18]).append(B64[(w ushr 12) and 63])
            out.append(if (r == 2) B64[(w ushr 6) and 63] else '=').append('=')
        }
        return out.toString()
    }
}
