/* Stub server (see StubServer): exams, surveys, answers, results and upload tokens. */
package stubserver;

class ExamApi {

    static void register(final StubServer server) {
    }
}
