/*
 * Lists the three QR data modes: numeric, alphanumeric and byte.
 */
package qr

enum class Encoding { NUMERIC, ALPHANUMERIC, BYTE }
