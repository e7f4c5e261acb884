/*
 * Mutable holder for a byte array, an int array and four ints.
 */
package qr

class Plane(
    var d: ByteArray,
    var cut: IntArray,
    var w: Int,
    var h: Int,
    var bw: Int,
    var sh: Int,
)
