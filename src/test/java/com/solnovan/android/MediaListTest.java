/*
 * Checks the first media list download and the rules for later refreshes. The first request sends
 * UpdateTime 0 and saves the list and LastUpdate. A refresh of the same data keeps the same
 * MediaItem objects. With AutoMediaListUpdate off, a changed list waits until the snackbar action
 * is clicked. A zero LastUpdate asks for the full list again but keeps the objects when nothing
 * changed, and a server error shows a toast and keeps the list.
 */
package com.solnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solnovan.android.activity.Main;

import app.media.adapter.MediaItem;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MediaListTest extends AppTestBase {

    @Test
    public void mediaListDownload() throws Exception {
        Main main = startMain();
        assertEquals("0", backend.received("mediaList").get(0).get("UpdateTime"));
        assertEquals("Tone Radio", ((TextView) row(main, 0).findViewById(R.id.MediaName)).getText().toString());
        // Four categories are expected from the six media.
        assertEquals(4, Main.categoryList.size());
        assertEquals(6, new JSONArray(db().getString("MediaListData", "")).length());
        assertTrue(db().getLong("LastUpdate", 0) > 0);
    }

    @Test
    public void passHashErrorAndSnackbarRules() {
        Main main = startMain();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        MediaItem first = Main.mediaList.get(0);
        String saved = db().getString("MediaListData", "");
        main.onRefresh();
        runUntil(() -> !swipe.isRefreshing());
        assertSame(first, Main.mediaList.get(0));

        long last = db().getLong("LastUpdate", 0);
        // The method waits until the current second is later than the saved LastUpdate, which is
        // in seconds, so that the new playlist counts as newer.
        runUntil(() -> System.currentTimeMillis() / 1000 > last);
        backend.setPlaylist("#EXTM3U\n#EXTINF:-1,New One\nhttp://media.example:8090/media/tone.wav\n");
        db().edit().putBoolean("AutoMediaListUpdate", false).commit();
        main.onRefresh();
        runUntil(() -> !swipe.isRefreshing());
        assertEquals(6, rows(main));
        // The changed list is neither shown nor saved until the snackbar action is clicked.
        assertEquals(saved, db().getString("MediaListData", ""));
        click(main.findViewById(R.id.snackbar_action));
        runUntil(() -> rows(main) == 1);
        assertTrue(db().getString("MediaListData", "").contains("New One"));

        first = Main.mediaList.get(0);
        db().edit().putLong("LastUpdate", 0).commit();
        main.onRefresh();
        runUntil(() -> !swipe.isRefreshing());
        // Request 0 was the first download, and requests 1 and 2 were the earlier refreshes, so
        // this is request 3.
        assertEquals("0", backend.received("mediaList").get(3).get("UpdateTime"));
        assertSame(first, Main.mediaList.get(0));

        // The backend answers with "error", so Main shows the server-error toast and keeps the
        // current items.
        backend.setPlaylist("error");
        main.onRefresh();
        runUntil(() -> !swipe.isRefreshing());
        assertEquals(app.getString(R.string.main_server_error), ShadowToast.getTextOfLatestToast());
        assertSame(first, Main.mediaList.get(0));
    }
}
