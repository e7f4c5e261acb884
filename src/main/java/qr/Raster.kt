/*
 * Holds a module matrix and a w-long index map whose negative entries fall outside it.
 */
package qr

class Raster(val m: Array<BooleanArray>, val w: Int, val map: IntArray)
