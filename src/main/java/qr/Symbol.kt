/*
 * Builds QR symbol grids, where true means dark. template caches one set of fixed function
 * patterns per version, plus the zigzag order of the cells those patterns leave free. draw copies
 * that template and lays data bits along the zigzag order. It then applies the given mask, or the
 * mask with the lowest Penalty.score, and writes format and version bits through drawInfo.
 * withBorder adds a light margin to a finished grid.
 */
package qr

import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object Symbol {

    /**
     * zigzag holds flat indices y * size + x of the free cells, in the order data bits fill them.
     */
    class Template(val tpl: Array<BooleanArray>, val zigzag: IntArray)

    /**
     * The slot is ver - 1, so only versions 1 to 40 have a slot.
     */
    private val cache = AtomicReferenceArray<Template?>(40)

    fun size(ver: Int): Int = 17 + ver * 4

    /**
     * Racing callers may each build a template, but compareAndSet stores only the first, and all
     * callers return that stored one.
     */
    fun template(ver: Int): Template {
        val idx = ver - 1
        cache.get(idx)?.let { return it }
        cache.compareAndSet(idx, null, buildTemplate(ver))
        return cache.get(idx)!!
    }

    private fun buildTemplate(ver: Int): Template {
        val size = size(ver)
        val tpl = Array(size) { BooleanArray(size) }
        val set = Array(size) { BooleanArray(size) }
        val setModule = { x: Int, y: Int, z: Boolean ->
            tpl[y][x] = z
            set[y][x] = true
        }
        for ((px, py) in arrayOf(
            Pair(0, 0), Pair(size - 7, 0), Pair(0, size - 7)
        )) {
            // The range -1..7 also covers the light separator ring around each 7x7 finder; cells
            // past the grid edge are skipped.
            for (y in -1..7) {
                for (x in -1..7) {
                    val x0 = px + x
                    val y0 = py + y
                    if (x0 < 0 || y0 < 0 || x0 >= size || y0 >= size) continue
                    setModule(x0, y0,
                        x in 0..6 && y in 0..6 && ((x == 0 || x == 6 || y == 0 || y == 6) || (2 <= x && x < 5 && 2 <= y && y < 5)))
                }
            }
        }
        val positions = alignmentPatterns(ver)
        for (y1 in positions) for (x1 in positions) {
            // A centre whose cell is already set lies in a finder region; for version 2 only (18,
            // 18) of the four centres is drawn.
            if (set[y1][x1]) continue
            for (y in -2..2) for (x in -2..2) setModule(x1 + x, y1 + y, max(abs(x), abs(y)) != 1)
        }
        for (i in 0 until size) {
            if (!set[6][i]) setModule(i, 6, i % 2 == 0)
            if (!set[i][6]) setModule(6, i, i % 2 == 0)
        }
        // Reserves the format cells as light placeholders for drawInfo, skipping the timing row
        // and column 6 near the top-left.
        for (i in 0..8) {
            if (i != 6) {
                setModule(8, i, false); setModule(i, 8, false)
            }
            if (i < 8) {
                setModule(size - 1 - i, 8, false); setModule(8, size - 1 - i, false)
            }
        }
        if (ver >= 7) for (i in 0 until 18) {
            val x = size - 11 + i % 3
            val y = i / 3
            setModule(x, y, false); setModule(y, x, false)
        }
        // Walk two-module columns from the right, alternating up and down, skipping the timing column
        val order = IntArray(size * size)
        var count = 0
        var x = size - 1
        var y = x
        var d = -1
        // For version 1 the walk starts at (20, 20) going up; column 6 is stepped over, so the
        // last pairs are (5, 4), (3, 2) and (1, 0).
        while (x > 0) {
            if (x == 6) x--
            while (true) {
                for (dx in 0..1) {
                    if (!set[y][x - dx]) order[count++] = (y * size) + (x - dx)
                }
                val ny = y + d
                if (ny < 0 || ny >= size) break
                y = ny
            }
            x -= 2
            d = -d
        }
        return Template(tpl, order.copyOf(count))
    }

    fun alignmentPatterns(ver: Int): IntArray {
        if (ver == 1) return intArrayOf()
        // For version 2, last is 18, span is 12 and count is 1, giving centres [6, 18]. Version 7
        // gives [6, 22, 38].
        val ver1 = (ver - 1) * 4
        val last = ver1 + 14
        val span = ver1 + 8
        val count = (ver1 + 35) / 28
        val step = span / count
        // An odd step rounds up to even; an even step gains 2 when the remainder is at least half
        // of count.
        val evenStep = if (step % 2 == 0) {
            val rest = span % count
            if (rest * 2 >= count) step + 2 else step
        } else {
            step + 1
        }
        return IntArray(count + 1) {
            when (it) {
                0 -> 6
                count -> last
                else -> last - (count - it) * evenStep
            }
        }
    }

    fun draw(ver: Int, ecc: ErrorCorrection, data: IntArray, mask: Int?, test: Boolean = false): Array<BooleanArray> {
        val template = template(ver)
        val tpl = template.tpl
        val size = tpl.size
        val zig = template.zigzag
        val matrix = Array(size) { tpl[it].copyOf() }
        // Bits past the zigzag length are dropped, and free cells that get no data stay light
        // before masking.
        for (i in 0 until min(data.size * 8, zig.size)) {
            // Bits are read high first within each byte, so i = 9 reads data[1] bit 6.
            if ((data[i ushr 3] ushr (7 - (i and 7))) and 1 == 1) {
                val p = zig[i]
                matrix[p / size][p % size] = true
            }
        }
        // Each trial masks a copy and is scored before format bits exist; ties keep the lowest
        // mask number.
        val chosen = mask ?: Array(8) {
            val masked = Array(size) { y -> matrix[y].copyOf() }
            applyMask(zig, size, masked, it)
            Pair(it, Penalty.score(masked))
        }.minByOrNull { it.second }!!.first
        applyMask(zig, size, matrix, chosen)
        if (!test) drawInfo(matrix, ver, ecc, chosen)
        return matrix
    }

    private fun applyMask(zig: IntArray, size: Int, matrix: Array<BooleanArray>, mask: Int) {
        for (i in zig) {
            val x = i % size
            val y = i / size
            if ((QRInfo.maskBits(x, y) ushr mask) and 1 == 1) matrix[y][x] = !matrix[y][x]
        }
    }

    fun drawInfo(m: Array<BooleanArray>, ver: Int, ecc: ErrorCorrection, mask: Int) {
        val size = m.size
        val setInfo = { x: Int, y: Int, z: Boolean -> m[y][x] = z }
        val fmt = QRInfo.formatBits(ecc, mask)
        // Format bit i is read least significant first and written twice: once around the top-left
        // finder, and once split between row 8 at the right edge (bits 0-7) and column 8 at the
        // bottom (bits 8-14).
        for (i in 0..14) {
            val z = fmt shr i and 1 == 1
            if (i < 6) setInfo(8, i, z)
            else if (i < 8) setInfo(8, i + 1, z)
            else if (i == 8) setInfo(7, 8, z)
            else setInfo(14 - i, 8, z)
            if (i < 8) setInfo(size - 1 - i, 8, z)
            else setInfo(8, size - 15 + i, z)
        }
        setInfo(8, size - 8, true)
        if (ver >= 7) {
            val info = QRInfo.versionBits(ver)
            // Bit i lands at column size - 11 + i % 3, row i / 3, and also at the transposed cell.
            for (i in 0 until 18) {
                val z = (info shr i) and 1 == 1
                val x = size - 11 + i % 3
                val y = i / 3
                setInfo(x, y, z)
                setInfo(y, x, z)
            }
        }
    }

    /**
     * A border of 4 turns a 21-module grid into 29; cells outside the original grid read light.
     */
    fun withBorder(m: Array<BooleanArray>, border: Int): Array<BooleanArray> {
        val size = m.size + border * 2
        return Array(size) { row ->
            BooleanArray(size) { col ->
                val x = col - border
                val y = row - border
                x in m.indices && y in m.indices && m[y][x]
            }
        }
    }
}
