/*
 * Computes Reed-Solomon check bytes over GF(256) and repairs damaged blocks in place. cached
 * builds, once per check-byte count, the generator and a table of its multiples by every byte,
 * packed four lanes per word. encode and correct run the same shift-register division over that
 * table. correct turns a nonzero remainder into syndromes, then applies Berlekamp-Massey, a search
 * over all field elements and Forney's formula, working in caller-supplied scratch sized by
 * tmpSize.
 */
package qr

import kotlin.math.max

/*
 * Reed-Solomon over GF(256). All the generator and remainder loops run on
 * 32-bit words of four packed byte lanes so every inner step is one table
 * load.
 */
object RS {
    class Generator(val gen: IntArray, val mul32: IntArray, val stride: Int)

    /**
     * Indexed by check-byte count, so counts must stay below 256; entries are built on first use
     * and kept.
     */
    private val cache = arrayOfNulls<Generator>(256)

    /**
     * Multiplies out (x - root) for eccWords roots, starting at 1 and each the previous times
     * exp[1]. The leading 1 is implicit, gen[0] is the x^(eccWords-1) coefficient and
     * gen[eccWords-1] is the constant; for eccWords = 2 the array goes [0,1] -> [1,1] -> [1 xor r,
     * r] with r = exp[1].
     */
    private fun rsGenerator(eccWords: Int): IntArray {
        val (exp, log) = GF256.EXP to GF256.LOG
        val gen = IntArray(eccWords)
        gen[eccWords - 1] = 1
        var root = 1
        for (i in 0 until eccWords) {
            for (j in 0 until eccWords) {
                val c = gen[j]
                val carry = if (c != 0) exp[log[c] + log[root]] else 0
                gen[j] = carry xor if (j + 1 < eccWords) gen[j + 1] else 0
            }
            root = exp[log[root] + 1]
        }
        return gen
    }

    /** Byte-lane multiplication table for a generator: bits 8k..8k+7 of the word hold g[4w+k]*x. */
    fun cached(eccWords: Int): Generator {
        cache[eccWords]?.let { return it }
        val gen = rsGenerator(eccWords)
        val (exp, log) = GF256.EXP to GF256.LOG
        // Four lanes per word, rounded up: eccWords = 10 gives stride 3, and lanes 10 and 11 stay
        // zero in every row.
        val stride = (eccWords + 3) ushr 2
        // The remainder update is then
        // rem[w] = ((rem[w] >>> 8) | rem[w + 1] << 24) ^ MUL32[feedback*stride + w]
        val mul32 = IntArray(256 * stride)
        for (x in 1..255) {
            val lx = log[x]
            for (k in 0 until eccWords) {
                val c = gen[k]
                if (c != 0) mul32[x * stride + (k ushr 2)] = mul32[x * stride + (k ushr 2)] or
                    (exp[log[c] + lx] shl ((k and 3) * 8))
            }
        }
        return Generator(gen, mul32, stride).also { cache[eccWords] = it }
    }

    /**
     * Divides the data, highest degree first, with lane 0 of word 0 holding the leading remainder
     * coefficient. Each step shifts every lane one place toward it and adds feedback times the
     * generator, so the output is data times x^eccWords mod the generator, highest degree first.
     */
    fun encode(data: IntArray, eccWords: Int): IntArray {
        val mul32 = cached(eccWords).mul32
        val stride = mul32.size ushr 8
        val last = stride - 1
        val rem = IntArray(stride)
        for (d in data) {
            val b = (rem[0] and 255) xor d // byte(0) of a word is its low lane
            val off = b * stride
            var w = 0
            while (w < last) {
                rem[w] = ((rem[w] ushr 8) or (rem[w + 1] shl 24)) xor mul32[off + w]
                w++
            }
            // The last word has no neighbour, so its top lane takes zero and the padding lanes
            // never pick up bits.
            rem[last] = mul32[off + last] xor (rem[last] ushr 8)
        }
        return IntArray(eccWords) { (rem[it ushr 2] ushr ((it and 3) * 8)) and 255 }
    }

    fun evalLow(poly: IntArray, offset: Int, length: Int, x: Int): Int {
        var acc = 0
        for (i in length - 1 downTo 0) acc = GF256.mul(acc, x) xor poly[offset + i]
        return acc
    }

