/*
 * Chooses three finder-pattern candidates of a layer to serve as a QR code's corners: first one
 * mandatory pick, then a ranked list of alternatives. pickMandatory flags patterns lying inside
 * already found codes as excluded (state bit 2). It runs pickPolarity for each polarity (state bit
 * 1) and keeps the better result, and makeTriple then assigns corner roles in the shared triple
 * object. buildSchedule fills a layer's sets table once with up to 256 further triples sorted by
 * quality, and nextSet walks that table with a persistent cursor. pickPolarity keeps results in
 * tmp64 slots 0–7 and ranks from slot 8, so the two polarity calls don't overwrite each other.
 */
package qr

/**
 * Swaps rows a and b of layer.sets; each row is five doubles: quality, polarity flag, then three
 * pattern indices.
 */
private fun swapSet(layer: Layer, a: Int, b: Int) {
    val sets = layer.sets
    val ia = a * 5
    val ib = b * 5
    for (k in 0 until 5) {
        val t = sets[ia + k]
        sets[ia + k] = sets[ib + k]
        sets[ib + k] = t
    }
}

/**
 * Restores max-heap order on column 0 (quality) of the first `end` rows, starting at row 0. Row
 * p's children are rows 2p+1 and 2p+2, and the larger child is swapped up until the parent is not
 * smaller.
 */
private fun siftDown(layer: Layer, end: Int) {
    val sets = layer.sets
    var parent = 0
    while (true) {
        var child = parent * 2 + 1
        if (child >= end) return
        if (child + 1 < end && sets[child * 5 + 5] > sets[child * 5]) child++
        if (sets[parent * 5] >= sets[child * 5]) return
        swapSet(layer, parent, child)
        parent = child
    }
}

/**
 * Returns true when the given pattern, mapped to full-resolution coordinates, falls inside the
 * parallelogram framed by a flagged pattern (state bits 2 and 4) of a found layer and its two
 * partners. With nothing blocked yet, no pattern can match.
 */
fun QRScanner.excluded(layer: Layer, index: Int): Boolean {
    if (blocked == 0) return false
    val s = layer.scale.toDouble()
    // Maps a layer pixel to the centre of the s×s block it covers: at scale 2, x = 3 becomes 3·2 +
    // 0.5 = 6.5.
    val off = (s - 1) / 2
    val base = index * 4
    val sx = layer.patterns[base] * s + off
    val sy = layer.patterns[base + 1] * s + off
    val layerCount = layers.size
    for (l in 0 until layerCount) {
        val candidate = layers[l]
        if (!candidate.found) continue
        val o2 = candidate.scale.toDouble()
        val off2 = (o2 - 1) / 2
        val patterns = candidate.patterns
        val total = candidate.patternCount
        for (p in 0 until total) {
            val st = candidate.state[p].toInt()
            // For such patterns, slots 2 and 3 hold the indices of the two partner patterns
            // instead of size and count.
            if (st and 2 != 0 && st and 4 != 0) {
                val pp = p * 4
                val kb = patterns[pp + 2].toInt() * 4
                val kc = patterns[pp + 3].toInt() * 4
                val ax = patterns[pp]; val ay = patterns[pp + 1]
                val bx = patterns[kb]; val by = patterns[kb + 1]
                val dx = (bx - ax) * o2; val dy = (by - ay) * o2
                val ex = (patterns[kc] - ax) * o2
                val ey = (patterns[kc + 1] - ay) * o2
                // coordinates of the point in the frame spanned by the pattern and its two partners
                val det = dx * ey - dy * ex
                val jx = sx - (ax * o2 + off2)
                val jy = sy - (ay * o2 + off2)
                val u = (ey * jx - ex * jy) / det
                val v = (jy * dx - jx * dy) / det
                // The margin comes from the first partner's slot 2, so points slightly outside the
                // unit square still count.
                val tol = patterns[kb + 2]
                if (u >= -tol && u <= 1 + tol && v >= -tol && v <= 1 + tol) return true
            }
        }
    }
    return false
}

