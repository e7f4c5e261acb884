package qr

/** Encodes the text given on the command line, prints the symbol, then reads it back from RGBA pixels. */
fun main(args: Array<String>) {
    val text = args.joinToString(" ").ifEmpty { "Hello, QR!" }
    print(QREncoder.encodeAscii(text))
    val modules = QREncoder.encodeRaw(text, EncodeOptions(border = 4, scale = 4))
    val side = modules.size
    val pixels = ByteArray(side * side * 4)
    for (y in 0 until side) for (x in 0 until side) {
        val shade = (if (modules[y][x]) 0 else 255).toByte()
        pixels.fill(shade, (y * side + x) * 4, (y * side + x) * 4 + 3)
        pixels[(y * side + x) * 4 + 3] = -1
    }
    println("decoded: " + QRDecoder.decode(Image(side, side, pixels)))
}
