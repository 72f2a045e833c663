/*
 * Holds one camera's identity, facing and two CameraCharacteristics objects, with equals, hashCode
 * and toString written out over all seven constructor properties so instances compare by value.
 * equals and hashCode read the same seven properties, so equal instances hash alike.
 */
package unnamed

import android.hardware.camera2.CameraCharacteristics

class CameraInfoSource(
    val cameraId: String,
    val logicalId: String,
    val physicalId: String?,
    val facing: String,
    val characteristics: CameraCharacteristics,
    val sizesCharacteristics: CameraCharacteristics,
    val fallbackIndex: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is CameraInfoSource) {
            return false
        }
        // Every property must match; the two characteristics objects are compared with their own
        // equals.
        return cameraId == other.cameraId
            && logicalId == other.logicalId
            && physicalId == other.physicalId
            && facing == other.facing
            && characteristics == other.characteristics
            && sizesCharacteristics == other.sizesCharacteristics
            && fallbackIndex == other.fallbackIndex
    }

    override fun hashCode(): Int {
        var result = cameraId.hashCode()
        result = result * 31 + logicalId.hashCode()
        // physicalId may be null; Kotlin's hashCode on a null reference gives 0, so a null id adds
        // nothing beyond the multiplication.
        result = result * 31 + physicalId.hashCode()
        result = result * 31 + facing.hashCode()
        result = result * 31 + characteristics.hashCode()
        result = result * 31 + sizesCharacteristics.hashCode()
        result = result * 31 + Integer.hashCode(fallbackIndex)
        return result
    }

    override fun toString(): String {
        return "CameraInfoSource(id=$cameraId, logicalId=$logicalId, physicalId=$physicalId, " +
                "facing=$facing, characteristics=$characteristics, " +
                "sizesCharacteristics=$sizesCharacteristics, fallbackIndex=$fallbackIndex)"
    }
}
