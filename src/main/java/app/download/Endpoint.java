package app.download;

/**
 * Holds a name and an index; both fields are final and set only here.
 */
class Endpoint {
    final String name;
    final int index;

    Endpoint(String device, int index) {
        this.name = device;
        this.index = index;
    }
}
