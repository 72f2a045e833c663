package unnamed

/**
 * A frame's luma (Y) plane as the motion detector reads it. kind 0: a luma array of its own;
 * kind 1: the Y plane at the start of an NV21 camera frame, whose buffer the camera reuses.
 */
class LumaPlane(val bytes: ByteArray, val kind: Int)
