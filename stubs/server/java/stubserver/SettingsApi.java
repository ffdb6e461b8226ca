/* Stub server (see StubServer): logout, profile, password, certificate and share reports. */
package stubserver;

class SettingsApi {

    static void register(final StubServer server) {
    }
}
