/*
 * Holds one level of an image pyramid: a grayscale luma buffer, its binarized one-bit-per-pixel
 * bitmap, and per-8x8-block levels and thresholds. resizeFrom fills luma by halving a larger
 * layer, computeBlocks reduces luma to one level per block, and computeBitmap turns 5x5
 * neighbourhoods of those levels into thresholds and sets a bit for every pixel at or below its
 * block's threshold. The caller sets width, height, words, blockWidth and blockHeight first and
 * must run computeBlocks before computeBitmap. All buffers are sized once for the largest frame
 * and reused. The remaining fields hold per-layer search state, and growFinders enlarges the
 * patterns and state arrays.
 */
package qr

/**
 * Integer division rounding up for non-negative operands, e.g. ceil(20, 8) = 3, so a partial
 * trailing block or word still gets a slot.
 */
private fun ceil(a: Int, b: Int): Int = (a + b - 1) / b

/**
 * Clamps into 0..max, pulling the last block back so its 8x8 window fits: with width 20, maxX is
 * 12 and block 2 at x 16 moves to 12, overlapping block 1. A negative max yields 0.
 */
private fun cap(value: Int, max: Int): Int = maxOf(minOf(value, max), 0)

/**
 * Clamps into 2..max so a five-row window centred on the block stays in the grid; a max below 2
 * still yields 2.
 */
private fun cap2(value: Int, max: Int): Int = maxOf(minOf(value, max), 2)

class Layer(val index: Int, maxWidth: Int, maxHeight: Int, val luma: ByteArray) {
    // Pixel size relative to layer 0, e.g. index 2 gives 4.
    val scale = 1 shl index
    var width = 0
    var height = 0
    // Row stride of bitmap in Ints; bit() and computeBitmap both index rows by it.
    var words = 0
    // Pixel x of row y is bit (x and 31) of word y * words + x / 32.
    val bitmap = IntArray(ceil(maxWidth, 32) * maxHeight)

    // Returns -1 outside the live width and height rather than throwing, 1 for a pixel at or below
    // its threshold, else 0; e.g. x = 37 reads word 1, bit 5.
    fun bit(x: Int, y: Int): Int =
        if (x < 0 || y < 0 || x >= width || y >= height) -1
        else (bitmap[y * words + (x ushr 5)] ushr (x and 31)) and 1

    val blocks = IntArray(ceil(maxWidth, 8) * ceil(maxHeight, 8))
    var blockWidth = 0
    var blockHeight = 0
    // Per-block thresholds written by computeBitmap, laid out like blocks.
    val cuts = IntArray(blocks.size)

    val plane = Plane(luma, cuts, maxWidth, maxHeight, ceil(maxWidth, 8), 3)

    // Initial candidate capacity: one per 7x7 cell, capped at 64.
    private val centers = minOf(64, ceil(maxWidth, 7) * ceil(maxHeight, 7))
    // Four doubles per candidate, with one state byte each.
    var patterns = DoubleArray(4 * centers)
    var state = ByteArray(centers)
    var patternCount = 0
    var found = false
    var used = false
    val sets = DoubleArray(4 * 320)
    var setCount = 0
    var setCursor = 0
    var setsReady = false
    var pickLo = 0
    var pickHi = 0
    var pickSum = -1
    var ox = 0.0
    var oy = 0.0
    var search = false

    // Averages each 2x2 source square with rounding, e.g. 10, 11, 11, 12 sum to 44 and (44 + 2)
    // shr 2 = 11. Output row y reads source rows 2y and 2y+1, so width and height must be at most
    // half of src's.
    fun resizeFrom(src: Layer) {
        val from = src.luma
        val to = luma
        val fromW = src.width
        val toW = width
        val toH = height
        for (y in 0 until toH) {
            val i = y shl 1
            var j = i * fromW
            var k = y * toW
            var x = 0
            while (x < toW) {
                val sum = (from[j].toInt() and 0xFF) + (from[j + 1].toInt() and 0xFF) +
                    (from[j + fromW].toInt() and 0xFF) + (from[j + fromW + 1].toInt() and 0xFF)
                to[k] = ((sum + 2) shr 2).toByte()
                j += 2
                k++
                x++
            }
        }
    }

    // Stores each block's mean luma, except in flat blocks (range 24 or less), which take half the
    // minimum, raised to a weighted mean of above (weight 2), left and upper-left when the minimum
    // is below it. Example: lo 100, hi 120 gives 50; neighbours 120, 100 and 80 give (240 + 100 +
    // 80) / 4 = 105, and 100 < 105, so 105 is stored. Row-major order matters because that mean
    // reads earlier blocks.
    fun computeBlocks() {
        // Frames under 8 pixels either way have windows that can run past luma, so they take the
        // bounds-checked path.
        if (width < 8 || height < 8) {
            blockSlow()
            return
        }
        val data = luma
        val stride = blockWidth
        val maxX = width - 8
        val maxY = height - 8
        for (by in 0 until blockHeight) {
            val y0 = cap(by * 8, maxY)
            for (bx in 0 until stride) {
                val x0 = cap(bx * 8, maxX)
                var j = width * y0 + x0
                var sum = 0
                var lo = 255
                var hi = 0
                for (py in 0 until 8) {
                    for (px in 0 until 8) {
                        val c = data[j + px].toInt() and 0xFF
                        sum += c
                        if (c < lo) lo = c
                        if (c > hi) hi = c
                    }
                    j += width
                }
                var avg = (sum / 64).toDouble()
                if (hi - lo <= 24) {
                    avg = lo / 2.0
                    if (by > 0 && bx > 0) {
                        val mid = (by - 1) * stride + bx
                        val mean = (2 * blocks[mid] + blocks[by * stride + bx - 1] + blocks[mid - 1]) / 4.0
                        if (lo < mean) avg = mean
                    }
                }
                blocks[stride * by + bx] = avg.toInt()
            }
        }
    }