/**
 * Flags each not-yet-blocked pattern that excluded reports and adds it to blocked; every picker
 * below skips flagged patterns.
 */
fun QRScanner.exclude(layer: Layer) {
    val total = layer.patternCount
    for (p in 0 until total) {
        if (layer.state[p].toInt() and 2 == 0 && excluded(layer, p)) {
            layer.state[p] = (layer.state[p].toInt() or 2).toByte()
            blocked++
        }
    }
}

// Keeps the `capacity` entries with the lowest rank: indices in tmp32, ranks in tmp64 from `offset`.
fun QRScanner.retain(index: Int, rank: Double, count: Int, capacity: Int, offset: Int = 0): Int {
    // Indices go to tmp32 from 0 with no offset; only the ranks use the offset, so callers can
    // keep other results below it in tmp64.
    val scores = tmp64
    if (count < capacity) {
        tmp32[count] = index
        scores[offset + count] = rank
        return count + 1
    }
    // When full, finds the slot with the highest rank and replaces it only if the new rank is
    // strictly lower, so ties keep the earlier entry. With ranks [3, 5] and capacity 2, rank 4
    // replaces 5, giving [3, 4].
    var worst = 0
    for (k in 1 until count) if (scores[offset + worst] < scores[offset + k]) worst = k
    if (rank >= scores[offset + worst]) return count
    tmp32[worst] = index
    scores[offset + worst] = rank
    return count
}

/**
 * The pattern opposite the longest side (by squared distance) becomes top-left, and the sign of a
 * cross product orders the other two. Fills and returns the shared triple field, so each call
 * overwrites the previous result.
 */
fun QRScanner.makeTriple(layer: Layer, xa: Int, xb: Int, xc: Int): Finder.Triple {
    val patterns = layer.patterns
    val ka = xa * 4
    val kb = xb * 4
    val kc = xc * 4
    val dab = Homography.dist2(patterns, ka, kb)
    val dbc = Homography.dist2(patterns, kb, kc)
    val dac = Homography.dist2(patterns, ka, kc)
    val tl: Int; var trc: Int; var blc: Int
    if (dbc >= dab && dbc >= dac) { tl = xa; trc = xb; blc = xc }
    else if (dac >= dbc && dac >= dab) { tl = xb; trc = xa; blc = xc }
    else { tl = xc; trc = xa; blc = xb }
    // The provisional copy puts trc in bl and blc in tr, and the cross product of (tr − tl) and
    // (bl − tl) is taken on this placement.
    Finder.copyPattern(layer, tl, triple.tl)
    Finder.copyPattern(layer, trc, triple.bl)
    Finder.copyPattern(layer, blc, triple.tr)
    val cross = (triple.tr.x - triple.tl.x) * (triple.bl.y - triple.tl.y) -
        (triple.tr.y - triple.tl.y) * (triple.bl.x - triple.tl.x)
    var first = trc
    var second = blc
    // A negative result swaps the two, which makes the cross product positive; otherwise the
    // provisional order stays. Either way, the indices below match what sits in tr and bl.
    if (cross < 0) {
        Finder.copyPattern(layer, trc, triple.tr)
        Finder.copyPattern(layer, blc, triple.bl)
    } else { first = blc; second = trc }
    triple.tlIndex = tl
    triple.trIndex = first
    triple.blIndex = second
    return triple
}

/**
 * Picks the best triple among one polarity's non-excluded patterns and stores its three indices
 * plus a quality in tmp64[polarity*4 .. +3]. Returns false when fewer than three candidates
 * qualify or no triple is kept.
 */
