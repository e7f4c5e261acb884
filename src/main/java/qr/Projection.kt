package qr

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

private val EMPTY_ALIGNERS: DoubleArray = DoubleArray(0)

/**
 * Treats both 0.0 and NaN as false, so a NaN determinant or pitch counts as degenerate.
 */
private inline fun truthy(v: Double): Boolean = v != 0.0 && !v.isNaN()

/// Composes into `out` the mapping that takes quad `from` onto quad
/// `to`; both `to` and `from` are used as scratch and overwritten.
internal fun QRScanner.mapQuad(out: DoubleArray) {
    // The order matters: `to` is read here before it is overwritten next, and `from` is read
    // before the adjugate overwrites it.
    Homography.squareToQuad(out, to)
    Homography.squareToQuad(to, from)
    // The adjugate is the inverse up to a scale factor, which a homography ignores.
    Homography.adjugate(from, to)
    // Result: square-to-`to` composed with the inverse of square-to-`from`, i.e. `from` onto `to`.
    Homography.ptMul(out, out, from)
}

internal fun QRScanner.mapFinderQuad(out: DoubleArray, size: Int, t: Finder.Triple, brX: Double, brY: Double) {
    val far = size - 3.5
    // Center of the bottom-right alignment pattern; size 25 gives 18.5, while far is 21.5.
    val s2 = size - 6.5
    Homography.packQuad(from, 3.5, 3.5, far, 3.5, s2, s2, 3.5, far)
    Homography.packQuad(to, t.tl.x, t.tl.y, t.tr.x, t.tr.y, brX, brY, t.bl.x, t.bl.y)
    mapQuad(out)
}

private fun QRScanner.report(
    layer: Layer,
    t: Finder.Triple,
    brX: Double,
    brY: Double,
    aligners: DoubleArray,
    count: Int,
    ms: Double,
    size: Int,
) {
    // Everything below only feeds the callback, so it is skipped without one.
    if (options.pointsOnDetect == null) return
    val tl = t.tl
    val tr = t.tr
    val bl = t.bl
    val scale = layer.scale
    val ox = layer.ox
    val oy = layer.oy
    mapFinderQuad(map, size, t, brX, brY)
    // layer coordinates to image coordinates
    fun pt(x: Double, y: Double): Point = Point(x * scale + ox, y * scale + oy)
    fun project(x: Double, y: Double): Point = pt(Homography.mapX(map, x, y), Homography.mapY(map, x, y))
    fun quad(x0: Double, y0: Double, x1: Double, y1: Double): List<Point> =
        listOf(project(x0, y0), project(x1, y0), project(x1, y1), project(x0, y1))
    // The marker outline is centred on the detected position rather than the projected one
    fun marker(x: Double, y: Double, moduleSize: Double, cx: Double, cy: Double, r: Double): FinderPoint {
        val center = pt(x, y)
        val side = moduleSize * scale
        val c = project(cx, cy)
        var outline = quad(cx - r, cy - r, cx + r, cy + r)
        val dx = center.x - c.x
        val dy = center.y - c.y
        // Shifts the projected outline so it is centred on the detected position.
        if (truthy(dx) || truthy(dy)) outline = outline.map { Point(it.x + dx, it.y + dy) }
        return FinderPoint(center.x, center.y, side, outline)
    }
    val sz = size.toDouble()
    val corners = quad(0.0, 0.0, sz, sz)
    var minX = min(corners[0].x, corners[1].x); minX = min(minX, corners[2].x); minX = min(minX, corners[3].x)
    var minY = min(corners[0].y, corners[1].y); minY = min(minY, corners[2].y); minY = min(minY, corners[3].y)
    var maxX = max(corners[0].x, corners[1].x); maxX = max(maxX, corners[2].x); maxX = max(maxX, corners[3].x)
    var maxY = max(corners[0].y, corners[1].y); maxY = max(maxY, corners[2].y); maxY = max(maxY, corners[3].y)
    val tlPoint = marker(tl.x, tl.y, tl.ms, 3.5, 3.5, 3.5)
    val far = sz - 3.5
    val trPoint = marker(tr.x, tr.y, tr.ms, far, 3.5, 3.5)
    val brPoint = project(far, far)
    val blPoint = marker(bl.x, bl.y, bl.ms, 3.5, far, 3.5)
    val alignerPoints = ArrayList<FinderPoint>(count)
    for (i in 0 until count) { val i0 = i * 4; alignerPoints.add(marker(aligners[i0], aligners[i0 + 1], ms, aligners[i0 + 2], aligners[i0 + 3], 2.5)) }
    // The quiet outline lies one module outside the symbol on every side.
    val quiet = quad(-1.0, -1.0, sz + 1.0, sz + 1.0)
    points = FinderPoints(
        tlPoint, trPoint, brPoint, blPoint, alignerPoints, corners, quiet,
        BoundingBox(minX, minY, maxX - minX, maxY - minY),
    )
}

