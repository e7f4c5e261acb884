/*
 * Locates QR finder patterns in a one-bit-per-pixel layer and refines their centres. find scans
 * every second row, decoding colour runs word by word, and hands each five-run window with a
 * dominant centre to candidate. candidate confirms the window with vertical and horizontal cross
 * scans. It then either merges the result into a nearby stored pattern of the same polarity or
 * appends it to layer.patterns (x, y, module size, hit count) and layer.state (polarity bit). The
 * remaining methods refine Pattern centres by cross scans or a luma contrast search, and estimate
 * module pitch along a column or an edge.
 */
package qr

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/** Finder pattern detection. */
object Finder {

    /**
     * Centre coordinates and module size ms in pixels; the refine and fit methods overwrite x and
     * y in place.
     */
    class Pattern(var x: Double = 0.0, var y: Double = 0.0, var ms: Double = 0.0)

    /**
     * Three patterns sharing one polarity flag, which refineTriple passes to every refinement.
     */
    class Triple(
        val tl: Pattern = Pattern(), val tr: Pattern = Pattern(), val bl: Pattern = Pattern(),
        var inverted: Boolean = false, var tlIndex: Int = 0, var trIndex: Int = 0, var blIndex: Int = 0,
    )

    /** Length of the run of [color] pixels starting at ([x0], [y0]) and going in direction ([dx], [dy]). */
    fun run(layer: Layer, x0: Int, y0: Int, dx: Int, dy: Int, color: Int, cap: Double): Int {
        var run = 0
        var xx = x0; var yy = y0
        /**
         * Vertical runs test one bit per row: bit (x and 31) of word x ushr 5, in rows of
         * layer.words Ints, a set bit meaning colour 1.
         */
        if (dy != 0) {
            if (x0 < 0 || x0 >= layer.width) return 0
            val bitmap = layer.bitmap; val words = layer.words; val height = layer.height
            val bit = 1 shl (xx and 31)
            val want = if (color != 0) bit else 0
            val wordIncr = dy * words
            var i = yy * words + (xx ushr 5)
            while (yy in 0 until height && (bitmap[i] and bit) == want) {
                // Stops once run exceeds cap, so the largest result is floor(cap)+1, the same
                // limit the horizontal path clamps to; with cap 6 at most 7 is returned.
                if (run <= cap) run++ else return run
                yy += dy; i += wordIncr
            }
        } else {
            if (y0 < 0 || y0 >= layer.height) return 0
            val base = y0 * layer.words
            // Horizontal runs go a word at a time: for colour 1 the word is inverted so
            // mismatching pixels become set bits, then shifted so the start pixel sits at bit 0
            // going right or bit 31 going left.
            while (xx in 0 until layer.width) {
                if (run > cap) break
                val rem = xx and 31
                val i = base + (xx ushr 5)
                var word = if (color != 0) (layer.bitmap[i] xor -1) else layer.bitmap[i]
                word = if (dx > 0) (word shr rem) else (word shl (31 - rem))
                // Pixels this word still covers in the walking direction, bounded by the row end
                // going right.
                val rl = if (dx > 0) min(32 - rem, layer.width - xx) else rem + 1
                // Matching pixels before the first set bit: trailing zeros going right, leading
                // zeros going left, or 32 for a word with none.
                val r = if (word == 0) 32 else if (dx > 0) 31 - Integer.numberOfLeadingZeros(word and -word) else Integer.numberOfLeadingZeros(word)
                val adv = min(r, rl)
                run += adv
                xx += adv * dx
                // A mismatch inside this word ends the run; otherwise the walk continues into the
                // next word.
                if (r < rl) break
            }
            // Trims the word-sized overshoot to floor(cap)+1, so callers can test run >= limit the
            // same way on both paths.
            run = minOf(run.toDouble(), floor(cap) + 1).toInt()
        }
        return run
    }

