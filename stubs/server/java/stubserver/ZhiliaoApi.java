/* Stub server (see StubServer): Q&A questions, answers, experts, likes and follows. */
package stubserver;

class ZhiliaoApi {

    static void register(final StubServer server) {
    }
}
