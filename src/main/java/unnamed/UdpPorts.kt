package unnamed

import java.net.DatagramSocket
import java.net.InetAddress

/** A UDP track's server sockets and the client's RTP and RTCP ports. */
class UdpPorts(
    @JvmField val rtpSocket: DatagramSocket,
    @JvmField val rtcpSocket: DatagramSocket,
    @JvmField val remoteAddress: InetAddress,
    @JvmField val rtpRemotePort: Int,
    @JvmField val rtcpRemotePort: Int,
)
