/*
 * Checks the playlist importer, the media adapter's filters and the HTTP client against the
 * running backend. Playlist text goes through AppHelper.parsePlaylist and the "MediaList" array of
 * the returned JSON is read, so M3U, XML and two JSON dialects must all map onto the 17 fields in
 * KEYS.
 */
package com.solnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Filter;

import app.media.adapter.MediaItem;
import app.media.core.adapter.MediaAdapter;
import app.media.helper.AppHelper;
import app.media.helper.DeviceUtils;
import app.media.helper.ServerClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTestBase {
    private static final String[] KEYS = {"MediaNo", "MediaName", "CategoryNo", "CategoryName", "Description",
            "MediaLogo", "MediaUrl", "MediaType", "PlayerType", "PlayerControl", "OpenType", "PatternText",
            "StaticText", "LinkIndex", "Headers", "UserAgent", "LastUpdate"};

    /**
     * Throws when the importer returns text that is not a JSON object with a MediaList array.
     */
    private JSONArray parse(String text) throws Exception {
        return new JSONObject(AppHelper.parsePlaylist(app, db(), text)).getJSONArray("MediaList");
    }

    @Test
    public void playlistFormats() throws Exception {
        // The leading space, mixed line endings, an EXTVLCOPT line and a URL without EXTINF are
        // all deliberate; three URLs must give three entries.
        JSONArray m3u = parse(" #EXTM3U\r\n#EXTINF:-1 tvg-logo=\"http://l/a.png\" group-title=\"News\",A,Channel One\r\n"
                + "http://s/1\n#EXTINF:-1,Plain\n#EXTVLCOPT:x\nhttp://s/2\nhttp://s/3\n");
        assertEquals(3, m3u.length());
        JSONObject one = m3u.getJSONObject(0);
        assertEquals(17, one.length());
        // The title "A,Channel One" yields only the text after its last comma.
        assertEquals("Channel One", one.getString("MediaName"));
        // IDs come from createId on the name and the group, so equal names give equal IDs.
        assertEquals(DeviceUtils.createId("Channel One"), one.getString("MediaNo"));
        assertEquals("News", one.getString("CategoryName"));
        assertEquals(DeviceUtils.createId("News"), one.getString("CategoryNo"));
        assertEquals("http://l/a.png", one.getString("MediaLogo"));
        assertEquals("http://s/1", one.getString("MediaUrl"));
        assertEquals("Plain", m3u.getJSONObject(1).getString("MediaName"));
        // Without group-title the category ID is "", and a bare URL line still gives an entry,
        // with an empty name.
        assertEquals("", m3u.getJSONObject(1).getString("CategoryNo"));
        assertEquals("", m3u.getJSONObject(2).getString("MediaName"));
        assertEquals("http://s/3", m3u.getJSONObject(2).getString("MediaUrl"));

        // Only the first item may survive: the second has an empty title, the third's link has no
        // ?url= part, and the fourth breaks its line after <item>.
        JSONArray xml = parse("<?xml version=\"1.0\"?><items>\n"
                + "<item><title>One</title><thumbnail>http://l/1.png</thumbnail><link>http://x/?url=http://s/1</link></item>\n"
                + "<item><title></title><link>?url=http://s/2</link></item>\n"
                + "<item><title>Three</title><link>http://s/3</link></item>\n"
                + "<item>\n<title>Four</title><link>?url=http://s/4</link></item></items>");
        assertEquals(1, xml.length());
        assertEquals("One", xml.getJSONObject(0).getString("MediaName"));
        assertEquals("http://l/1.png", xml.getJSONObject(0).getString("MediaLogo"));
        // The media URL is the part after ?url=, not the whole link.
        assertEquals("http://s/1", xml.getJSONObject(0).getString("MediaUrl"));

        // Slot 7 has no source field, so MediaType must come out as "".
        String[] kanal = {"KanalNo", "KanalAdi", "KategoriNo", "KategoriAdi", "Aciklama", "KanalLogo", "ServerUrl", "",
                "PlayerType", "PlayerControl", "OpenType", "PatternText", "StaticText", "LinkIndex", "Headers",
                "UserAgent", "SonGuncellemeTarihi"};
        // Splitting on "" gives 17 one-character keys; the space in slot 7 marks the same missing
        // field.
        String[] y = "ABCDEFG HIJKLMRNO".split("");
        JSONObject k = new JSONObject(), yy = new JSONObject();
        for (int i = 0; i < KEYS.length; i++) {
            // Each source key holds its own name, so the output shows which source key fed which
            // field.
            if (!kanal[i].isEmpty()) k.put(kanal[i], kanal[i]);
            if (!y[i].equals(" ")) yy.put(y[i], y[i]);
        }
        JSONObject kanallar = parse("{\"Kanallar\":[" + k + "]}").getJSONObject(0);
        // Here the array is a quoted JSON string, not a nested array, so it has to be decoded
        // twice.
        JSONObject yForm = parse("{\"Y\":" + JSONObject.quote("[" + yy + "]") + "}").getJSONObject(0);
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(kanal[i], kanallar.getString(KEYS[i]));
            assertEquals(y[i].trim(), yForm.getString(KEYS[i]));
        }

        // Text the importer cannot read comes back trimmed but otherwise unchanged; an entry
        // lacking ServerUrl is treated the same way.
        assertEquals("not a list", AppHelper.parsePlaylist(app, db(), "  not a list \n"));
        k.remove("ServerUrl");
        String broken = "{\"Kanallar\":[" + k + "]}";
        assertEquals(broken, AppHelper.parsePlaylist(app, db(), " " + broken + " "));
    }

    @Test
    public void playerListFilters() {
        MediaAdapter adapter = new MediaAdapter(app, Arrays.asList(item("1", "1|12"), item("2", "12"), item("3", "2|1")));
        // Categories are '|' lists matched by whole token: "1" keeps items 1 and 3 but not "12",
        // so item 3 is second.
        filter(adapter.categoryFilter(), "1");
        assertEquals(2, adapter.getCount());
        assertEquals("3", adapter.getItem(1).getMediaNo());
        // "2" keeps only item 3, since "12" is not category 2.
        filter(adapter.categoryFilter(), "2");
        assertEquals(1, adapter.getCount());
        assertEquals("3", adapter.getItem(0).getMediaNo());
        adapter.setFavorites(Collections.singletonList("2"));
        // With "2" as the only favorite, only item 2 is expected to show.
        filter(adapter.favoritesFilter(), "1");
        assertEquals(1, adapter.getCount());
        assertEquals("2", adapter.getItem(0).getMediaNo());
        filter(adapter.allFilter(), "");
        assertEquals(3, adapter.getCount());
        filter(adapter.favoritesFilter(), "1");
        // reset brings back all items even while the favorites filter is active.
        adapter.reset();
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void serverClientRequests() {
        ServerClient client = new ServerClient();
        String api = "https://apps.media.example/com.solnovan.android/3.0.0/";
        // The backend gets the value with its space, & and = intact, so the form body is encoded.
        assertEquals("ok", client.request(api + "notificationFeedback.php", Map.of("Text", "a b&c=d"), null, "Agent"));
        assertEquals("a b&c=d", backend.received("notificationFeedback").get(0).get("Text"));
        String page = client.request("http://media.example:8090/media/page.html", null, Map.of("Referer", "x"), null);
        assertTrue(page.contains("tone.wav"));
        // An unknown path and an unresolvable host both give "error" rather than an exception.
        assertEquals("error", client.request(api + "none.php", null, null, null));
        assertEquals("error", client.request("http://unknown.invalid/", null, null, null));
    }

    /**
     * The filter publishes its result asynchronously, so the listener sets a flag and runUntil
     * waits on it before the adapter is read.
     */
    private static void filter(Filter filter, String text) {
        AtomicBoolean done = new AtomicBoolean();
        filter.filter(text, count -> done.set(true));
        runUntil(done::get);
    }

    private static MediaItem item(String no, String categories) {
        return new MediaItem(no, "Name" + no, categories, "", "", "", "http://s/" + no, "", "mainplayer", "true",
                "direct", "", "", "0", "", "", "");
    }
}
