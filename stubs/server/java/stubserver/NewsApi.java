/* Stub server (see StubServer): news headlines, lists, categories and items. */
package stubserver;

class NewsApi {

    static void register(final StubServer server) {
    }
}
