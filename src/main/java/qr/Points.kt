package qr

/** A position in image pixels. */
data class Point(val x: Double, val y: Double)

/** Axis-aligned box around the symbol, in image pixels. */
data class BoundingBox(val x: Double, val y: Double, val width: Double, val height: Double)

/**
 * What the scanner located for one symbol: the three finders, the bottom-right corner estimate, the
 * alignment patterns it used, the symbol's four corners, the quiet zone outline and their bounds.
 */
data class FinderPoints(
    val topLeft: FinderPoint,
    val topRight: FinderPoint,
    val bottomRight: Point,
    val bottomLeft: FinderPoint,
    val alignment: List<FinderPoint>,
    val corners: List<Point>,
    val quiet: List<Point>,
    val bounds: BoundingBox,
)
