/*
 * Converts caller frames into an 8-bit luminance arena and finds and decodes QR symbols in it.
 * Frames arrive through addImage or processImage, which validate and convert pixels through
 * copyLuma, then stage records the real size on every pyramid layer. decode repeatedly runs scan,
 * which lazily downsamples the smaller layers and binarizes each layer once per frame. It then
 * tries finder triples from the smallest layer to full resolution and projects each triple to read
 * a symbol. Public calls are serialized by the operation guard, and decode fails its check unless
 * a frame has been staged since construction or the last clean.
 */
package qr

/**
 * The stride argument multiplies the arena size, so luma can hold frames whose pixels take more
 * than one byte; processImage then converts such frames in place.
 */
class QRScanner(
    val maxWidth: Int,
    val maxHeight: Int,
    val options: DecodeOptions,
    stride: Int = 1,
) {
    /**
     * Defaults to a time limit of 1000/60, about 16.7 ms, and a stride of 1.
     */
    constructor(maxWidth: Int, maxHeight: Int, effort: Int = 1, timeLimitMs: Double = 1000.0 / 60.0, nativeLimit: Int = Int.MAX_VALUE, textDecoder: ((ByteArray, Int) -> String)? = null) : this(
        maxWidth,
        maxHeight,
        DecodeOptions(effort = effort, timeLimitMs = timeLimitMs, nativeLimit = nativeLimit, textDecoder = textDecoder)
    )

    companion object {
        // 67108864 is 64 × 1024 × 1024; it caps maxWidth × maxHeight × stride, the size of the
        // luma allocation.
        private const val MAX_ARENA_BYTES = 67108864
        private const val MAX_IMAGE_SIDE = 4096

        private fun validateSize(width: Int, height: Int, name: String) {
            require(width > 0 && height > 0) { "$name expected positive width and height" }
            require(width <= MAX_IMAGE_SIDE && height <= MAX_IMAGE_SIDE) { "$name expected width and height <= $MAX_IMAGE_SIDE, got ${width}x$height" }
        }

        // Returns the format to use: an explicit format is checked against the buffer layout, and
        // with no format one is inferred from the buffer length.
        internal fun validateImage(width: Int, height: Int, data: ByteArray, pixelFormat: PixelFormat?, offset: Int, stride: Int, maxWidth: Int, maxHeight: Int): PixelFormat {
            validateSize(width, height, "\"img\"")
            require(width <= maxWidth && height <= maxHeight) { "\"img\" expected dimensions <= ${maxWidth}x$maxHeight, got ${width}x$height" }
            val area = width * height
            // An offset or stride of zero means tightly packed rows starting at index 0; any
            // non-zero value takes the bounds-checked path.
            val sparse = offset != 0 || stride != 0
            if (pixelFormat != null) {
                val step = pixelFormat.step
                if (sparse) {
                    val rowBytes = step * width
                    val rowStride = if (stride == 0) rowBytes else stride
                    // The last row ends at offset + (height-1)·rowStride + rowBytes, summed in
                    // Long so large strides cannot wrap. Example: width 10, height 4, step 3,
                    // stride 32, offset 2 gives 2 + 96 + 30 = 128, so at least 128 bytes are
                    // needed.
                    require(offset >= 0 && rowStride >= rowBytes && offset.toLong() + (height - 1).toLong() * rowStride.toLong() + rowBytes <= data.size.toLong()) {
                        "\"img.data\" expected valid offset/stride for format=$pixelFormat, got offset=$offset, stride=$stride, length=${data.size}"
                    }
                } else {
                    val needed = area * step
                    // Formats of one or two bytes per pixel accept trailing extra bytes, and wider
                    // ones must match exactly: a 4×4 image at step 1 passes with 24 bytes, while
                    // at step 3 it needs exactly 48.
                    val packed = step <= 2
                    require((packed && data.size >= needed) || (!packed && data.size == needed)) {
                        "\"img.data\" expected ${if (packed) "at least " else ""}$needed bytes for format=$pixelFormat, got ${data.size}"
                    }
                }
                return pixelFormat
            }
            require(!sparse) { "\"img.data\" offset/stride require an explicit format" }
            // Example: a 100×50 image is RGB at 15000 bytes and RGBA at 20000 bytes, and any other
            // length throws.
            return when (data.size) {
                area * 3 -> PixelFormat.RGB
                area * 4 -> PixelFormat.RGBA
                else -> throw IllegalArgumentException("\"img.data\" expected ${area * 3} or ${area * 4} bytes without format, got ${data.size}")
            }
        }

    }

    internal val effort: Int
    internal val timeLimit: Double
    internal val textDecoder = options.textDecoder
    /**
     * Read only by stage, where full-resolution searching is allowed when the smaller side is at
     * most this value or below 128.
     */
    var nativeLimit = options.nativeLimit
    /**
     * The conversion target, which is also the backing array of layer 0.
     */
    val luma: ByteArray
    var width = 0
        private set
    var height = 0
        private set
    /**
     * Set by stage and cleared only by clean; scan refuses to run while it is false.
     */
    internal var staged = false
    /**
     * False after stage, so the first scan rebuilds the downsampled layers from the new luma.
     */
    internal var resized = false
    /**
     * Counts patterns marked with state bit 2 by successful decodes of the current frame; while
     * non-zero, scan skips the edge-pitch skew estimate.
     */
    internal var blocked = 0
    private var inFlight = false
    /**
     * Remaining retry-schedule attempts in this decode; Int.MAX_VALUE means unlimited and is never
     * decremented.
     */
    internal var retries = 0
    internal var retryStart = 0.0

    var lastFailure: Fail? = null
        private set
    internal val map = DoubleArray(9)
    internal val from = DoubleArray(9)
    internal val to = DoubleArray(9)
    internal val tmp32 = IntArray(208)
    internal val tmp64 = DoubleArray(282)
    internal val remainder = IntArray(8)
    internal var grid = IntArray(0)
    internal var tmp8 = IntArray(0)
    internal var codewords = IntArray(0)
    /**
     * Side length in modules of the last decoded grid, which is stored row-major in grid.
     */
    internal var decodedSize = 0
    internal var invertedProjection = false
    internal val payload = Payload(textDecoder)
    internal val finePlane = Plane(ByteArray(0), IntArray(0), 0, 0, 0, 0)
    internal val triple = Finder.Triple()
    internal val layers: List<Layer>
    internal var points: FinderPoints? = null
    internal var alignX = 0.0
    internal var alignY = 0.0
    /**
     * Failure reason left by the most recent scan; decode copies it into lastFailure.
     */
    internal var fail = Fail.FINDER

    init {
        val e = options.effort
        val t = options.timeLimitMs
        val n = options.nativeLimit
        validateSize(maxWidth, maxHeight, "\"maxSize\"")
        require(stride >= 1) { "\"stride\" expected positive safe integer, got $stride" }
        // Computed in Long so an overflowing product still fails: 4096 × 4096 × 4 equals the cap
        // and passes, while stride 5 throws.
        val bytes = maxWidth.toLong() * maxHeight * stride
        require(bytes <= MAX_ARENA_BYTES) { "input arena expected <= $MAX_ARENA_BYTES bytes, got ${maxWidth * maxHeight}*$stride" }
        require(e >= 1) { "invalid effort=$e" }
        // NaN fails the non-negative test, so only non-negative numbers or positive infinity pass.
        require(t >= 0.0 && (t.isFinite() || t == Double.POSITIVE_INFINITY)) { "invalid timeLimit=$t" }
        require(n >= 0) { "invalid nativeLimit=$n" }
        effort = e
        timeLimit = t
        luma = ByteArray(bytes.toInt())
        val ls = ArrayList<Layer>(4)
        var w = maxWidth
        var h = maxHeight
        var i = 0
        // Layer 0 is always added and each further halving only while its smaller side is at least
        // 64. Example: 640×480 gives 640×480, 320×240 and 160×120, then stops because 80×60 has a
        // side below 64.
        while (i < 4 && (i == 0 || minOf(w, h) >= 64)) {
            ls.add(Layer(i, w, h, if (i == 0) luma else ByteArray(w * h)))
            w = w shr 1
            h = h shr 1
            i++
        }
        layers = ls
    }

    /**
     * Callbacks run inside decode, so a callback that re-enters the scanner fails this check. The
     * finally block clears the flag even when the body throws.
     */
    private inline fun <T> operation(body: () -> T): T {
        check(!inFlight) { "scanner operation already in flight" }
        inFlight = true
        return try {
            body()
        } finally {
            inFlight = false
        }
    }

    /**
     * A format in options takes precedence over the format carried by the image.
     */
    fun addImage(img: Image) = addImage(img.width, img.height, img.data, options.format ?: img.format)

    fun addImage(
        width: Int, height: Int, data: ByteArray,
        pixelFormat: PixelFormat? = options.format, offset: Int = 0, stride: Int = 0
    ) = operation {
        copyLuma(width, height, data, pixelFormat, offset, stride)
        stage(width, height)
    }

    /**
     * Reads from luma itself, so the caller must have written the frame there first. For
     * multi-byte pixels each output byte lands at or before the bytes still to be read, which lets
     * the conversion run in place.
     */
    fun processImage(width: Int, height: Int, pixelFormat: PixelFormat = PixelFormat.I420, offset: Int = 0, stride: Int = width * pixelFormat.step) = operation {
        copyLuma(width, height, luma, pixelFormat, offset, stride)
        stage(width, height)
    }

    @Deprecated("use processImage", ReplaceWith("processImage(width, height)"))
    fun processLuma(width: Int, height: Int) = processImage(width, height)

    /**
     * Zeroes every buffer that held pixels, bitmaps, grids or payload and clears staged, so decode
     * needs a new frame before it can run again.
     */
    fun clean() = operation {
        payload.clean()
        luma.fill(0)
        grid.fill(0)
        tmp8.fill(0)
        codewords.fill(0)
        tmp32.fill(0)
        tmp64.fill(0.0)
        remainder.fill(0)
        map.fill(0.0)
        from.fill(0.0)
        to.fill(0.0)
        for (layer in layers) {
            layer.bitmap.fill(0)
            layer.blocks.fill(0)
            layer.cuts.fill(0)
            // Layer 0 shares luma, which was already filled.
            if (layer.luma !== luma) layer.luma.fill(0)
            layer.patterns.fill(0.0)
            layer.state.fill(0)
            layer.sets.fill(0.0)
            layer.blockWidth = 0
            layer.blockHeight = 0
            layer.width = 0
            layer.height = 0
            layer.words = 0
            layer.patternCount = 0
            layer.setCount = 0
            layer.setCursor = 0
            layer.used = false
            layer.search = false
            layer.found = false
            layer.setsReady = false
        }
        width = 0
        height = 0
        staged = false
        resized = false
        blocked = 0
        points = null
    }

    /**
     * Geometry comes from the actual frame, which may be smaller than the arena. Example: width
     * 100 gives 4 32-bit words and 13 eight-pixel blocks per row. A layer whose smaller side drops
     * below 64 is marked unused with zero size.
     */
    internal fun stage(width: Int, height: Int) {
        this.width = width
        this.height = height
        var w = width
        var h = height
        for (i in layers.indices) {
            val layer = layers[i]
            layer.used = i == 0 || minOf(w, h) >= 64
            // Downsampled layers are always searched when used; full resolution is searched only
            // for small frames or within nativeLimit.
            layer.search = layer.used && (i > 0 || minOf(w, h) <= nativeLimit || minOf(w, h) < 128)
            layer.width = if (layer.used) w else 0
            layer.height = if (layer.used) h else 0
            layer.words = if (layer.used) (w + 31) ushr 5 else 0
            layer.blockWidth = if (layer.used) (w + 7) ushr 3 else 0
            layer.blockHeight = if (layer.used) (h + 7) ushr 3 else 0
            layer.patternCount = 0
            layer.plane.w = layer.width
            layer.plane.h = layer.height
            layer.plane.bw = layer.blockWidth
            layer.ox = 0.0
            layer.oy = 0.0
            layer.found = false
            layer.setCount = 0
            layer.setCursor = 0
            layer.setsReady = false
            layer.pickSum = -1
            w = w shr 1
            h = h shr 1
        }
        staged = true
        resized = false
        blocked = 0
        retryStart = 0.0
        retries = 0
    }

    /**
     * Effort 1 leaves zero retries, so only the mandatory pass runs. With all set, scanning
     * repeats until a scan fails, and lastFailure then holds that failure. retryStart is set once,
     * so every scan in the call shares one time budget.
     */
    fun decode(all: Boolean = false): List<String> = operation {
        val out = ArrayList<String>()
        retryStart = now()
        retries = if (effort == Int.MAX_VALUE) Int.MAX_VALUE else effort - 1
        while (true) {
            val msg = scan()
            lastFailure = if (msg == null) fail else null
            if (msg != null) out.add(msg) else break
            if (!all) break
        }
        out
    }

    internal fun scan(): String? {
        check(staged) { "expected addImage before decode" }
        points = null
        var failure = Fail.FINDER
        var first = true
        ensureResized()
        // The first pass tries mandatory triples; later passes walk the retry schedule while budget remains.
        search@ while (true) {
            var miss = false
            // Walks layers from the smallest to full resolution.
            for (index in layers.indices.reversed()) {
                // The first pass always runs; later passes need a remaining retry and, unless the
                // limit is infinite, time left since retryStart.
                val budget = first || retries != 0 && (timeLimit == Double.POSITIVE_INFINITY || now() - retryStart < timeLimit)
                if (!budget) break@search
                val layer = layers[index]
                if (!layer.used || !layer.search) continue
                prepareLayer(layer)
                val chosen = if (first) pickMandatory(layer) else {
                    buildSchedule(layer)
                    nextSet(layer)
                }
                if (chosen == null) continue
                // Marks that this pass tried a triple; a retry pass that tries none ends the
                // search.
                miss = true
                if (!first && retries != Int.MAX_VALUE) retries--
                var skew = if (blocked == 0 && kotlin.math.abs(chosen.tr.y - chosen.tl.y) > kotlin.math.abs(chosen.tr.x - chosen.tl.x)) Finder.edgePitch(layer, chosen.tl, chosen.tr, chosen.inverted) else 0.0
                // Refitting happens when 7 + distance/skew reaches 45. Example: a distance of 190
                // with skew 5 gives 7 + 38 = 45, so the three patterns are refitted and the skew
                // is measured again. NaN or zero skew never triggers it.
                val retried = skew != 0.0 && !skew.isNaN() && 7.0 + Homography.distance(chosen.tl.x, chosen.tl.y, chosen.tr.x, chosen.tr.y) / skew >= 45.0
                if (retried) {
                    Finder.fitPattern(layer, chosen.tl, chosen.inverted)
                    Finder.fitPattern(layer, chosen.tr, chosen.inverted)
                    Finder.fitPattern(layer, chosen.bl, chosen.inverted)
                    Finder.refineTriple(layer, chosen)
                    skew = Finder.edgePitch(layer, chosen.tl, chosen.tr, chosen.inverted)
                }
                var result = projectWith(layer, chosen, skew)
                // A failed projection gets one refinement and second try, unless the refit above
                // already refined the triple.
                if (result == null && !retried && Finder.refineTriple(layer, chosen)) {
                    result = projectWith(layer, chosen, skew)
                }
                if (result != null) {
                    options.imageOnResult?.invoke(darkToImage(decodedSize, decodedSize) { x, y -> grid[y * decodedSize + x] })
                    // Example: a 21-module grid gives 3.5 / 14 = 0.25.
                    val size = 3.5 / (decodedSize - 7)
                    // Each pattern owns four doubles. The top-left records its position and the
                    // indices of its partners, the top-right its position and the size value, and
                    // the bottom-left its position.
                    layer.patterns[chosen.tlIndex * 4] = chosen.tl.x
                    layer.patterns[chosen.tlIndex * 4 + 1] = chosen.tl.y
                    layer.patterns[chosen.tlIndex * 4 + 2] = chosen.trIndex.toDouble()
                    layer.patterns[chosen.tlIndex * 4 + 3] = chosen.blIndex.toDouble()
                    layer.patterns[chosen.trIndex * 4] = chosen.tr.x
                    layer.patterns[chosen.trIndex * 4 + 1] = chosen.tr.y
                    layer.patterns[chosen.trIndex * 4 + 2] = size
                    layer.patterns[chosen.blIndex * 4] = chosen.bl.x
                    layer.patterns[chosen.blIndex * 4 + 1] = chosen.bl.y
                    // Only patterns not yet carrying bit 2 raise blocked. The masks 6 and 10 both
                    // set bit 2, plus bit 4 on the top-left and bit 8 on the others.
                    if ((layer.state[chosen.tlIndex].toInt() and 2) == 0) blocked++
                    if ((layer.state[chosen.trIndex].toInt() and 2) == 0) blocked++
                    if ((layer.state[chosen.blIndex].toInt() and 2) == 0) blocked++
                    layer.state[chosen.tlIndex] = (layer.state[chosen.tlIndex].toInt() or 6).toByte()
                    layer.state[chosen.trIndex] = (layer.state[chosen.trIndex].toInt() or 10).toByte()
                    layer.state[chosen.blIndex] = (layer.state[chosen.blIndex].toInt() or 10).toByte()
                    for (found in layers) if (found.found) exclude(found)
                    val text: String = result
                    points?.let { options.pointsOnDetect?.invoke(it, DecodeResult.Text(text)) }
                    return text
                }
                failure = fail
            }
            if (!first && !miss) break
            first = false
        }
        // Reports the failure from the last projection attempted, or FINDER when no triple was
        // tried.
        points?.let { options.pointsOnDetect?.invoke(it, DecodeResult.Failure(failure)) }
        fail = failure
        return null
    }

    /**
     * Converts the monotonic nanosecond clock to milliseconds.
     */
    private fun now(): Double = System.nanoTime() / 1E06

    /**
     * Each layer is rebuilt from the next larger one, stopping at the first unused layer, since
     * all smaller ones are unused too.
     */
    internal fun ensureResized() {
        if (resized) return
        for (index in 1 until layers.size) {
            val layer = layers[index]
            if (!layer.used) break
            layer.resizeFrom(layers[index - 1])
        }
        resized = true
    }

    /**
     * Runs at most once per layer per staged frame, because stage clears found. Blocks are
     * computed before the bitmap, and pattern finding runs after both.
     */
    internal fun prepareLayer(layer: Layer) {
        if (layer.found) return
        layer.computeBlocks()
        layer.computeBitmap()
        options.imageOnBitmap?.invoke(darkToImage(layer.width, layer.height) { x, y -> layer.bit(x, y) })
        layer.patternCount = 0
        Finder.find(layer)
        layer.found = true
    }

    /**
     * Builds an RGBA image where a dark cell becomes 0 and any other becomes 255, with opaque
     * alpha.
     */
    private inline fun darkToImage(width: Int, height: Int, dark: (Int, Int) -> Int): Image {
        val data = ByteArray(width * height * 4)
        var p = 0
        for (y in 0 until height) for (x in 0 until width) {
            val value = if (dark(x, y) != 0) 0 else 255
            data[p] = value.toByte()
            data[p + 1] = value.toByte()
            data[p + 2] = value.toByte()
            data[p + 3] = (-1).toByte()
            p += 4
        }
        return Image(width, height, data)
    }

    private fun copyLuma(width: Int, height: Int, data: ByteArray, pixelFormat: PixelFormat?, offset: Int, stride: Int) {
        val format = validateImage(width, height, data, pixelFormat, offset, stride, maxWidth, maxHeight)
        val step = format.step
        val area = width * height
        val rowStride = if (stride == 0) width * step else stride
        // The frame already sits in luma as tightly packed single bytes, so there is nothing to
        // copy.
        if (data === luma && offset == 0 && rowStride == width && step == 1) return
        if (step == 1 && rowStride == width) {
            System.arraycopy(data, offset, luma, 0, area)
            return
        }
        // Keeps the top 8 bits of each little-endian 16-bit sample. Example: with 10 bits, 0x3FF
        // shifted right by 2 gives 0xFF.
        val wideShift = format.bits - 8
        for (y in 0 until height) {
            var src = offset + y * rowStride
            var dst = y * width
            when (step) {
                1 -> System.arraycopy(data, src, luma, dst, width)
                2 -> for (x in 0 until width) {
                    luma[dst++] = (((data[src].toInt() and 0xff) or ((data[src + 1].toInt() and 0xff) shl 8)) ushr wideShift).toByte()
                    src += step
                }
                else -> for (x in 0 until width) {
                    // Weights the first and third bytes by 1 and the middle byte by 2, then
                    // divides by 4; any fourth byte is ignored. Example: (200, 100, 40) gives 440
                    // >> 2 = 110.
                    luma[dst++] = (((data[src].toInt() and 0xff) + (data[src + 1].toInt() and 0xff) * 2 + (data[src + 2].toInt() and 0xff)) shr 2).toByte()
                    src += step
                }
            }
        }
    }
}
