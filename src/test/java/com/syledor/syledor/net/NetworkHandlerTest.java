package com.syledor.syledor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.data.NetworkHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

/** The base URL setting of NetworkHandler, its POST and its error answer, against the local server. */
public class NetworkHandlerTest {
    LocalServer server;

    @Before
    public void setUp() throws IOException {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(NetworkHandler.BASE_URL_PROPERTY);
    }

    private static String placeName(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result").get("name").getAsString();
    }

    @Test
    public void theSettingSendsTheUrlToItsBaseKeepingPathAndQuery() throws IOException {
        NetworkHandler net = new NetworkHandler();
        String answer = net.downloadUrl("https://maps.googleapis.com/maps/api/place/details/json?placeid=place-mty-macroplaza&key=K", false, null, false);
        assertEquals("Macroplaza", placeName(answer));

        net.downloadUrl("https://backend.example/api/notifs/send", true, "{\"to\":\"tok-1\",\"title\":\"Ruta\"}", true);
        JsonObject push = server.pushes().get(0);
        assertEquals("tok-1", push.get("to").getAsString());
        assertEquals("Ruta", push.get("title").getAsString());
    }

    @Test
    public void withoutTheSettingTheUrlGoesOutAsWritten() throws IOException {
        System.clearProperty(NetworkHandler.BASE_URL_PROPERTY);
        String answer = new NetworkHandler().downloadUrl(server.getBaseUrl() + "/maps/api/place/details/json?placeid=place-mty-tec", false, null, false);
        assertEquals("Tecnológico de Monterrey, Campus Monterrey", placeName(answer));
    }

    @Test
    public void anAnswerOutside2xxThrows() {
        final NetworkHandler net = new NetworkHandler();
        assertThrows(IOException.class, () -> net.downloadUrl("https://maps.googleapis.com/maps/api/geocode/json?latlng=somewhere", false, null, false));
        assertThrows(IOException.class, () -> net.downloadUrl("https://backend.example/api/nothing/here", true, "x", false));
    }
}
