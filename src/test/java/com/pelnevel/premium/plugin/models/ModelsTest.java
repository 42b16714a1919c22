package com.pelnevel.premium.plugin.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's models as the extractors and the bridge use them. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @Test
    public void modelsClone() throws Exception {
        YouTubePlaylist playlist = new YouTubePlaylist();
        // A non-empty item list gives clone something to copy.
        playlist.setItems(new ArrayList<>(Collections.singletonList(new PlaylistItem())));
        // Only checks that clone returns a distinct object; field contents are not compared.
        assertNotSame(playlist, playlist.clone());
        TrackerModel tracker = new TrackerModel();
        assertNotSame(tracker, tracker.clone());
        YouTubePlaybackModel playback = new YouTubePlaybackModel();
        assertNotSame(playback, playback.clone());
    }

    @Test
    public void videoInfoWithoutFormats() throws Exception {
        VideoInfo info = VideoInfo.fromJSON(new JSONObject().put("title", "t"));
        // Sorting with no formats must not throw. After formats is set to null, addFormats must
        // start a new list.
        info.sortFormats();
        info.setFormats(null);
        Format format = new Format();
        format.setDownloadUrl("https://cdn.example/v.mp4");
        info.addFormats(Collections.singletonList(format));
        assertEquals(1, info.getFormatCount());
    }
}
