/*
 * Encoder settings; the defaults are medium error correction, border 2, scale 1, and a null
 * version, mask and encoding.
 */
package qr

data class EncodeOptions(
  val ecc: ErrorCorrection = ErrorCorrection.MEDIUM,
  val encoding: Encoding? = null,
  val textEncoder: ((String) -> ByteArray)? = null,
  val version: Int? = null,
  val mask: Int? = null,
  val border: Int = 2,
  val scale: Int = 1,
  val optimize: Boolean = true,
)
