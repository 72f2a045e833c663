package unnamed

/** The relay kind (14) of a merged holder: carries the RelayClient a RelayWebSocket reports to. */
class Asn1OutputStream(kind: Int, val client: RelayClient)
