/* Stub server (see StubServer): learning records and categories. */
package stubserver;

class HistoryApi {

    static void register(final StubServer server) {
    }
}