    /** Checks the 1:1:3:1:1 ratio along a line through ([cx], [cy]). */
    fun cross(layer: Layer, cx: Int, cy: Int, dx: Int, dy: Int, maxMs: Double, inverted: Boolean, measure: Boolean = false): Double {
        // colour of the centre run
        val rv = if (inverted) 0 else 1
        // before counts the centre colour backwards including the centre pixel, cross counts it
        // forwards from the next pixel, so total is the whole centre run.
        val before = run(layer, cx, cy, -dx, -dy, rv, Double.POSITIVE_INFINITY)
        var cross = run(layer, cx + dx, cy + dy, dx, dy, rv, Double.POSITIVE_INFINITY)
        val total = before + cross
        if (total < 2) return -1.0

        // Each ring run is capped by maxMs and must be shorter than the centre run, otherwise the
        // line is rejected with -1.
        val after = run(layer, cx - dx * before, cy - dy * before, -dx, -dy, if (inverted) 1 else 0, maxMs)
        if (after >= total) return -1.0
        val beforeTotal = before + after
        val afterBefore = run(layer, cx - dx * beforeTotal, cy - dy * beforeTotal, -dx, -dy, rv, maxMs)
        if (afterBefore >= total) return -1.0
        // One less than the coordinate of the outermost pixel of the backward outer run.
        var r = (if (dx != 0) cx else cy) - (beforeTotal + afterBefore)
        // Now the offset of the first pixel past the centre run.
        cross++
        val third = run(layer, cx + dx * cross, cy + dy * cross, dx, dy, if (inverted) 1 else 0, maxMs)
        if (third >= total) return -1.0
        val afterCross = cross + third
        val last = run(layer, cx + dx * afterCross, cy + dy * afterCross, dx, dy, rv, maxMs)
        if (ratio(afterBefore, after, total, third, last) == 0.0) return -1.0
        // With measure set, returns the module size: the five runs' sum over seven.
        if (measure) return (afterBefore + after + total + third + last) / 7.0
        r += 1
        // Runs 1,1,3,1,1 with the centre run at 9..11 and cx 10: before 2, cross 1, total 3, r =
        // 10-4+1 = 7, giving 7+1+1+1.5 = 10.5, the midpoint of pixels 9 to 11.
        return r + afterBefore + after + total / 2.0
    }

    /**
     * Cross scan down the column through the rounded centre with ring runs capped at three module
     * sizes; returns the refined y, the module size with measure, or -1.
     */
    fun vertical(layer: Layer, pattern: Pattern, inverted: Boolean, measure: Boolean = false): Double =
        cross(layer, Math.round(pattern.x).toInt(), Math.round(pattern.y).toInt(), 0, 1, 3 * pattern.ms, inverted, measure)

    /**
     * Refines y by a vertical scan, then x by a horizontal scan at the new row, and returns the
     * Manhattan distance moved; on failure returns -1 with pattern unchanged.
     */
    fun refinePattern(layer: Layer, pattern: Pattern, inverted: Boolean): Double {
        val r1 = vertical(layer, pattern, inverted)
        if (r1 < 0) return -1.0
        val r2 = cross(layer, Math.round(pattern.x).toInt(), Math.round(r1).toInt(), 1, 0, 3 * pattern.ms, inverted)
        if (r2 < 0) return -1.0
        val d = abs(r2 - pattern.x) + abs(r1 - pattern.y)
        pattern.x = r2; pattern.y = r1
        return d
    }

    /**
     * True only when all three refine and at least one moved; a failure on a later pattern leaves
     * the earlier ones already updated.
     */
    fun refineTriple(layer: Layer, triple: Triple): Boolean {
        val a = refinePattern(layer, triple.tl, triple.inverted); if (a < 0) return false
        val b = refinePattern(layer, triple.tr, triple.inverted); if (b < 0) return false
        val c = refinePattern(layer, triple.bl, triple.inverted); if (c < 0) return false
        val sum = a + b + c
        return sum > 0
    }

    /**
     * x is fitted first, so the y fit samples around the new x.
     */
    fun fitPattern(layer: Layer, pattern: Pattern, inverted: Boolean) {
        pattern.x = fit(layer, pattern, inverted, 0)
        pattern.y = fit(layer, pattern, inverted, 1)
    }

