package unnamed

/** The ONVIF SOAP server. */
class OnvifServer