fun QRScanner.pickPolarity(layer: Layer, polarity: Int): Boolean {
    val patterns = layer.patterns
    val top = tmp32
    val total = layer.patternCount
    var big = 0
    for (p in 0 until total) {
        val st = layer.state[p].toInt()
        if (st and 1 == polarity && st and 2 == 0 && patterns[p * 4 + 3] >= 2.0) big++
    }
    // Count-1 patterns are dropped only when at least three patterns have a count of 2 or more.
    val minCount = if (big >= 3) 2 else 1
    var n = 0
    for (p in 0 until total) {
        val st = layer.state[p].toInt()
        if (st and 1 != polarity || st and 2 != 0) continue
        val count = patterns[p * 4 + 3]
        if (count < minCount) continue
        // Using the negated count as rank keeps the 16 highest counts.
        n = retain(p, -count, n, 16, 8)
    }
    if (n < 3) return false
    // Kotlin's fill(element, fromIndex) clears tmp32 from index 16 onward, keeping the 16
    // candidate indices and resetting the match table stored after them.
    top.fill(0, 8 * 2)
    val start = layers.indexOf(layer) + 1
    val layerCount = layers.size
    // For each later layer that is used and found, records each candidate's three nearest
    // same-polarity patterns, as index+1 so that 0 means none. A match must lie within twice the
    // larger size, and the two sizes may differ by at most a factor of 2.
    for (c in start until layerCount) {
        val candidate = layers[c]
        if (!candidate.used || !candidate.found) continue
        // Maps a coarser layer's pattern into this layer's coordinates with the same block-centre
        // offset used in excluded.
        val ratio = candidate.scale.toDouble() / layer.scale.toDouble()
        val off = (ratio - 1) / 2
        for (k in 0 until n) {
            val kb = top[k] * 4
            val radius = patterns[kb + 2]
            var i1 = -1
            var i2 = -1
            var i3 = -1
            var s1 = Double.POSITIVE_INFINITY
            var s2 = Double.POSITIVE_INFINITY
            var s3 = Double.POSITIVE_INFINITY
            val subTotal = candidate.patternCount
            for (p in 0 until subTotal) {
                if (candidate.state[p].toInt() and 1 != polarity || candidate.state[p].toInt() and 2 != 0) continue
                val pp = p * 4
                val sub = candidate.patterns[pp + 2] * ratio
                val mn = Math.min(radius, sub)
                val mx = Math.max(radius, sub)
                if (mx > mn * 2) continue
                val ddx = candidate.patterns[pp] * ratio + off - patterns[kb]
                val ddy = candidate.patterns[pp + 1] * ratio + off - patterns[kb + 1]
                val d2 = ddx * ddx + ddy * ddy
                if (d2 >= mx * mx * 4 || d2 >= s3) continue
                if (d2 < s1) {
                    s3 = s2; i3 = i2; s2 = s1; i2 = i1; s1 = d2; i1 = p
                } else if (d2 < s2) {
                    s3 = s2; i3 = i2; s2 = d2; i2 = p
                } else {
                    s3 = d2; i3 = p
                }
            }
            val pack = (c * 16 + k) * 3
            top[pack + 16] = i1 + 1
            top[pack + 16 + 1] = i2 + 1
            top[pack + 16 + 2] = i3 + 1
        }
    }
    var balancedA = -1
    var balancedB = -1
    var balancedC = -1
    var balancedCount = 0.0
    var bestBalance = Double.POSITIVE_INFINITY
    var biggestSide = 0.0
    var scoredA = -1
    var scoredB = -1
    var scoredC = -1
    var scoredCount = 0.0
    var scoredRelative = Double.POSITIVE_INFINITY
    var bestScore = Double.POSITIVE_INFINITY
    val lim = n - 2
    val tol = if (n == 3) 1.8 else 1.4
    // Tries every unordered triple of candidates, keeping the lowest balance and, when there are
    // at most 8 candidates, also the lowest score.
    for (a in 0 until lim) {
        val xa = top[a]
        val ka = xa * 4
        for (b in a + 1 until n - 1) {
            val xb = top[b]
            val kb = xb * 4
            val dab = Homography.dist2(patterns, ka, kb)
            for (c in b + 1 until n) {
                val xc = top[c]
                val kc = xc * 4
                val mn = Math.min(patterns[ka + 2], Math.min(patterns[kb + 2], patterns[kc + 2]))
                val mx = Math.max(patterns[ka + 2], Math.max(patterns[kb + 2], patterns[kc + 2]))
                val lo = Math.min(patterns[ka + 3], Math.min(patterns[kb + 3], patterns[kc + 3]))
                // uneven sizes: some later layer must match all three with distinct patterns
                if (mx > mn * tol && (n != 8 || lo < 4)) {
                    var confirmed = false
                    search@ for (cc in start until layerCount) {
                        var seenA = 0
                        var seenB = 0
                        // Each corner takes its nearest match not already taken by an earlier
                        // corner. A layer where any corner finds none is skipped, as are unfilled
                        // layers, which hold zeros.
                        for (v in 0..2) {
                            val pos = when (v) { 0 -> a; 1 -> b; else -> c }
                            val base = (cc * 16 + pos) * 3 + 16
                            var id = 0
                            for (t in 0..2) {
                                val match = top[base + t]
                                if (match != 0 && match != seenA && match != seenB) {
                                    id = match
                                    break
                                }
                            }
                            if (id == 0) continue@search
                            if (v == 0) seenA = id else if (v == 1) seenB = id
                        }
                        confirmed = true
                        break
                    }
                    if (!confirmed) continue
                }
                val dbc = Homography.dist2(patterns, kb, kc)
                val dac = Homography.dist2(patterns, ka, kc)
                val ms = Math.min(dab, Math.min(dbc, dac))
                val ml = Math.max(dab, Math.max(dbc, dac))
                val mmv = dbc + dab + dac - ms - ml
                // Zero for an isosceles right triangle (squared sides L², L², 2L²). Sides 3, 4, 5
                // give |25 − 32| + |25 − 18| = 14.
                val balance = Math.abs(ml - 2 * mmv) + Math.abs(ml - 2 * ms)
                val rsum = patterns[ka + 3] + patterns[kb + 3] + patterns[kc + 3]
                if (balance < bestBalance) {
                    bestBalance = balance; balancedA = xa; balancedB = xb; balancedC = xc
                    biggestSide = ml
                    balancedCount = rsum
                }
                if (n <= 8) {
                    val relative = balance / ml
                    // Lower is better, and higher counts pull the score down: relative 0.1 with
                    // counts summing to 20 gives −0.1.
                    val score = relative - 0.01 * rsum
                    // The negated comparison also accepts a NaN score, which plain
                    // `score < bestScore` would not.
                    if (!(score >= bestScore)) {
                        scoredRelative = relative; bestScore = score; scoredA = xa; scoredB = xb; scoredC = xc
                        scoredCount = rsum
                    }
                }
            }
        }
    }
    if (balancedA < 0) return false
    val q = bestBalance / biggestSide
    // The scored triple replaces the balanced one in two cases. With up to 7 candidates, it does
    // when the balanced triple's relative balance lies between 0.08 and 0.12. With exactly 8, it
    // does when its count sum is 2 to 4 times the balanced one's.
    val preferScored = n <= 7 && q in 0.08..0.12 || (n > 7 && n <= 8 && scoredCount in balancedCount * 2..balancedCount * 4)
    var first = balancedA
    var second = balancedB
    var third = balancedC
    var quality = q
    if (preferScored) {
        first = scoredA
        second = scoredB
        third = scoredC
        quality = scoredRelative
    }
    val slot = polarity * 4
    tmp64[slot] = first.toDouble()
    tmp64[slot + 1] = second.toDouble()
    tmp64[slot + 2] = third.toDouble()
    tmp64[slot + 3] = quality
    return true
}

