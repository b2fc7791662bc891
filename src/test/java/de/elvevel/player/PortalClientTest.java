package de.elvevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import portal.StandInPortal;

/** The PortalClient rules that browsing and playing rest on, against the stand-in portal. */
public class PortalClientTest {
    static final Path STUBS = Paths.get("stubs/portal");

    @Test public void xtreamPagesHold40AndSearchFiltersTheCachedList() throws Exception {
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(STUBS.resolve("catalog.json")), "UTF-8"));
        for (int i = 1; i <= 45; i++) catalog.getJSONArray("items").put(new JSONObject(catalog.getJSONArray("items").getJSONObject(5).toString()).put("id", "9" + i).put("name", "Film " + i));
        StandInPortal portal = new StandInPortal(catalog, STUBS, 0);
        try {
            PortalClient client = new PortalClient(portal.address(), false, "", "demo", "demo");
            client.connect();
            PortalClient.Page first = client.page(PortalClient.MOVIES, "*", 1, ""), second = client.page(PortalClient.MOVIES, "*", 2, "");
            assertEquals(40, first.items.size());
            assertTrue(first.hasNext());
            assertEquals(9, second.items.size());
            assertFalse(second.hasNext());
            List<String> names = new ArrayList<>();
            for (PortalClient.Item item : client.page(PortalClient.MOVIES, "*", 1, " FILM 4 ").items) names.add(item.name);
            assertEquals(List.of("Film 4", "Film 40", "Film 41", "Film 42", "Film 43", "Film 44", "Film 45"), names);
            assertEquals(0, client.page(PortalClient.MOVIES, "11", 1, "film").total);
        } finally {
            portal.stop();
        }
    }

    @Test public void imagesResolveAgainstBaseAndOddExtensionsBecomeMp4() throws Exception {
        StandInPortal portal = StandInPortal.start(STUBS);
        try {
            PortalClient stalker = new PortalClient(portal.address() + "/c/", true, "00:1A:79:00:00:00", "", "");
            stalker.connect();
            List<PortalClient.Item> live = stalker.page(PortalClient.LIVE, "*", 1, "").items;
            assertEquals(portal.address() + "/images/logo.png", live.get(0).image);
            assertEquals("", live.get(1).image);
            assertEquals(portal.address() + "/c/logo.png", live.get(2).image);
            PortalClient xtream = new PortalClient(portal.address(), false, "", "demo", "demo");
            List<PortalClient.Item> movies = xtream.page(PortalClient.MOVIES, "*", 1, "").items;
            assertEquals(portal.address() + "/movie/demo/demo/203.mp4", xtream.resolve(movies.get(2)));
            assertEquals(portal.address() + "/movie/demo/demo/204.avi", xtream.resolve(movies.get(3)));
            assertEquals(portal.address() + "/live/demo/demo/101.m3u8", xtream.resolve(xtream.page(PortalClient.LIVE, "*", 1, "").items.get(0)));
        } finally {
            portal.stop();
        }
    }
}