/// Grows the reused scratch buffers (grid, tmp8, codeword storage) to
/// fit `size`.
internal fun QRScanner.reserve(size: Int) {
    // Buffers only grow, so a smaller symbol reuses larger ones.
    if (grid.size >= size * size) return
    grid = IntArray(size * size)
    tmp8 = IntArray(size * size)
    // Index is version - 1; size 21 gives index 0.
    codewords = IntArray(QRInfo.BYTES[(size - 17) / 4 - 1])
}

/// Fills `tmp8[0..]` with the alignment-pattern coordinates for
/// version `ver` and returns how many there are.
internal fun QRScanner.setAlignments(ver: Int): Int {
    if (ver == 1) return 0
    val v4 = ver * 4
    // Equals size - 7, the last alignment coordinate.
    val last = v4 + 10
    val span = v4 + 4
    // Version 7 example: span 32, numAlign 2, step 16, positions 6, 22, 38, returns 3.
    val numAlign = ceil(span / 28.0).toInt()
    var step = span / numAlign
    if (step and 1 != 0) {
        step++
    } else if (span % numAlign * 2 >= numAlign) {
        step += 2
    }
    val pos = tmp8
    pos[0] = 6
    // Every step is even, so all positions keep the same parity as the first one, 6.
    for (i in 1 until numAlign) pos[i] = last - (numAlign - i) * step
    pos[numAlign] = last
    return numAlign + 1
}

/// Samples the binarized plane at projective-mapped lattice coordinate
/// (mx, my), at integer-pixel granularity. Returns `1` for a dark cell
/// (adjusted through `invertedProjection`), `0` for a light cell.
internal fun QRScanner.read(s: Plane, map: DoubleArray, mx: Double, my: Double): Int {
    val z = map[6] * mx + map[7] * my + map[8]
    val fx = kotlin.math.floor((map[0] * mx + map[1] * my + map[2]) / z)
    val fy = kotlin.math.floor((map[3] * mx + map[4] * my + map[5]) / z)
    // NaN coordinates pass this check because NaN compares false; they are treated as light below.
    if (fx < 0.0 || fy < 0.0 || fx >= s.w || fy >= s.h) return 0
    val dark = if (!fx.isNaN() && !fy.isNaN()) {
        val ix0 = fx.toInt()
        val iy0 = fy.toInt()
        val v = s.d[s.w * iy0 + ix0].toInt() and 255
        val block = s.cut[(iy0 shr s.sh) * s.bw + (ix0 shr s.sh)]
        // A pixel at or below its block threshold is dark.
        v <= block
    } else {
        false
    }
    // Out-of-range samples return 0 before inversion, so they read as light either way.
    return if (dark != invertedProjection) 1 else 0
}

/// Estimates the bottom-right corner from the three finder centres and
/// their relative sizes `p0` (top-left), `p1` (top-right) and `p2`
/// (bottom-left), then writes the resulting square-to-quad mapping into
/// `map`. Returns `false` when the estimate is degenerate.
internal fun QRScanner.perspective(t: Finder.Triple, p0: Double, p1: Double, p2: Double): Boolean {
    val tl = t.tl
    val tr = t.tr
    val bl = t.bl
    // Cube roots of the finder size ratios weight the far corner; with equal sizes dx is 1 and the
    // corner is tr + bl - tl.
    val rx = Homography.cbrt(p0 / p1)
    val ry = Homography.cbrt(p0 / p2)
    val rx2 = rx * rx
    val ry2 = ry * ry
    val dx = rx2 + ry2 - 1.0
    if (!truthy(dx)) return false
    val ox = (tr.x * rx2 + bl.x * ry2 - tl.x) / dx
    val oy = (rx2 * tr.y + ry2 * bl.y - tl.y) / dx
    // A corner off the parallelogram is only usable if the other corners are not collinear with it
    val px = tl.x - tr.x + ox - bl.x
    val py = tl.y - tr.y + oy - bl.y
    if ((!truthy(px) && !truthy(py)) ||
        truthy((tr.x - ox) * (bl.y - oy) - (bl.x - ox) * (tr.y - oy))
    ) {
        Homography.packQuad(to, tl.x, tl.y, tr.x, tr.y, ox, oy, bl.x, bl.y)
        Homography.squareToQuad(map, to)
        return true
    }
    return false
}

