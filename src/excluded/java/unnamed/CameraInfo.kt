/*
 * Immutable description of one camera: id, facing, label, supported sizes, flash support, sensor
 * orientation and an optional zoom range that may be null.
 */
package unnamed

public data class CameraInfo(
    public val cameraId: String,
    public val facing: String,
    public val label: String,
    public val sizes: ArrayList<Any>,
    public val hasFlash: Boolean,
    public val sensorOrientation: Int,
    public val minZoom: Float?,
    public val maxZoom: Float?
) {
    /**
     * Prints all eight properties under the prefix InfoCamera.
     */
    override fun toString(): kotlin.String = "InfoCamera(id=$cameraId, facing=$facing, label=$label, sizes=$sizes, hasFlash=$hasFlash, sensorOrientation=$sensorOrientation, minZoom=$minZoom, maxZoom=$maxZoom)"
}
