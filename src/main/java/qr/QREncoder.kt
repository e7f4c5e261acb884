/*
 * Encodes text into a QR symbol and renders it as modules, text, SVG, GIF or a data URL. Each
 * public call runs prepare, which validates the options, picks a mode and the smallest fitting
 * version, draws the modules and maps pixels to modules, then passes the Raster to Renderers.
 */
package qr

object QREncoder {

    /**
     * maxSize caps the rendered width and height in pixels.
     */
    private enum class Output(val maxSize: Int) {
        RAW(1024),
        ASCII(4096),
        TERM(1024),
        SVG(1024),
        GIF(4096),
        DATA_URL(4096),
    }

    fun encodeRaw(text: String, options: EncodeOptions = EncodeOptions()): Array<BooleanArray> =
        Renderers.raw(prepare(text, options, Output.RAW))

    fun encodeAscii(text: String, options: EncodeOptions = EncodeOptions()): String =
        Renderers.ascii(prepare(text, options, Output.ASCII))

    fun encodeTerm(text: String, options: EncodeOptions = EncodeOptions()): String =
        Renderers.term(prepare(text, options, Output.TERM))

    fun encodeSvg(text: String, options: EncodeOptions = EncodeOptions()): String =
        Renderers.svg(prepare(text, options, Output.SVG), options.optimize)

    fun encodeGif(text: String, options: EncodeOptions = EncodeOptions()): ByteArray =
        Renderers.gif(prepare(text, options, Output.GIF))

    fun encodeDataUrl(text: String, options: EncodeOptions = EncodeOptions()): String =
        Renderers.dataUrl(Renderers.gif(prepare(text, options, Output.DATA_URL)))

    private fun prepare(text: String, o: EncodeOptions, output: Output): Raster {
        val version = o.version
        require(version == null || version in 1..40) { "Invalid version=$version. Expected number [1..40]" }
        val ecc = o.ecc
        val mode = o.encoding ?: Segments.detectType(text)
        if (mode != Encoding.BYTE) {
            val alphabet = if (mode == Encoding.NUMERIC) 10 else 45
            for (i in text.indices) {
                val c = text[i]
                // Characters outside ASCII map to -1 and always fail the range check; NUMERIC
                // accepts only values below 10 and ALPHANUMERIC only values below 45.
                val d = if (c.code < 128) Segments.ALNUM_VAL[c.code] else -1
                require(d in 0..<alphabet) {
                    "Unknown letter: \"${String(Character.toChars(text.codePointAt(i)))}\". " +
                            "Allowed: ${"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ \$%*+-./:".substring(0, alphabet)}"
                }
            }
        }
        val mask = o.mask
        require(mask == null || mask in 0..7) { "invalid mask=$mask" }
        val encoder = o.textEncoder
        // Early byte-mode check against the chosen version, or 40 when none is set, on both the
        // UTF-16 length and the UTF-8 length; a custom encoder skips this check and relies on
        // prepareFits.
        if (mode == Encoding.BYTE && encoder == null) {
            val capacity = Segments.byteCapacity(version ?: 40, ecc)
            require(text.length <= capacity && Utf8.length(text) <= capacity) { "Capacity overflow" }
        }
        val utf8Bytes = if (mode == Encoding.BYTE) (encoder ?: Utf8::encode)(text) else null
        val length = utf8Bytes?.size ?: text.length
        val dataLength = when (mode) {
            // These are the payload bits. Numeric mode packs 3 digits into 10 bits, with 4 or 7
            // bits for a remainder, so 8 digits take 27 bits. Alphanumeric mode packs pairs into
            // 11 bits, so 5 characters take 28 bits.
            Encoding.NUMERIC -> (length / 3) * 10 + intArrayOf(0, 4, 7)[length % 3]
            Encoding.ALPHANUMERIC -> (length / 2) * 11 + (length % 2) * 6
            Encoding.BYTE -> length * 8
        }
        val v = when {
            // Without a version, the lowest one in 1..40 that fits is used; an explicit version
            // must fit on its own.
            version == null -> (1..40).firstOrNull { prepareFits(mode, length, dataLength, ecc, it) }
                ?: throw IllegalArgumentException("Capacity overflow")

            prepareFits(mode, length, dataLength, ecc, version) -> version
            else -> throw IllegalArgumentException("Capacity overflow")
        }
        val data = Segments.encodeData(v, ecc, text, mode, utf8Bytes)
        val modules = Symbol.draw(v, ecc, data, mask)
        require(o.border >= 0) { "invalid border=${o.border}" }
        require(o.scale in 1..1024) { "invalid scale factor: ${o.scale}" }
        val size = modules.size
        // Long arithmetic keeps a large border from overflowing; a 21-module symbol with border 2
        // and scale 8 gives 200 pixels.
        val baseSize = size.toLong() + o.border * 2L
        val pixelSize = baseSize * o.scale
        require(pixelSize <= output.maxSize) {
            "invalid opts: output is ${pixelSize}x${pixelSize} (max ${output.maxSize}), reduce border/scale"
        }
        val out = pixelSize.toInt()
        // Maps each output pixel to its module index, or -1 inside the border
        val map = IntArray(out) { x ->
            val p = (x / o.scale) - o.border
            if (p < 0 || p >= size) -1 else p
        }
        return Raster(modules, out, map)
    }

    private fun prepareFits(mode: Encoding, length: Int, dataLength: Int, ecc: ErrorCorrection, v: Int): Boolean {
        val counter = Segments.lengthBits(v, mode)
        // The count field must hold the length, so 8 count bits reject 256 or more. The mode
        // indicator, count and data bits together must then fit the capacity.
        if (length >= 1 shl counter) return false
        return dataLength + counter + 4 <= Segments.capacity(v, ecc).capacity
    }
}