/// Searches offsets of up to three steps of `mul` around lattice point
/// (`bx`, `by`) for the spot whose surrounding 5x5 cells best match an
/// alignment pattern. Writes the found center into `alignX`/`alignY`
/// and returns `true`, or returns `false` if no candidate had 5 or
/// fewer mismatching cells. With `tie`, an equal score prefers the
/// candidate nearer the start point.
internal fun QRScanner.searchAlign(
    s: Plane,
    map: DoubleArray,
    scale: Double,
    side: Double,
    bx: Double,
    by: Double,
    mul: Double,
    tie: Boolean,
): Boolean {
    val range = 3
    // Without `tie` only scores of 5 or fewer can win; with it the first candidate always wins and
    // is then improved on.
    var bestScore = if (tie) Double.POSITIVE_INFINITY else 6.0
    var bestX = 0.0
    var bestY = 0.0
    for (dy in -range..range) {
        for (dx in -range..range) {
            val x2 = dx * mul
            val y2 = dy * mul
            // With `tie`, counting continues one past the best so an equal score is still measured
            // in full.
            val maxDist = bestScore + (if (tie) 1 else 0)
            var score = 0
            var y = -2
            while (y <= 2 && score < maxDist) {
                for (x in -2..2) {
                    val pix = read(s, map, scale + (bx + x2 + x) / side, scale + (by + y2 + y) / side) != 0
                    // light ring between the dark center and the dark border
                    val expected = !(abs(x) != 2 && abs(y) != 2 && (x != 0 || y != 0))
                    if (pix != expected) {
                        ++score
                        if (score >= maxDist) break
                    }
                }
                ++y
            }
            val current = score.toDouble()
            // Without `tie` a win needs a strictly lower score; with it an equal score wins only
            // when strictly nearer the start point.
            if (!(current > bestScore) && (tie || current != bestScore) &&
                (current != bestScore || !(x2 * x2 + y2 * y2 >= bestX * bestX + bestY * bestY))
            ) {
                bestScore = current
                bestX = x2
                bestY = y2
            }
        }
    }
    if (bestScore > 5.0) return false
    val mx = scale + (bx + bestX) / side
    val my = scale + (by + bestY) / side
    alignX = Homography.mapX(map, mx, my)
    alignY = Homography.mapY(map, mx, my)
    return true
}

/// Checks that both timing patterns (row and column 6) alternate as
/// expected, tolerating some misread cells.
internal fun QRScanner.timing(s: Plane, map: DoubleArray, size: Int): Boolean {
    var matchH = 0
    var matchV = 0
    var n = 0
    var i = 8
    while (i < size - 8) {
        val off = 0.5 + i
        if (read(s, map, off, 6.5) == (if (i and 1 != 0) 0 else 1)) ++matchH
        if (read(s, map, 6.5, off) == (if (i and 1 != 0) 0 else 1)) ++matchV
        ++n
        // Bails out early once even a match on every remaining cell of both lines (two per step)
        // could not reach the threshold, unless one line is still perfect so far.
        if ((matchH + matchV + (size - 16 - n) * 2) * 100 < (size - 16) * 150 && matchH != n && matchV != n) return false
        ++i
    }
    // Passes with 75% of all timing cells matching, or with either line fully matching; for size
    // 21 that is 5 cells per line, so 8 of 10.
    return (matchH + matchV) * 100 >= (size - 16) * 150 || matchH == size - 16 || matchV == size - 16
}

