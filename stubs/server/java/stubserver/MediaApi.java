/* Stub server (see StubServer): documents: manlists, image documents, PDF sections and media files. */
package stubserver;

class MediaApi {

    static void register(final StubServer server) {
    }
}
