package qr

import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Geometry helpers. A map is a row-major 3x3 matrix m applied as
 * x' = (m0 x + m1 y + m2) / (m6 x + m7 y + m8), y' = (m3 x + m4 y + m5) / (m6 x + m7 y + m8).
 */
object Homography {
    /** Rounds half up, as JavaScript's Math.round does: -2.5 gives -2. */
    fun jsRound(x: Double): Double = floor(x + 0.5)

    fun distance(x0: Double, y0: Double, x1: Double, y1: Double): Double {
        val dx = x1 - x0
        val dy = y1 - y0
        return sqrt(dx * dx + dy * dy)
    }

    /** Squared distance of the points stored at a and b (x, then y) in p. */
    fun dist2(p: DoubleArray, a: Int, b: Int): Double {
        val dx = p[a] - p[b]
        val dy = p[a + 1] - p[b + 1]
        return dx * dx + dy * dy
    }

    fun mapX(m: DoubleArray, x: Double, y: Double): Double = (m[0] * x + m[1] * y + m[2]) / (m[6] * x + m[7] * y + m[8])

    fun mapY(m: DoubleArray, x: Double, y: Double): Double = (m[3] * x + m[4] * y + m[5]) / (m[6] * x + m[7] * y + m[8])

    /** Stores the corners of a quad in the order of the unit square: (0,0), (1,0), (1,1), (0,1). */
    fun packQuad(out: DoubleArray, x0: Double, y0: Double, x1: Double, y1: Double, x2: Double, y2: Double, x3: Double, y3: Double) {
        out[0] = x0; out[1] = y0; out[2] = x1; out[3] = y1
        out[4] = x2; out[5] = y2; out[6] = x3; out[7] = y3
    }

    /** Writes into out the map from the unit square onto the quad packed in q. */
    fun squareToQuad(out: DoubleArray, q: DoubleArray) {
        val x0 = q[0]; val y0 = q[1]; val x1 = q[2]; val y1 = q[3]
        val x2 = q[4]; val y2 = q[5]; val x3 = q[6]; val y3 = q[7]
        val dx3 = x0 - x1 + x2 - x3
        val dy3 = y0 - y1 + y2 - y3
        var g = 0.0
        var h = 0.0
        if (dx3 != 0.0 || dy3 != 0.0) {
            val dx1 = x1 - x2; val dx2 = x3 - x2
            val dy1 = y1 - y2; val dy2 = y3 - y2
            val den = dx1 * dy2 - dx2 * dy1
            g = (dx3 * dy2 - dx2 * dy3) / den
            h = (dx1 * dy3 - dx3 * dy1) / den
        }
        out[0] = x1 - x0 + g * x1; out[1] = x3 - x0 + h * x3; out[2] = x0
        out[3] = y1 - y0 + g * y1; out[4] = y3 - y0 + h * y3; out[5] = y0
        out[6] = g; out[7] = h; out[8] = 1.0
    }

    /** Writes into out the adjugate of m, its inverse up to scale. */
    fun adjugate(out: DoubleArray, m: DoubleArray) {
        val a = m[0]; val b = m[1]; val c = m[2]
        val d = m[3]; val e = m[4]; val f = m[5]
        val g = m[6]; val h = m[7]; val i = m[8]
        out[0] = e * i - f * h; out[1] = c * h - b * i; out[2] = b * f - c * e
        out[3] = f * g - d * i; out[4] = a * i - c * g; out[5] = c * d - a * f
        out[6] = d * h - e * g; out[7] = b * g - a * h; out[8] = a * e - b * d
    }

    /** out = a · b, so the product applies b first; out may be a or b. */
    fun ptMul(out: DoubleArray, a: DoubleArray, b: DoubleArray) {
        val r = DoubleArray(9)
        for (row in 0..2) for (col in 0..2) {
            r[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col]
        }
        r.copyInto(out)
    }

    fun cbrt(x: Double): Double = Math.cbrt(x)

    /** The symbol size (17 + 4 · version) nearest to an estimated module count. */
    fun snapSize(estimate: Double): Int = (17.0 + 4.0 * jsRound((estimate - 17.0) / 4.0)).toInt()
}