/**
 * Runs exclusion and both polarity picks, then returns the better polarity's triple, with inverted
 * set for polarity 1, or null if neither polarity yields one.
 */
fun QRScanner.pickMandatory(layer: Layer): Finder.Triple? {
    exclude(layer)
    val first = pickPolarity(layer, 0)
    val second = pickPolarity(layer, 1)
    if (!first && !second) return null
    val scores = tmp64
    val patterns = layer.patterns
    var light = 0
    if (second) {
        val ga = if (first) patterns[scores[0].toInt() * 4 + 3] + patterns[scores[1].toInt() * 4 + 3] + patterns[scores[2].toInt() * 4 + 3] else 0.0
        val gb = patterns[scores[4].toInt() * 4 + 3] + patterns[scores[5].toInt() * 4 + 3] + patterns[scores[6].toInt() * 4 + 3]
        // When both succeed, compares (quality + 0.1) per count sum by cross-multiplying. With q0
        // = 0.1, ga = 6, q1 = 0.2, gb = 12: 0.3·6 = 1.8 < 0.2·12 = 2.4, so polarity 1 wins. When
        // only polarity 1 succeeds, the short-circuit means slots 0–3 are never read.
        light = if (!first || (scores[7] + 0.1) * ga < (scores[3] + 0.1) * gb) 1 else 0
    }
    val v = light * 4
    val a = scores[v].toInt()
    val b = scores[v + 1].toInt()
    val c = scores[v + 2].toInt()
    // The sum, minimum and maximum of three distinct indices determine the set, which lets nextSet
    // skip this same triple.
    layer.pickSum = a + b + c
    layer.pickLo = Math.min(a, Math.min(b, c))
    layer.pickHi = Math.max(a, Math.max(b, c))
    val t = makeTriple(layer, a, b, c)
    t.inverted = light == 1
    return t
}

