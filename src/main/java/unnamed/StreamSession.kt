package unnamed

/**
 * The stream as a client last (re)started or joined it: what it served, the camera's frame size
 * and the JPEG quality.
 */
class StreamSession(val demand: CameraDemand, val resolution: String, val quality: Int) {
    /** The running stream serves [demand] as it is: same size and quality, and the encoder it needs. */
    fun matches(demand: CameraDemand, resolution: String, quality: Int): Boolean =
        resolution == this.resolution && quality == this.quality &&
            (!demand.needsEncoder() || this.demand.needsEncoder())
}
