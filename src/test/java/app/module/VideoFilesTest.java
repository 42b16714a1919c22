package app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.PromiseImpl;
import com.pelnevel.lite.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import testsupport.OfflineWeb;

/** RNGetVideoFiles as JS calls it, over a MediaStore provider held in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class VideoFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private OfflineWeb web;
    private CatalystInstance bridge;

    /** MediaStore's "media" authority: the video table only. */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database, so each provider instance starts with an empty video table.
            db = SQLiteDatabase.create(null);
            // Only the MediaStore columns the module reads or the tests write; _data holds the
            // file path.
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                    + " duration INTEGER, _data TEXT, _size INTEGER, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored, so every content URI of this authority queries the one video
            // table.
            return db.query("video", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the item URI with the new row id, as MediaStore's insert does.
            return ContentUris.withAppendedId(uri, db.insert("video", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("video", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        web = OfflineWeb.start();
        // "media" is the authority of MediaStore.Video.Media.EXTERNAL_CONTENT_URI, so the app's
        // resolver calls land in Media.
        Robolectric.setupContentProvider(Media.class, "media");
        ReactInstanceManager manager = MainApplication.getInstance().getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        bridge = manager.getCurrentReactContext().getCatalystInstance();
    }

    @After
    public void tearDown() {
        web.close();
    }

    /** Adds a row; the file exists unless the title starts with "gone". */
    private String video(String title, int duration) throws Exception {
        File file = new File(tmp.getRoot(), title + ".mp4");
        // "gone" rows point at a path that is never created. Other files are created empty, with
        // zero bytes.
        if (!title.startsWith("gone")) {
            assertTrue(file.createNewFile());
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("duration", duration);
        values.put("_data", file.getPath());
        values.put("_size", 1234);
        values.put("mime_type", "video/mp4");
        MainApplication.getInstance().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    private PromiseImpl call(String method, Object arg) throws Exception {
        PromiseImpl promise = bridge.invoke("RNGetVideoFiles", method, arg);
        // Fails if the promise has not settled within 10 s, rather than reading an unsettled
        // value.
        assertTrue(promise.await(10_000));
        return promise;
    }

    private JSONObject query(String options) throws Exception {
        return new JSONObject(call("queryVideos", options).getValue().toString());
    }

    private static String titles(JSONObject result) throws Exception {
        StringBuilder titles = new StringBuilder();
        JSONArray results = result.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            titles.append(results.getJSONObject(i).getString("title")).append(' ');
        }
        // trim drops the trailing space. An empty result list gives "".
        return titles.toString().trim();
    }

    @Test
    public void listsSortedBatches() throws Exception {
        String bPath = video("b", 5000);
        video("c", 9000);
        video("a", 7000);
        video("short", 500);

        // "short" is under minDuration 1000, so three rows match. In DESC title order they are c b
        // a; with batchSize 2, batch 0 is "c b", batch 1 is "a", and batch 2 is past the end.
        String options = "{minDuration: 1000, sortBy: 'TITLE', sortOrder: 'DESC', batchSize: 2, batchNumber: %d}";
        JSONObject first = query(String.format(options, 0));
        // length is the total number of matching rows, not the size of this batch.
        assertEquals(3, first.getInt("length"));
        assertEquals("c b", titles(first));
        JSONObject b = first.getJSONArray("results").getJSONObject(1);
        assertEquals(bPath, b.getString("path"));
        // duration comes back as a string.
        assertEquals("5000", b.getString("duration"));
        assertEquals("video/mp4", b.getString("mime_type"));
        assertEquals("a", titles(query(String.format(options, 1))));
        // A batch past the end rejects with EMPTY_CURSOR instead of resolving with an empty list.
        assertEquals("EMPTY_CURSOR", call("queryVideos", String.format(options, 2)).getError().getMessage());
    }

    @Test
    public void deletesRowAndFile() throws Exception {
        String path = video("clip", 5000);
        assertEquals(true, call("deleteVideo", path).getValue());
        assertFalse(new File(path).exists());
        // No videos left.
        assertEquals("EMPTY_CURSOR", call("queryVideos", "{}").getError().getMessage());
        // The row was removed by the first call, so a second delete of the same path resolves
        // false.
        assertEquals(false, call("deleteVideo", path).getValue());
    }

    /** A row whose file is gone counts in length but is not listed; a thumbnail that fails leaves no cover file. */
    @Test
    public void missingFileAndFailedCover() throws Exception {
        video("gone", 5000);
        video("kept", 5000);
        // Not created here. list() returns null for a missing directory, so the last assertion
        // also needs the module to have created it.
        File covers = new File(tmp.getRoot(), "cache/covers");
        JSONObject result = query(new JSONObject().put("cover", true).put("coverFolder", covers.getPath()).toString());
        // length counts the "gone" row, but results list only rows whose file exists.
        assertEquals(2, result.getInt("length"));
        assertEquals("kept", titles(result));
        // The zero-byte file yields no frame, so cover is an empty string.
        assertEquals("", result.getJSONArray("results").getJSONObject(0).getString("cover"));
        assertEquals(0, covers.list().length);
    }
}
