/*
 * One timestamped reading of camera exposure values and luma, each optional.
 */
package unnamed

data class Sample(
    val iso: Int?,
    val isoMax: Int?,
    val exposureNs: Long?,
    val frameDurationNs: Long?,
    val luma: Float?,
    val atMs: Long
)
