package app.download;

/**
 * Holds a host and a port; both fields are final and set only here.
 */
class Endpoint {
    final String host;
    final int port;

    Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
