/*
 * Checks that NetworkHandler.downloadUrl throws IOException when an answer falls outside 2xx, for
 * a geocoding URL and for a backend URL, against a LocalServer started before each test and
 * stopped after it.
 */
package com.syledor.syledor.net;

import static org.junit.Assert.assertThrows;

import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.data.NetworkHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

/** NetworkHandler's error answer, against the local server. */
public class NetworkHandlerTest {
    LocalServer server;

    @Before
    public void setUp() throws IOException {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // The base URL property is cleared so it does not carry over into later tests.
        System.clearProperty(NetworkHandler.BASE_URL_PROPERTY);
    }

    @Test
    public void anAnswerOutside2xxThrows() {
        final NetworkHandler net = new NetworkHandler();
        assertThrows(IOException.class, () -> net.downloadUrl("https://maps.googleapis.com/maps/api/geocode/json?latlng=somewhere", false, null, false));
        assertThrows(IOException.class, () -> net.downloadUrl("https://backend.example/api/nothing/here", true, "x", false));
    }
}
