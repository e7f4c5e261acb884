/*
 * Scores a square module grid by summing penalties for long same-colour runs, uniform 2x2 blocks,
 * dark/light imbalance and finder-like sequences. Rows and columns share the same loops because
 * the grid is also scanned as its transpose.
 */
package qr

import kotlin.math.abs
import kotlin.math.max

internal object Penalty {
    fun score(m: Array<BooleanArray>): Int {
        val n = m.size
        val t = Array(n) { BooleanArray(n) { j -> m[j][it] } }
        val grids = arrayOf(m, t)
        var result = 0
        // Runs of five or more same-coloured modules in rows and columns
        for (grid in grids) {
            for (row in grid) {
                var run = 1
                // Running i up to n flushes the run that reaches the row end; a run of 5 adds 3, a
                // run of 7 adds 5.
                for (i in 1..n) {
                    if (i < n && row[i] == row[i - 1]) {
                        run++
                    } else {
                        if (run >= 5) result += run - 2
                        run = 1
                    }
                }
            }
        }
        // Dark modules and 2x2 blocks of one colour
        var darkCount = 0
        var sameBlocks = 0
        for (y in 0 until n) {
            for (x in 0 until n) {
                if (m[y][x]) darkCount++
                if (x < n - 1 && y < n - 1 && m[y][x] == m[y][x + 1] && m[y][x] == m[y + 1][x] && m[y][x] == m[y + 1][x + 1]) {
                    sameBlocks++
                }
            }
        }

        // Deviation of the dark share from 50%, in steps of 5%
        val dev = abs(darkCount * 100 - n * n * 50)
        val step = n * n * 5
        // Rounds the excess beyond 5% up to whole 5% steps at 10 points each: n=21 with 265 dark
        // modules gives dev 4450 and step 2205, so 2 steps and 20 points; a deviation within 5%
        // adds nothing.
        result += sameBlocks * 3 + (max(0, dev - step) + step - 1) / step * 10
        // Finder-like patterns in either direction
        val pat0 = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
        val pat1 = pat0.reversedArray()
        for (grid in grids) {
            for (row in grid) {
                // Each 11-module window is checked against the pattern and its mirror, scoring 40
                // per match; rows shorter than 11 have no windows.
                for (i in 0..n - 11) {
                    var c0 = true
                    var c1 = true
                    for (v in 0..10) {
                        if (row[i + v] != pat0[v]) c0 = false
                        if (row[i + v] != pat1[v]) c1 = false
                    }
                    if (c0) result += 40
                    if (c1) result += 40
                }
            }
        }
        return result
    }
}
