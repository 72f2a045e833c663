package unnamed

/** A Range header that is malformed or asks for several ranges: the whole body is served. */
object RangeInvalid : CryptoUtils()

/** A Range header no byte of the resource satisfies: answered with 416. */
object RangeUnsatisfiable : CryptoUtils()

/** The inclusive byte range to serve with 206. */
class PartialRange(val range: LongRange) : CryptoUtils()
