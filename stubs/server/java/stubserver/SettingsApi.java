/* Settings calls of the replacement backend (stubs/server). */
package stubserver;

class SettingsApi {

    static void register(StubServer s) {
    }
}