    /**
     * Returns the integer coordinate along axis (0 for x, 1 for y), within ceil(ms) of the rounded
     * centre, whose window gives the strongest band contrast, or the original coordinate if no
     * window yields a number.
     */
    private fun fit(layer: Layer, pattern: Pattern, inverted: Boolean, axis: Int): Double {
        val data = layer.luma
        var best = if (axis != 0) pattern.y else pattern.x
        var bestContrast = Double.NEGATIVE_INFINITY
        val d = if (axis != 0) pattern.y else pattern.x
        val f = if (axis != 0) pattern.x else pattern.y
        val range = ceil(pattern.ms)
        var r = Homography.jsRound(d) - range
        val max = Homography.jsRound(d) + range
        while (r <= max) {
            // Six scales, 0.5 to 1.5 times ms in steps of 0.2.
            var s = 5
            while (s <= 15) {
                val scale = pattern.ms * s / 10
                val steps = Homography.jsRound(scale / 2)
                // The window spans 3.5 modules either way along the axis and half a module across;
                // for ms 4 and s 5, scale is 2, steps 1 and reach 7.
                val reach = ceil(3.5 * scale)
                var bandSum = 0.0; var bandCount = 0.0; var restSum = 0.0; var restCount = 0.0
                var along = -reach
                while (along <= reach) {
                    var across = -steps
                    while (across <= steps) {
                        val modules = Math.abs(along / scale)
                        // Pixels 1.5 to 2.5 modules from the candidate centre form the band; all
                        // others are the rest.
                        val outside = modules < 1.5 || modules >= 2.5
                        val sx = Homography.jsRound(if (axis != 0) f + across else r + along)
                        val sy = Homography.jsRound(if (axis != 0) r + along else f + across)
                        if (sx >= 0 && sy >= 0 && sx < layer.width && sy < layer.height) {
                            // Luma bytes are read unsigned, row-major with stride width.
                            val px = data[sy.toInt() * layer.width + sx.toInt()].toInt() and 0xFF
                            if (outside) { restSum += px; restCount += 1 } else { bandSum += px; bandCount += 1 }
                        }
                        across++
                    }
                    along++
                }
                // Band mean minus the rest. An empty set gives NaN, which never beats bestContrast,
                // so that candidate is skipped.
                var contrast = bandSum / bandCount - restSum / restCount
                // Non-inverted patterns score highest when the band is brighter than the rest,
                // inverted ones when it is darker.
                if (inverted) contrast = -contrast
                // Strict comparison keeps the earliest r on ties.
                if (contrast > bestContrast) { bestContrast = contrast; best = r }
                s += 2
            }
            r++
        }
        return best
    }

    /**
     * Module size from a vertical scan, or 0 when the scan fails.
     */
    fun crossPitch(layer: Layer, pattern: Pattern, inverted: Boolean): Double {
        val q = vertical(layer, pattern, inverted, true)
        return if (q < 0) 0.0 else q
    }

    /**
     * Geometric mean of the stored module size and the vertical one, using normal polarity; ms 4
     * and a vertical 9 give 6, a failed scan gives 0.
     */
    fun finderPitch(layer: Layer, pattern: Pattern): Double {
        val q = crossPitch(layer, pattern, false)
        if (!truthy(q)) return 0.0
        val w = pattern.ms * q
        return Math.sqrt(w)
    }

    /**
     * Averages the two patterns' module pitch along the line between them, or returns 0 when they
     * coincide or either pitch is 0.
     */
    fun edgePitch(layer: Layer, first: Pattern, second: Pattern, inverted: Boolean): Double {
        val dx = second.x - first.x
        val dy = second.y - first.y
        val dist = Homography.distance(first.x, first.y, second.x, second.y)
        if (!truthy(dist)) return 0.0

        // module pitch of one pattern along the edge direction
        fun pitch(p: Pattern): Double {
            val d = crossPitch(layer, p, inverted)
            if (!truthy(d)) return 0.0
            // Weights ms by the edge's x component and the vertical module size by its y
            // component, so a horizontal edge yields ms and a vertical one the vertical size.
            return Math.sqrt((dx / dist * p.ms).let { it * it } + (dy / dist * d).let { it * it })
        }

        val left = pitch(first)
        val right = pitch(second)

        if (truthy(left) && truthy(right)) return (left + right) / 2
        return 0.0
    }

    /**
     * Zero and NaN count as missing.
     */
    private fun truthy(x: Double): Boolean = x != 0.0 && !x.isNaN()

    /**
     * Patterns are stored four doubles apiece: x, y, module size and merge count; the count is not
     * copied.
     */
    fun copyPattern(layer: Layer, index: Int, into: Pattern) {
        val base = index * 4
        into.x = layer.patterns[base]; into.y = layer.patterns[base + 1]; into.ms = layer.patterns[base + 2]
    }

    fun find(layer: Layer) = find(layer, 0, layer.height)