    /**
     * Corrects [block] in place with a Berlekamp-Massey + Chien decoder.
     * [tmp] needs [tmpSize] entries and [rem] needs `(words + 3) / 4`,
     * both supplied by the caller.
     */
    fun correct(block: IntArray, offset: Int, length: Int, words: Int, tmp: IntArray, rem: IntArray): Boolean {
        val (exp, log) = GF256.EXP to GF256.LOG
        // tmp holds the syndromes at [0, words), then Lambda at r, B (later Omega) at sig, and
        // scratch (later the error locations) at tmpPoly, each words + 1 long; for words = 10 this
        // ends at 43 = tmpSize(10).
        val sz = words + 1
        val r = words
        val sig = words + sz
        val tmpPoly = words + sz + sz
        val mul32 = cached(words).mul32
        val stride = (words + 3) shr 2
        val last = stride - 1

        // Remainder of the codeword against the generator; it is zero for a valid
        // block, so the words are OR-ed together to test all lanes at once.
        rem.fill(0, 0, stride)
        var pos = 0
        // Dividing the whole codeword gives codeword times x^words mod the generator, which is
        // zero exactly when the block is a valid codeword.
        while (pos < length) {
            val off = (block[offset + pos] xor (rem[0] and 255)) * stride
            var w = 0
            while (w < last) {
                rem[w] = ((rem[w] ushr 8) or (rem[w + 1] shl 24)) xor mul32[off + w]
                w++
            }
            rem[w] = mul32[off + w] xor (rem[w] ushr 8)
            pos++
        }
        var any = 0
        for (w in 0 until stride) any = any or rem[w]
        if (any == 0) return true

        // Syndromes from the remainder
        for (i in 0 until words) tmp[tmpPoly + i] = (rem[i shr 2] shr ((i and 3) * 8)) and 255
        // Evaluates the remainder at exp[i] with byte 0 as the highest power; multiplying by
        // exp[255 - (i * words % 255)] removes the extra x^words factor and leaves the codeword's
        // own syndrome.
        for (i in 0 until words) {
            var acc = 0
            for (j in 0 until words) acc = GF256.mul(acc, exp[i]) xor tmp[tmpPoly + j]
            tmp[i] = GF256.mul(acc, exp[255 - (i * words % 255)])
        }

        // Berlekamp-Massey
        tmp.fill(0, words, words + words + 1)
        tmp.fill(0, sig, sig + words + 1)
        tmp[r + 0] = 1
        tmp[sig + 0] = 1
        var cur = 1
        var prevDiscrepancy = 1
        var prev = 1
        var offset2 = 1
        var il = 0
        for (n in 0 until words) {
            var discrepancy = tmp[n]
            for (i in 1..il) discrepancy = discrepancy xor GF256.mul(tmp[r + i], tmp[n - i])
            if (discrepancy == 0) { offset2++; continue }

            val scale = GF256.mul(discrepancy, GF256.inv(prevDiscrepancy))
            val next = max(cur, prev + offset2)
            for (i in 0 until next) {
                val a = if (i < cur) tmp[r + i] else 0
                val b = if (i in offset2 until offset2 + prev) GF256.mul(scale, tmp[sig + i - offset2]) else 0
                tmp[tmpPoly + i] = a xor b
            }
            // When 2L <= n the register grows, so the old Lambda becomes B; it has to be copied
            // before the scratch result overwrites Lambda.
            if (il * 2 <= n) {
                System.arraycopy(tmp, r, tmp, sig, cur)
                il = n + 1 - il
                prevDiscrepancy = discrepancy
                prev = cur
                offset2 = 1
            } else offset2++

            System.arraycopy(tmp, tmpPoly, tmp, r, next)
            cur = next
        }

        // Chien search and error values
        var den = cur
        // Trailing zeros are trimmed so den - 1 is the number of errors; with words = 10, zero
        // errors or more than 5 are rejected.
        while (den > 1 && tmp[r + den - 1] == 0) den--
        if (den - 1 == 0 || (den - 1) * 2 > words) return false

        // Omega(x) = S(x) * Lambda(x) mod x^words
        tmp.fill(0, sig, sig + words)
        for (i in 0 until den) for (j in 0 until words - i) tmp[sig + i + j] = tmp[sig + i + j] xor GF256.mul(tmp[r + i], tmp[j])

        // Chien
        var found = 0
        var x = 1
        // A root x of Lambda marks an error at location 1/x; finding fewer roots than Lambda's
        // degree rejects the block.
        while (x < 256 && found < den - 1) {
            if (evalLow(tmp, r, den, x) == 0) {
                tmp[found + tmpPoly] = GF256.inv(x)
                found++
            }
            x++
        }
        if (found != den - 1) return false

        for (i in 0 until found) {
            val loc = tmp[tmpPoly + i]
            // The location's log is the error's power counted from the last byte: length 26 and
            // log 3 give index 22.
            val xi = length - 1 - log[loc]
            if (xi < 0) return false

            val xiInverse = GF256.inv(loc)
            var product = 1
            for (j in 0 until found) if (i != j) product = GF256.mul(product, GF256.mul(tmp[tmpPoly + j], xiInverse) xor 1)
            val denom = GF256.inv(product)

            val dataIndex = offset + xi
            val y = evalLow(tmp, sig, words, xiInverse)
            block[dataIndex] = block[dataIndex] xor GF256.mul(y, denom)
        }
        return true
    }

    /**
     * Three regions of words + 1 entries after the words syndromes, matching the layout in
     * correct.
     */
    fun tmpSize(words: Int) = words * 4 + 3
}