/// Scans the layer around the expected position (ex, ey) for the dark
/// center of an alignment pattern, checking its run length both
/// horizontally and vertically against the module size `ms`. Stores the
/// candidate nearest the expected position in `alignX`/`alignY`.
internal fun QRScanner.findBasicAlign(layer: Layer, ex: Double, ey: Double, ms: Double): Boolean {
    // Searches at least 8 pixels either way from the expected position.
    val range = Homography.jsRound(5.0 * ms).coerceAtLeast(8.0)
    // Bounds stay one pixel inside the layer so the x - 1 probe below stays in range.
    val y0 = Homography.jsRound(ey - range).coerceAtLeast(1.0).toInt()
    val y1 = Homography.jsRound(ey + range).coerceAtMost((layer.height - 2).toDouble()).toInt()
    val x0 = Homography.jsRound(ex - range).coerceAtLeast(1.0).toInt()
    val x1 = Homography.jsRound(ex + range).coerceAtMost((layer.width - 2).toDouble()).toInt()
    val target = if (!invertedProjection) 1 else 0
    // Caps each vertical half-run at just under three module sizes.
    val maxRun = ceil(3.0 * ms) - 1.0
    var bestDist = Double.POSITIVE_INFINITY
    var found = false
    for (y in y0..y1) {
        var x = x0
        // A run already under way at x0 is skipped so a clipped run is never measured.
        if (layer.bit(x - 1, y) == target) x += Finder.run(layer, x, y, 1, 0, target, Double.POSITIVE_INFINITY)
        while (x <= x1) {
            x += Finder.run(layer, x, y, 1, 0, 1 - target, Double.POSITIVE_INFINITY)
            if (x > x1) break
            val run = Finder.run(layer, x, y, 1, 0, target, (x1 + 1 - x).toDouble())
            val centerX = x + run / 2.0
            val cx = Homography.jsRound(centerX).toInt()
            x += run + 1
            // Accepts runs from 0.4 to 2.5 module sizes.
            if (run < 0.4 * ms || run > 2.5 * ms) continue // run too narrow or too wide for a center
            // Verify again vertically
            val run2a = Finder.run(layer, cx, y - 1, 0, -1, target, maxRun)
            val run2b = Finder.run(layer, cx, y + 1, 0, 1, target, maxRun)
            val vertical = (run2a + run2b + 1).toDouble()
            if (vertical < 0.4 * ms || vertical > 2.5 * ms) continue
            // Center of the vertical run, which starts run2a pixels above y.
            val centerY = y - run2a + vertical / 2.0
            val dx = centerX - ex
            val dy = centerY - ey
            val dist = dx * dx + dy * dy
            if (dist < bestDist) {
                alignX = centerX
                alignY = centerY
                bestDist = dist
                found = true
            }
        }
    }
    return found
}

/// For a downscaled layer, writes into `to` the mapping onto the
/// full-resolution luma and points `finePlane` at that luma. Returns
/// the scale factor, or `0` for the base layer.
internal fun QRScanner.upgrade(p: Plane, map: DoubleArray, layer: Layer): Int {
    if (layer.index == 0) return 0
    val fa = 1 shl layer.index
    val f = (fa - 1) / 2.0
    for (i in 0..5) to[i] = fa * map[i] + map[i % 3 + 6] * f
    to[6] = map[6]
    to[7] = map[7]
    to[8] = map[8]
    // The threshold table is shared, so the shift grows by the layer index to land in the same
    // block.
    val shift = p.sh + layer.index
    finePlane.d = luma
    finePlane.cut = p.cut
    // Clamped to the image, since whole blocks can reach past its edge.
    finePlane.w = min(width, p.bw shl shift)
    finePlane.h = min(height, (p.cut.size / p.bw) shl shift)
    finePlane.bw = p.bw
    finePlane.sh = shift
    return fa
}

/// Loops through points in a (left, top)-(right, bottom) box,
/// projecting them onto bits in the square left behind in grid.
internal fun QRScanner.projectQuad(s: Plane, map: DoubleArray, size: Int, left: Int, right: Int, top: Int, bottom: Int) {
    val w = s.w
    val h = s.h
    val data = s.d
    val cut = s.cut
    val shift = s.sh
    val blockWidth = s.bw
    val out = grid
    val inverted = invertedProjection
    val a = map
    for (y in top until bottom) {
        val yc = 0.5 + y
        val y2 = a[1] * yc
        val y3 = a[4] * yc
        val y4 = yc * a[7]
        for (x in left until right) {
            val xc = 0.5 + x
            val w1 = a[6] * xc + y4 + a[8]
            val fx = kotlin.math.floor((a[0] * xc + y2 + a[2]) / w1)
            val fy = kotlin.math.floor((a[3] * xc + y3 + a[5]) / w1)
            var v = 0
            // samples outside the plane count as light
            if (fx >= 0.0 && fy >= 0.0 && fx < w && fy < h) {
                val ix = fx.toInt()
                val iy = fy.toInt()
                v = if (((data[iy * w + ix].toInt() and 255) <= cut[(iy shr shift) * blockWidth + (ix shr shift)]) != inverted) 1 else 0
            }
            out[y * size + x] = v
        }
    }
}

