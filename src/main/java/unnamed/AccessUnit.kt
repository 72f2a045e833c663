/*
 * Pairs a byte array with a keyframe flag and defines equality, hashing and printing.
 */
package unnamed

class AccessUnit(val bytes: ByteArray, val isKeyframe: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Arrays match by identity, so copies with equal content stay unequal.
        return other is AccessUnit &&
                bytes === other.bytes &&
                isKeyframe == other.isKeyframe
    }
    override fun hashCode(): Int {
        return 31 * bytes.contentHashCode() + isKeyframe.hashCode()
    }
    override fun toString() = "AccessUnit(bytes=${bytes.contentToString()}, isKeyframe=$isKeyframe)"
}
