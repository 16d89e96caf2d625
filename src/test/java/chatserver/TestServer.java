package chatserver;

import java.io.File;
import java.io.IOException;

/** One chat server stand-in for the whole test run, outside Robolectric's sandboxes. */
public final class TestServer {

    private static ChatServer server;

    public static synchronized ChatServer get() throws IOException {
        if (server == null) {
            server = ChatServer.start(0, new File("stubs/server/audio"));
            System.setProperty("naturalchat.server", server.address());
        }
        return server;
    }
}
