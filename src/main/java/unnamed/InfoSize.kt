/*
 * Groups a w by h size with a BitrateValue in one data class.
 */
package unnamed

data class InfoSize(val w: Int, val h: Int, val bitrateKbps: BitrateValue)
