package com.solnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solnovan.android.activity.Main;

import org.json.JSONArray;
import org.junit.Test;

public class MediaListTest extends AppTestBase {

    @Test
    public void mediaListDownload() throws Exception {
        Main main = startMain();
        assertEquals("0", backend.received("mediaList").get(0).get("UpdateTime"));
        assertEquals("Tone Radio", ((TextView) row(main, 0).findViewById(R.id.MediaName)).getText().toString());
        assertEquals(4, Main.categoryList.size());
        assertEquals(6, new JSONArray(db().getString("MediaListData", "")).length());
        assertTrue(db().getLong("LastUpdate", 0) > 0);
    }
}
