/*
 * Failure kinds, each paired with a lowercase tag string.
 */
package qr

enum class Fail(val tag: String) {
  DATA("data"),
  DIMENSION("dimension"),
  FINDER("finder"),
  FORMAT("format"),
  ALIGNMENT("alignment"),
  RS("rs"),
  TIMING("timing"),
  VERSION("version"),
}
