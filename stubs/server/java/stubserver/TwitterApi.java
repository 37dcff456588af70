/* Twitter calls of the replacement backend (stubs/server). */
package stubserver;

class TwitterApi {

    static void register(StubServer s) {
    }
}
