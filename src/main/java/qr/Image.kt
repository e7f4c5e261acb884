package qr

/** Pixels of one image; a null format is inferred from the data length (RGB or RGBA). */
class Image(val width: Int, val height: Int, val data: ByteArray, val format: PixelFormat? = null)
