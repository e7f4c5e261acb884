/*
 * A decode outcome is either a Text carrying the string or a Failure carrying a Fail.
 */
package qr

sealed interface DecodeResult {
  data class Text(val text: String) : DecodeResult
  data class Failure(val fail: Fail) : DecodeResult
}
