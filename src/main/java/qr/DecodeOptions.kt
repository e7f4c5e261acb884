/*
 * Decoder settings: pixel format, effort, time and native limits, and optional hooks for text
 * decoding and images.
 */
package qr

data class DecodeOptions(
  val format: PixelFormat? = null,
  val effort: Int = 1,
  val timeLimitMs: Double = 1000.0 / 60.0,
  val nativeLimit: Int = Int.MAX_VALUE,
  val textDecoder: ((ByteArray, Int) -> String)? = null,
  val pointsOnDetect: ((FinderPoints, DecodeResult) -> Unit)? = null,
  val imageOnResult: ((Image) -> Unit)? = null,
  val imageOnBitmap: ((Image) -> Unit)? = null,
)
