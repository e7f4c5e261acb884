/*
 * Lists the accepted pixel layouts, each with a step and a sample bit depth; GRAY aliases I420.
 */
package qr

enum class PixelFormat(val step: Int, val bits: Int) {

    RGB(3, 8),
    RGBA(4, 8),
    RGBX(4, 8),
    BGRA(4, 8),
    BGRX(4, 8),

    I420(1, 8),
    I420A(1, 8),
    I422(1, 8),
    I444(1, 8),

    NV12(1, 8),

    I420P10(2, 10),
    I420P12(2, 12);

    companion object {
        @JvmField
        val GRAY = I420
    }
}
