/*
 * Returns the text of the first QR symbol decoded from an image, or throws a typed exception. Each
 * path builds or reuses a QRScanner, feeds it the image, decodes, and calls clean in finally.
 */
package qr

object QRDecoder {
    @Volatile
    private var scanner: QRScanner? = null

    fun decode(image: Image): String = synchronized(this) {
        // The cached scanner is reused only when both dimensions match exactly; any other size
        // replaces it.
        val s = scanner?.takeIf { image.width == it.maxWidth && image.height == it.maxHeight }
                ?: QRScanner(image.width, image.height).also { scanner = it }
        try {
            s.addImage(image)
            val codes = s.decode()
            // A decode that yields no codes and records no failure is reported as a missing
            // finder.
            if (codes.isNotEmpty()) codes[0] else throwFor(s.lastFailure ?: Fail.FINDER)
        } finally {
            s.clean()
        }
    }

    fun decode(width: Int, height: Int, data: ByteArray): String = decode(Image(width, height, data))

    fun decode(image: Image, options: DecodeOptions): String {
        val format = options.format ?: image.format
        // The image is checked before a scanner is allocated, using the overriding format if one
        // is given.
        QRScanner.validateImage(image.width, image.height, image.data, format, 0, 0, image.width, image.height)

        val s = QRScanner(image.width, image.height, options)
        try {
            s.addImage(image.width, image.height, image.data, format)
            val codes = s.decode()
            if (codes.isNotEmpty()) return codes[0]
            throwFor(s.lastFailure ?: Fail.FINDER)
        } finally {
            s.clean()
        }
    }

    fun decodeBatch(
        images: List<Image>,
        options: DecodeOptions = DecodeOptions(),
        maxWidth: Int = 3840,
        maxHeight: Int = 3840,
    ): List<BatchResult> {
        // One scanner sized by maxWidth and maxHeight serves every image; an exception on one
        // image becomes that image's result and the loop goes on.
        val s = QRScanner(maxWidth, maxHeight, options)
        val out = ArrayList<BatchResult>(images.size)
        try {
            for (image in images) {
                val result = try {
                    val format = options.format ?: image.format
                    s.addImage(image.width, image.height, image.data, format)
                    BatchResult(s.decode(true), s.lastFailure)
                } catch (error: Exception) {
                    BatchResult(emptyList(), null, error)
                }
                out.add(result)
            }
        } finally {
            s.clean()
        }
        return out
    }

    /**
     * FINDER, VERSION and FORMAT get their own exception types; any other Fail becomes the generic
     * QRDecodingException.
     */
    private fun throwFor(fail: Fail): Nothing = throw when (fail) {
        Fail.FINDER -> FinderNotFoundException(fail.tag)
        Fail.VERSION -> InvalidVersionException(fail.tag)
        Fail.FORMAT -> InvalidFormatException(fail.tag)
        else -> QRDecodingException(fail.tag)
    }
}