/// Samples the whole module grid through `map` and decodes it once the
/// timing patterns check out; otherwise records `Fail.TIMING` and
/// returns `null`.
internal fun QRScanner.projectMap(s: Plane, map: DoubleArray, size: Int): String? {
    val timingOk = timing(s, map, size)
    if (timingOk) projectQuad(s, map, size, 0, size, 0, size)
    return if (timingOk) decodeGrid(this, size) else run { fail = Fail.TIMING; null }
}

/// Checks the timing patterns, then reads both version-information
/// blocks into `grid` and validates them.
internal fun QRScanner.confirm(s: Plane, map: DoubleArray, size: Int): Boolean {
    val timingOk = timing(s, map, size)
    if (timingOk) {
        // Version blocks are 6 rows by 3 columns at columns size - 11..size - 9, plus their
        // transposes.
        val a = size - 11
        // generate submatrix coordinates
        for (i in 0..17) {
            val x = a + (i % 3)
            val y = i / 3
            grid[y * size + x] = read(s, map, 0.5 + x, 0.5 + y)
            grid[x * size + y] = read(s, map, 0.5 + y, 0.5 + x)
        }
        return GridDecoder.checkVersion(grid, size)
    }
    return false
}

/// Like `project`, but with `invertedProjection` taken from the triple
/// for the duration of the call.
internal fun QRScanner.projectWith(layer: Layer, triple: Finder.Triple, pitch: Double): String? {
    invertedProjection = triple.inverted
    val result = project(layer, triple, pitch)
    // Resets to false, not to the value held before the call.
    invertedProjection = false
    return result
}

