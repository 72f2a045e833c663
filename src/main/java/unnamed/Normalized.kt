/*
 * Pairs normalized bytes with an optional NAL length-field size.
 */
package unnamed

data class Normalized(
    val bytes: ByteArray,
    val nalLengthSize: Int?
)
