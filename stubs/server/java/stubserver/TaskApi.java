/* Stub server (see StubServer): ongoing plans, notices, sign-up activities, live courses and search. */
package stubserver;

class TaskApi {

    static void register(final StubServer server) {
    }
}
