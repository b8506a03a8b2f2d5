package app.download;

/**
 * Holds a host and a port; both fields are final and set only here.
 */
class Endpoint {
    final String host;
    final int port;

    Endpoint(String device, int index) {
        this.host = device;
        this.port = index;
    }
}
