package qr

/**
 * Error correction levels in the standard's order of strength; QRInfo's tables are indexed by
 * ordinal.
 */
enum class ErrorCorrection { LOW, MEDIUM, QUARTILE, HIGH }