/// Tries a few candidate symbol sizes for the finder triple, locating
/// the bottom-right alignment pattern where the size has one, and
/// returns the first successful decode. Records the last failure in
/// `fail` otherwise.
private fun QRScanner.project(layer: Layer, t: Finder.Triple, pitch: Double): String? {
    val inverted = t.inverted
    val plane = layer.plane
    var lastFail = Fail.DIMENSION
    val tl = t.tl
    val tr = t.tr
    val bl = t.bl
    val avgMs = (tl.ms + tr.ms + bl.ms) / 3.0
    val minMs = min(tl.ms, min(tr.ms, bl.ms))
    val maxMs = max(tl.ms, max(tr.ms, bl.ms))
    val ax = tr.x - tl.x
    val ay = tr.y - tl.y
    val bx = bl.x - tl.x
    val by = bl.y - tl.y
    val area = abs(ax * by - bx * ay)
    val span = max(abs(ay), abs(by))
    val midMs = tl.ms + tr.ms + bl.ms - minMs - maxMs
    var estimate = if (span > 0.0 && midMs > 0.0) area / (midMs * span) + 7.0 else Double.POSITIVE_INFINITY
    val distance = Homography.distance(tl.x, tl.y, tr.x, tr.y)
    if (truthy(pitch)) {
        estimate = distance / pitch + 7.0
    } else if (maxMs > minMs * (10.0 / 9.0)) {
        // finder sizes disagree, so estimate from the top edge only
        estimate = distance * 2.0 / (tl.ms + tr.ms) + 7.0
    }
    val snap = Homography.snapSize(estimate)
    val avgEstimate = if (span > 0.0 && avgMs > 0.0) area / (span * avgMs) + 7.0 else Double.POSITIVE_INFINITY
    val snapAvg = Homography.snapSize(avgEstimate)
    for (attempt in 0 until 4) {
        val size = when (attempt) {
            0 -> snap
            1 -> snapAvg
            2 -> snap - 4
            else -> snap + 4
        }
        val expected = if (attempt == 1) avgEstimate else estimate
        // skip sizes already tried and those outside versions 1..40
        if (attempt > 0 && size == snap || attempt > 1 && size == snapAvg || size < 21 || size > 177) continue
        val sizeD = size.toDouble()
        // Sizes more than 6 modules from their own estimate are not tried.
        if (abs(sizeD - expected) > 6.0) continue
        decodedSize = size
        reserve(size)
        // Finder centers are size - 7 modules apart and the alignment center lies 3 short of the
        // far corner; size 25 gives 5/6.
        val frac = 1.0 - 3.0 / (size - 7)
        val ex = tl.x + (tr.x - tl.x + bl.x - tl.x) * frac
        val ey = tl.y + (tr.y - tl.y + bl.y - tl.y) * frac
        // Version 1 (size 21) has no alignment pattern.
        val aligned = if (size >= 25) {
            if (!inverted && perspective(t, tl.ms, tr.ms, bl.ms)) {
                val dx = tr.x + bl.x - tl.x * 2.0
                val dy = tr.y + bl.y - tl.y * 2.0
                // Fraction along the tl-to-far-corner diagonal where the expected point falls.
                val along = ((ex - tl.x) * dx + (ey - tl.y) * dy) / (dx * dx + dy * dy)
                val w = (map[6] + map[7]) * along + map[8]
                val offX = ((map[0] + map[1]) * along + map[2]) / w - ex
                val offY = ((map[3] + map[4]) * along + map[5]) / w - ey
                // The perspective estimate is close enough (within 3 module sizes) to search
                // around the expected point in pixel space.
                if (offX * offX + offY * offY <= 9.0 * avgMs * avgMs) {
                    findBasicAlign(layer, ex, ey, avgMs)
                } else {
                    val pitchTl = Finder.finderPitch(layer, tl)
                    val pitchTr = Finder.finderPitch(layer, tr)
                    val pitchBl = Finder.finderPitch(layer, bl)
                    if (!truthy(pitchTl) || !truthy(pitchTr) || !truthy(pitchBl) ||
                        !perspective(t, pitchTl, pitchTr, pitchBl)
                    ) {
                        false
                    } else {
                        // Searches along the unit-square diagonal of the perspective map, one step
                        // being 1/side of a lattice unit.
                        searchAlign(plane, map, along, 3.0 / (1.0 - along), 0.0, 0.0, 1.0, false)
                    }
                }
            } else {
                findBasicAlign(layer, ex, ey, avgMs)
            }
        } else {
            false
        }
        lastFail = Fail.ALIGNMENT
        // When an alignment pattern was found, a second pass retries with the plain estimate.
        val passes = if (aligned) 2 else 1
        for (pass in 0 until passes) {
            val useAlign = pass == 0 && aligned
            val brX = if (useAlign) alignX else ex
            val brY = if (useAlign) alignY else ey
            if (options.pointsOnDetect != null) {
                val center = sizeD - 6.5
                report(
                    layer, t, brX, brY,
                    if (useAlign) doubleArrayOf(alignX, alignY, center, center) else EMPTY_ALIGNERS,
                    if (useAlign) 1 else 0, avgMs, size,
                )
            }
            mapFinderQuad(map, size, t, brX, brY)
            val version = (size - 17) / 4
            // Below version 7 there is no version block to confirm, so coarse decoding is tried
            // before the fine plane.
            if (version < 7) {
                val result = projectMap(plane, map, size)
                if (result != null) return result
                lastFail = fail
                if (upgrade(plane, map, layer) != 0) {
                    val fineResult = projectMap(finePlane, to, size)
                    if (fineResult != null) return fineResult
                    lastFail = fail
                }
            } else {
                val factor = upgrade(plane, map, layer)
                val sp = if (factor != 0) finePlane else plane
                val sm = if (factor != 0) to else map
                var confirmed = confirm(sp, sm, size)
                // Falls back to confirming on the coarse plane when the fine plane fails.
                if (!confirmed && factor != 0) confirmed = confirm(plane, map, size)
                if (confirmed) {
                    val tiled = tiles(sp, sm, size, version, layer, t, brX, brY, avgMs, factor)
                    if (tiled != null) return tiled
                    lastFail = fail
                    // tiles left its per-tile mappings in map and to; the whole grid needs them again.
                    mapFinderQuad(map, size, t, brX, brY)
                    upgrade(plane, map, layer)
                    val result = projectMap(sp, sm, size)
                    if (result != null) return result
                    lastFail = fail
                    if (factor != 0) {
                        val coarseResult = projectMap(plane, map, size)
                        if (coarseResult != null) return coarseResult
                        lastFail = fail
                    }
                } else {
                    lastFail = Fail.VERSION
                }
            }
        }
    }
    fail = lastFail
    return null
}

