/*
 * Tests whether ArtifactoryClient connects, by pointing it at the ArtifactoryStandIn server, which
 * answers 200 only on /artifactory/api and only for the given basic credentials or bearer token.
 */
package org.lorlerix.utils.resolverUtils.artifactory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArtifactoryClientTest {

    private static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        int port;
        // Opens and closes a socket on port 0 only to learn a free port number to hand to the
        // server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server class is in the default package, so it is reached by name through reflection.
        // The cast to Object passes the array as main's single argument instead of spreading it as
        // varargs. main returns once the server has started.
        Class.forName("ArtifactoryStandIn").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {String.valueOf(port), "admin", "secret", "token-1"});
        url = "http://127.0.0.1:" + port;
    }

    private static boolean connects(String baseUrl, String user, String password, String token) {
        // getValue reads the connection outcome from the returned result.
        return ArtifactoryClient.getInstance().buildArtifactoryClient(baseUrl, user, password, token).getValue();
    }

    @Test
    void rightCredentialsOrTokenConnect() {
        assertTrue(connects(url + "/artifactory", "admin", "secret", null));
        assertTrue(connects(url + "/artifactory", null, null, "token-1"));
    }

    @Test
    void wrongOrMissingCredentialsAndWrongUrlFail() {
        // A wrong password gets 401, a base other than /artifactory gets a 404 HTML page, a blank
        // user with an empty password must also fail, and nothing listens on port 1.
        assertFalse(connects(url + "/artifactory", "admin", "wrong", null));
        assertFalse(connects(url + "/other", "admin", "secret", null));
        assertFalse(connects(url + "/artifactory", " ", "", null));
        assertFalse(connects("http://127.0.0.1:1/artifactory", "admin", "secret", null));
    }
}
