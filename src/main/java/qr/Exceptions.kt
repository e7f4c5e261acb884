package qr

/** A symbol could not be decoded; the message is the failing step's tag. */
open class QRDecodingException(message: String) : Exception(message)

/** No finder pattern triple was found. */
class FinderNotFoundException(message: String) : QRDecodingException(message)

/** The version information did not match the symbol size. */
class InvalidVersionException(message: String) : QRDecodingException(message)

/** The format information could not be read. */
class InvalidFormatException(message: String) : QRDecodingException(message)