// Candidate sets are kept in a bounded max-heap on quality, then heap-sorted ascending.
fun QRScanner.buildSchedule(layer: Layer) {
    // Runs only once per layer. Exclusions made later are handled by nextSet, not by rebuilding.
    if (layer.setsReady) return
    layer.setsReady = true
    layer.setCount = 0
    layer.setCursor = 0
    val total = layer.patternCount
    var free = 0
    for (i in 0 until total) if (layer.state[i].toInt() and 2 == 0) free++
    if (free < 3) return
    val patterns = layer.patterns
    val top = tmp32
    // With more than five free patterns, stricter size, side-length and angle filters apply.
    val cautious = free > 5
    for (i in 0 until layer.patternCount - 2) {
        val st = layer.state[i].toInt()
        if (st and 2 != 0) continue
        val g = if (st and 1 != 0) 1 else 0
        val ka = i * 4
        val radius = patterns[ka + 2] * 177 * 1.5
        val radius2 = radius * radius
        var n = 0
        for (j in i + 1 until total) {
            val st2 = layer.state[j].toInt()
            if (st2 and 2 != 0 || (if (st2 and 1 != 0) 1 else 0) != g) continue
            val kb = j * 4
            val mn = Math.min(patterns[ka + 2], patterns[kb + 2])
            val mx = Math.max(patterns[ka + 2], patterns[kb + 2])
            if (cautious && mx > mn * 2.4 + 2.0 / 7.0) continue
            val dx = patterns[ka] - patterns[kb]
            val dy = patterns[ka + 1] - patterns[kb + 1]
            val d = dx * dx + dy * dy
            if (d > radius2) continue
            // Keeps at most 15 neighbours of i, ranked by squared distance divided by count, so
            // near, strong patterns win.
            n = retain(j, d / patterns[kb + 3], n, 15)
        }
        // Pairs of retained neighbours form triples with i; since neighbours have higher indices,
        // a triple is only built from its lowest index.
        for (x in 0 until n - 1) {
            val xa = top[x]
            val ka2 = xa * 4
            val dab = Homography.dist2(patterns, ka, ka2)
            for (y in x + 1 until n) {
                val xb = top[y]
                val kb2 = xb * 4
                val dbc = Homography.dist2(patterns, ka2, kb2)
                val dac = Homography.dist2(patterns, ka, kb2)
                val ms = Math.min(dab, Math.min(dbc, dac))
                val ml = Math.max(dab, Math.max(dbc, dac))
                val mm = dbc + dab + dac - ms - ml
                if (ms == 0.0 || java.lang.Double.isNaN(ms) || mm == 0.0 || java.lang.Double.isNaN(mm)) continue
                // The sides are squared, so this limits the two shorter sides to a length ratio of
                // at most 2.
                if (cautious && (ms > 4 * mm || mm > 4 * ms)) continue
                val gm = Math.sqrt(ms)
                val gl = Math.sqrt(mm)
                val ratio = (gm + gl) / ((patterns[ka + 2] + patterns[ka2 + 2] + patterns[kb2 + 2]) / 3 * 2) + 7
                if (ratio < 16.8 || ratio > 265.5) continue
                // Law of cosines for the angle between the two shorter sides. |cos| ≤ 0.5 keeps
                // that angle between 60° and 120°; a right angle gives 0.
                val cosine = (ms + mm - ml) / (2 * Math.sqrt(ms * mm))
                if (cautious && Math.abs(cosine) > 0.5) continue
                val rsum = patterns[ka + 3] + patterns[ka2 + 3] + patterns[kb2 + 3]
                // Equals twice the longer of the two shorter sides, divided by the count sum.
                // Sides 30 and 40 with counts summing to 10 give 80 / 10 = 8; lower is better.
                val quality = (gm + gl + Math.abs(gm - gl)) / rsum
                val sets = layer.sets
                var at = layer.setCount
                // Bounded max-heap of 256 rows. Until full, rows are appended and sifted up. Once
                // full, a set no better than the root is dropped; otherwise it overwrites the root
                // and is sifted down.
                if (at < 256) {
                    layer.setCount++
                } else {
                    if (quality >= sets[0]) continue
                    at = 0
                }
                var row = at * 5
                sets[row] = quality
                sets[row + 1] = if (g == 0) 0.0 else 1.0
                sets[row + 2] = i.toDouble()
                sets[row + 3] = xa.toDouble()
                sets[row + 4] = xb.toDouble()
                while (true) {
                    if (at == 0) { siftDown(layer, layer.setCount); break }
                    val up = (at - 1) shr 1
                    if (sets[up * 5] >= sets[row]) break
                    swapSet(layer, up, at)
                    at = up
                    row = up * 5
                }
            }
        }
    }
    // Heap sort: moving the maximum to the end at each step leaves the rows in ascending quality,
    // best first.
    for (i in layer.setCount - 1 downTo 1) {
        swapSet(layer, 0, i)
        siftDown(layer, i)
    }
}

/**
 * Returns the next scheduled triple from the persistent cursor, or null when the schedule is
 * exhausted; successive calls never repeat a row.
 */
fun QRScanner.nextSet(layer: Layer): Finder.Triple? {
    val sets = layer.sets
    while (layer.setCursor < layer.setCount) {
        val row = layer.setCursor++ * 5
        val xa = sets[row + 2].toInt()
        val xb = sets[row + 3].toInt()
        val xc = sets[row + 4].toInt()
        // Skips sets with a member that was excluded after the schedule was built.
        if (layer.state[xa].toInt() and 2 != 0 || layer.state[xb].toInt() and 2 != 0 || layer.state[xc].toInt() and 2 != 0) continue
        val sum = xa + xb + xc
        val lo = Math.min(xa, Math.min(xb, xc))
        val hi = Math.max(xa, Math.max(xb, xc))
        // Skips the triple that pickMandatory already returned for this layer.
        if (sum == layer.pickSum && lo == layer.pickLo && hi == layer.pickHi) continue
        val t = makeTriple(layer, xa, xb, xc)
        t.inverted = sets[row + 1] != 0.0
        return t
    }
    return null
}
