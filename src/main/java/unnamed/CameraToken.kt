/*
 * Identifies a camera by a logical id and an optional physical id, with value equality and a
 * matching hash. This lets tokens serve as map keys or set entries.
 */
package unnamed

class CameraToken(
            @JvmField val logicalId: String,
            @JvmField val physicalId: String?,
        ) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraToken) return false

        if (logicalId != other.logicalId) return false
        if (physicalId != other.physicalId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = logicalId.hashCode()
        // A null physical id adds 0 to the hash.
        result = 31 * result + (physicalId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CameraToken(logicalId=$logicalId, physicalId=$physicalId)"
    }
}
