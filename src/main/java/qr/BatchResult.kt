/*
 * Holds the texts from a batch decode, plus an optional failure kind and exception.
 */
package qr

data class BatchResult(
  val texts: List<String>,
  val failure: Fail?,
  val error: Exception? = null,
)