/// Locates every alignment pattern of a version 7+ symbol and samples
/// the grid tile by tile between neighbouring patterns, then decodes
/// it. `fine` is the scale factor of the fine plane, if `sp` is it.
private fun QRScanner.tiles(
    sp: Plane,
    sm: DoubleArray,
    size: Int,
    version: Int,
    layer: Layer,
    t: Finder.Triple,
    brX: Double,
    brY: Double,
    ms: Double,
    fine: Int,
): String? {
    val factor = if (sp !== finePlane) 1 else fine
    val half = (factor - 1) / 2.0
    val count = setAlignments(version)
    val pos = tmp8
    // pattern centers start at 0, found patterns are stored from index 98
    val centers = tmp64
    val found = tmp64
    val lastIndex = count - 1
    val last = pos[lastIndex]
    var brAlignX = 0.0
    var brAlignY = 0.0
    var foundCount = 0
    var hasBr = false
    for (row in 0 until count) {
        for (col in 0 until count) {
            val cx = pos[col]
            val cy = pos[row]
            val k = (row * count + col) * 2
            // positions covered by finder patterns have no alignment pattern
            val isFinder = cx == 6 && (cy == 6 || cy == last) || cx == last && cy == 6
            if (!isFinder) {
                val gx = cx.toDouble()
                val gy = cy.toDouble()
                // Cell centers of the overall map, one lattice unit per module, half-module steps.
                if (searchAlign(sp, sm, 0.5, 1.0, gx, gy, 0.5, true)) {
                    val j = foundCount * 4
                    found[j + 98] = alignX
                    found[j + 99] = alignY
                    found[j + 100] = gx + 0.5
                    found[j + 101] = gy + 0.5
                    foundCount++
                    if (cx == last && cy == last) {
                        brAlignX = alignX
                        brAlignY = alignY
                        hasBr = true
                    }
                    centers[k] = alignX
                    centers[k + 1] = alignY
                    continue
                }
            }
            // Where no pattern is found, the center comes from the overall map instead.
            val mx = cx + 0.5
            val my = cy + 0.5
            centers[k] = Homography.mapX(sm, mx, my)
            centers[k + 1] = Homography.mapY(sm, mx, my)
        }
    }
    if (foundCount == 0) {
        fail = Fail.ALIGNMENT
        return null
    }
    for (row in 0 until lastIndex) {
        for (col in 0 until lastIndex) {
            var left = pos[col]
            var right = pos[col + 1]
            var top = pos[row]
            var bottom = pos[row + 1]
            val a = (row * count + col) * 2
            val b = ((row + 1) * count + col) * 2
            val tileMap = map
            val x0 = left + 0.5
            val y0 = top + 0.5
            val x1 = right + 0.5
            val y1 = bottom + 0.5
            Homography.packQuad(from, x0, y0, x1, y0, x1, y1, x0, y1)
            Homography.packQuad(
                to, centers[a], centers[a + 1], centers[a + 2], centers[a + 3],
                centers[b + 2], centers[b + 3], centers[b], centers[b + 1],
            )
            mapQuad(tileMap)
            // outer tiles extend to the symbol's edges
            val edge = count - 2
            if (col == 0) left = 0
            if (col == edge) right = size
            if (row == 0) top = 0
            if (row == edge) bottom = size
            projectQuad(sp, tileMap, size, left, right, top, bottom)
        }
    }
    if (options.pointsOnDetect != null) {
        val aligners = DoubleArray(foundCount * 4)
        for (i in 0 until foundCount) {
            val j = i * 4
            // Converts fine-plane positions back to layer coordinates, undoing the half-block
            // offset.
            aligners[j] = (found[j + 98] - half) / factor
            aligners[j + 1] = (found[j + 99] - half) / factor
            aligners[j + 2] = found[j + 100]
            aligners[j + 3] = found[j + 101]
        }
        val reportX = if (hasBr) (brAlignX - half) / factor else brX
        val reportY = if (hasBr) (brAlignY - half) / factor else brY
        report(layer, t, reportX, reportY, aligners, foundCount, ms, size)
    }
    return decodeGrid(this, size)
}