    // Same rule as computeBlocks, but a window reaching past luma makes sum NaN and a non-flat
    // block then stores 0; a flat block still takes the low-based value.
    private fun blockSlow() {
        val data = luma
        val stride = blockWidth
        val maxX = width - 8
        val maxY = height - 8
        for (blockY in 0 until blockHeight) {
            val y0 = cap(blockY * 8, maxY)
            for (blockX in 0 until stride) {
                val x0 = cap(blockX * 8, maxX)
                var offset = width * y0 + x0
                var sum = 0.0
                var low = 255
                var high = 0
                for (yy in 0 until 8) {
                    for (xx in 0 until 8) {
                        val index = offset + xx
                        if (index >= data.size) {
                            sum = Double.NaN
                            continue
                        }
                        val value = data[index].toInt() and 255
                        sum += value
                        if (value < low) low = value
                        if (value > high) high = value
                    }
                    offset += width
                }
                var avg = Math.floor(sum / 64.0)
                if (high - low <= 24) {
                    avg = low / 2.0
                    if (blockY > 0 && blockX > 0) {
                        val above = (blockY - 1) * stride + blockX
                        val local = (2 * blocks[above] +
                            blocks[blockY * stride + blockX - 1] +
                            blocks[above - 1]) / 4.0
                        if (low < local) avg = local
                    }
                }
                blocks[stride * blockY + blockX] = if (avg.isNaN()) 0 else avg.toInt()
            }
        }
    }

    // Each block's threshold is the floor of the mean over a 5x5 window of block levels. Window
    // rows start at cap2(blockY, rows - 3) - 2, so the first three rows share rows 0 to 4. Columns
    // 0 to 2 share columns 0 to 4; from blockX 3 the window slides one column per block; the last
    // two columns keep the final window.
    fun computeBitmap() {
        // Clears only the live region.
        bitmap.fill(0, 0, words * height)
        val data = luma
        val stride = blockWidth
        val rows = blockHeight
        val rightBound = width - 8
        val bottomBound = height - 8
        val fitsFully = width >= 8 && height >= 8
        for (blockY in 0 until rows) {
            val y0 = cap(blockY * 8, bottomBound)
            val row = (cap2(blockY, rows - 3) - 2) * stride
            val col0 = column(row, stride)
            var col1 = column(row + 1, stride)
            var col2 = column(row + 2, stride)
            var col3 = column(row + 3, stride)
            var col4 = column(row + 4, stride)
            var sum = col0 + col1 + col2 + col3 + col4
            for (blockX in 0 until stride) {
                val x0 = cap(blockX * 8, rightBound)
                // slide the 5x5 block window one column to the right
                if (blockX in 3..stride - 3) {
                    val shifted = column(row + blockX + 2, stride)
                    sum = col1 + col2 + col3 + col4 + shifted
                    col1 = col2
                    col2 = col3
                    col3 = col4
                    col4 = shifted
                }
                val threshold = Math.floor(sum / 25.0)
                // Blocks read past the end come back as NaN; a NaN threshold stores 0 here and
                // compares against -1, so no pixel of that block is set.
                cuts[blockY * stride + blockX] = if (threshold.isNaN()) 0 else threshold.toInt()
                var source = width * y0 + x0
                // The eight bits of a block row sit at the pixel's bit offset; above 24 they spill
                // into the next word. With x0 = 28, bits 0 to 3 land in bits 28 to 31 and bits 4
                // to 7 go to bits 0 to 3 of the next word under carry mask (1 shl 4) - 1.
                val shift = x0 and 31
                val mask = 255 shl shift
                var destination = words * y0 + (x0 ushr 5)
                val compare = if (threshold.isNaN()) -1 else threshold.toInt()
                for (py in 0 until 8) {
                    var bits = 0
                    for (px in 0 until 8) {
                        val index = source + px
                        // When the frame is at least 8x8, the index check is skipped.
                        if (fitsFully || index < data.size) {
                            if ((data[index].toInt() and 255) <= compare) {
                                bits = bits or (1 shl px)
                            }
                        }
                    }
                    if (destination < bitmap.size) {
                        bitmap[destination] = (bitmap[destination] and mask.inv()) or (bits shl shift)
                    }
                    if (shift > 24 && destination + 1 < bitmap.size) {
                        val carry = (1 shl shift - 24) - 1
                        bitmap[destination + 1] = (bitmap[destination + 1] and carry.inv()) or (bits ushr (32 - shift))
                    }
                    source += width
                    destination += words
                }
            }
        }
    }

    // Sum of five vertically adjacent block values starting at index i
    private fun column(i: Int, bWidth: Int): Double =
        blockAt(i) + blockAt(i + bWidth) + blockAt(bWidth * 2 + i) + blockAt(bWidth * 3 + i) + blockAt(i + bWidth * 4)

    // Out-of-range indices yield NaN, which carries through column sums.
    private fun blockAt(i: Int): Double = if (i < blocks.size) blocks[i].toDouble() else Double.NaN

    // Doubles candidate capacity, capped at one per 7x7 cell of the current size; check throws
    // IllegalStateException once that cap is reached. Existing entries are kept, e.g. 64 grows to
    // 128 when 200 are needed.
    fun growFinders() {
        val needed = ceil(width, 7) * ceil(height, 7)
        check(state.size < needed) { "finder storage exhausted at ${width}x$height" }
        val capacity = minOf(needed, state.size * 2)
        patterns = patterns.copyOf(4 * capacity)
        state = state.copyOf(capacity)
    }
}
