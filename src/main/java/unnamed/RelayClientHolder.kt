package unnamed

/** The relay kind (14) of a merged holder: carries the RelayClient a RelayWebSocket reports to. */
class RelayClientHolder(kind: Int, val client: RelayClient)