    /** Scans every second row in [from, to) for finder candidates. */
    fun find(layer: Layer, from: Int, to: Int) {
        val width = layer.width
        val words = layer.words
        val bitmap = layer.bitmap
        var y = from
        while (y < to) {
            // Bit offset inside word, carried from run to run along the row.
            var rem = 0
            var i = y * words
            var word = bitmap[i]
            // Colour of the run being measured, starting with the row's first pixel.
            var v = (word and 1) == 1
            var xx = 0
            // r0 to r3 hold the four previous runs, oldest first; j counts runs so far.
            var r0 = 0; var r1 = 0; var r2 = 0; var r3 = 0; var j = 0
            while (xx < width) {
                var rl = 0
                do {
                    // For colour 1 the word is inverted so the run's pixels read as zeros, and
                    // trailing zeros after shifting by rem give its length within this word.
                    val shifted = (if (v) word xor -1 else word) shr rem
                    val rl2 = min(32 - rem, width - xx)
                    val rr = if (shifted == 0) 32 else (31 - Integer.numberOfLeadingZeros((-shifted) and shifted))
                    val adv = min(rr, rl2)
                    rl += adv; xx += adv; rem += adv
                    // The run ends inside this word or at the row end; otherwise it continues in
                    // the next word from bit 0.
                    if (rr < rl2 || xx >= width) break
                    rem = 0; i += 1
                    word = bitmap[i]
                } while (true)
                j++
                val prev2 = r2
                // With five runs, a centre r2 longer than both neighbours is passed on, xx being
                // the end of rl; r2 has colour v, so !v is the inverted flag.
                if (j >= 5 && r2 > r1 && r2 > r3) {
                    candidate(layer, xx, y, r0, r1, r2, r3, rl, !v)
                }
                // Slides the window one run, r0<-r1, r1<-old r2, r2<-r3, r3<-rl, and flips the
                // colour.
                r2 = r3; v = !v; r0 = r1; r3 = rl; r1 = prev2
            }
            y += 2
        }
    }

    /**
     * v is the inverted flag, stored as state bit 0.
     */
    private fun candidate(layer: Layer, x: Int, y: Int, r0: Int, r1: Int, r2: Int, r3: Int, r4: Int, v: Boolean) {
        val ratio = ratio(r0, r1, r2, r3, r4)
        if (ratio == 0.0) return
        // The middle of the centre run, since x is the end of the last run.
        val centerX = Math.round(x - r4 - r3 - r2 / 2.0).toInt()
        // Confirm vertically through the centre, then horizontally at the refined row.
        val cy = cross(layer, centerX, y, 0, 1, 3 * ratio, v, false)
        if (cy < 0) return
        // Both scans cap ring runs at three module sizes; cy is fractional, so its rounded row is
        // used.
        val cx = cross(layer, centerX, Math.round(cy).toInt(), 1, 0, 3 * ratio, v, false)
        if (cx < 0) return

        // merge with a nearby pattern of the same polarity
        val pt = layer.patterns
        val n = layer.patternCount
        var i = 0
        while (i < n) {
            val base = i * 4
            val st = layer.state[i].toInt() and 1
            // A stored entry matches when polarity agrees and both offsets are under twice the new
            // module size.
            if (st == (if (v) 1 else 0) && !(abs(pt[base] - cx) >= 2 * ratio) && !(abs(pt[base + 1] - cy) >= 2 * ratio)) {
                // Averages x, y and module size weighted by hit count: an entry at x 100 with
                // count 1 and a new x 102 becomes 101 with count 2.
                val w = pt[base + 3] + 1
                pt[base] = (pt[base] * pt[base + 3] + cx) / w
                pt[base + 1] = (pt[base + 1] * pt[base + 3] + cy) / w
                pt[base + 2] = (pt[base + 2] * pt[base + 3] + ratio) / w
                pt[base + 3] = w
                return
            }
            i++
        }
        var ptv = layer.patterns
        val idx = layer.patternCount
        layer.patternCount = idx + 1
        val base = idx * 4
        // Grows storage when the four new slots don't fit, then reads patterns again so writes go
        // to the current array.
        if (base + 3 >= ptv.size) {
            layer.growFinders()
            ptv = layer.patterns
        }
        ptv[base] = cx; ptv[base + 1] = cy; ptv[base + 2] = ratio; ptv[base + 3] = 1.0
        layer.state[idx] = (if (v) 1 else 0).toByte()
    }

    /**
     * Accepts runs whose outer four are each 0.5 to 1.5 modules and whose centre is 1.5 to 4.5
     * modules, a module being total/7, bounds exclusive; returns that module size or 0.
     */
    fun ratio(a: Int, b: Int, c: Int, d: Int, e: Int): Double {
        val total = a + b + c + d + e
        // Under seven pixels cannot give each module a pixel.
        if (total < 7) return 0.0
        val th = 3 * total
        if (!(total < 14 * a && 14 * a < th)) return 0.0
        if (!(total < 14 * b && 14 * b < th)) return 0.0
        if (!(th < 14 * c && 14 * c < 9 * total)) return 0.0
        if (!(total < 14 * d && 14 * d < th)) return 0.0
        if (!(total < 14 * e && 14 * e < th)) return 0.0
        // For 2,2,6,2,2 the total is 14: each outer 28 lies between 14 and 42 and the centre 84
        // between 42 and 126, so 2.0 is returned.
        return total / 7.0
    }
}
