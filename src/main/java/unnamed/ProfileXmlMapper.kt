/*
 * Turns a token into an XML fragment from the source server, with the builder chosen by the kind
 * byte given at construction. Kinds 0 to 3 call one builder directly, and any other kind builds a
 * whole tr2 profile around a video source and an encoder configuration.
 */
package unnamed

class ProfileXmlMapper(val source: OnvifServer, val kind: Byte) : (String) -> String {
    override fun invoke(token: String): String = when(kind) {
        0.toByte() -> source.buildEncoderConfiguration(token, "tr2:Configurations")
        1.toByte() -> source.buildProfile(token, "trt:Profiles")
        2.toByte() -> source.buildVideoEncoderConfiguration(token, "trt:Configurations")
        // Kinds 2 and 3 give the same output.
        3.toByte() -> source.buildVideoEncoderConfiguration(token, "trt:Configurations")

        else -> {
            // Any token but "main", even an empty one, gets "SubStream".
            val name = if (token == "main") "MainStream" else "SubStream"
            val videoSource = source.buildVideoSourceConfiguration("tr2:VideoSource")
            val encoder = source.buildEncoderConfiguration(token, "tr2:VideoEncoder")

            // This opens the profile element, and the last append closes it, so both
            // configurations sit inside it.
            buildFive("<tr2:Profiles token=\"", token, "\" fixed=\"true\"><tr2:Name>", name, "</tr2:Name><tr2:Configurations>")
                .append(videoSource).append(encoder)
                .append("</tr2:Configurations></tr2:Profiles>")
                .toString()
        }
    }
}
