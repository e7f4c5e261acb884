/*
 * A finder's centre, module size and corner points, held as vals.
 */
package qr

data class FinderPoint(val x: Double, val y: Double, val moduleSize: Double, val corners: List<Point>)
