/*
 * Reads video rows from the external MediaStore in batches and turns each into a React Native map,
 * optionally caching a JPEG thumbnail per video in a cover folder; it can also delete a video's
 * row and file. queryVideos builds a duration filter and optional sort, seeks the cursor to the
 * batch start and walks rows until the batch end or the last row, returning the total row count
 * with the maps.
 */
package app.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.GetVideoFiles.Utils.PathHasher;
import com.GetVideoFiles.Utils.SortClauseBuilder;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import app.module.QueryError;
import app.module.query.options.VideoQueryOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;

public class VideoMediaQuery {
  public static WritableMap queryVideos(VideoQueryOptions options, ContentResolver resolver)
      throws Exception {
    WritableArray videos = new WritableNativeArray();
    // Column order here fixes the indexes read below: 0 title, 3 duration, 4 path, 5 id, 6 size, 7
    // mime type.
    String[] projection = new String[] { MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ARTIST,
        MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA,
        MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.MIME_TYPE };
    String clause = "";
    if (options.minDuration > 0) {
      clause = "duration >= " + options.minDuration;
    }
    // A null sort leaves row order to the provider.
    String sort = options.sortBy != null ? SortClauseBuilder.build(options.sortBy, options.sortOrder) : null;

    Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, clause, null, sort);
    // Throws NullPointerException if the query returns no cursor; length counts every matching
    // row, including ones later skipped.
    int length = Objects.requireNonNull(cursor).getCount();
    // the requested batch starts past the end of the results
    if (length <= options.batchSize * options.batchNumber) {
      cursor.close();
      throw new Exception(QueryError.EMPTY_CURSOR.toString());
    }
    // Example: batchSize 10, batchNumber 2 starts at row 20, and the loop condition stops after
    // row 29, or earlier if fewer rows exist.
    cursor.moveToPosition(options.batchSize * options.batchNumber);
    do {
      String path = cursor.getString(4);
      // A row with no path is skipped like one whose file is gone.
      File videoFile = new File(path == null ? "" : path);
      // In a do-while, continue jumps to the loop condition, so a skipped row still uses a slot of
      // the batch and the result may hold fewer maps than batchSize.
      if (!videoFile.exists() || !videoFile.isFile())
        continue;
      String coverPath;
      if (options.cover)
        coverPath = options.coverFolder;
      else
        coverPath = "";
      WritableMap video = new WritableNativeMap();
      video.putString("title", cursor.getString(0));
      video.putString("artist", cursor.getString(1));
      video.putString("album", cursor.getString(2));
      video.putString("duration", cursor.getString(3));
      video.putString("id", cursor.getString(5));
      video.putString("path", path);
      video.putString("size", cursor.getString(6));
      video.putString("mime_type", cursor.getString(7));
      // The cover key is only added when covers are requested; any failure below is logged and
      // yields an empty cover.
      if (options.cover) {

        try {
          File directory = new File(coverPath);

          boolean exist = (directory.exists() && directory.isDirectory());
          // Missing parent folders are created too.
          if (!exist)
            exist = directory.mkdirs();
          if (exist) {
            // thumbnails are cached under a name derived from the video path
            coverPath = coverPath + "/" + PathHasher.hash(path.getBytes()) + ".jpeg";
            File cover = new File(coverPath);
            // An existing cover file is reused without being regenerated.
            if (!cover.exists()) {
              // A cover that could not be written (no thumbnail, failed compress) is removed,
              // so no empty file is cached as the cover.
              Bitmap coverImg = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
              boolean written = false;
              // Opening the stream creates the file before any bitmap is written, hence the delete
              // in finally.
              OutputStream out = new FileOutputStream(cover);
              try {
                written = coverImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
              } finally {
                out.close();
                if (!written)
                  cover.delete();
              }
              if (!written)
                throw new Exception("thumbnail not written");
            }
            video.putString("cover", cover.getAbsolutePath());
          } else
            video.putString("cover", "");
        } catch (Exception e) {
          Log.e("RNGetVideoFiles", String.valueOf(e));
          video.putString("cover", "");
        }
      }
      videos.pushMap(video);
      // a batch size of 0 reads all remaining rows; the cursor is always advanced
    } while ((options.batchSize == 0
        || (cursor.getPosition() + 1 < (options.batchSize * (options.batchNumber + 1)))) & cursor.moveToNext());

    cursor.close();
    WritableMap result = new WritableNativeMap();
    result.putInt("length", length);
    result.putArray("results", videos);
    return result;
  }

  /**
   * Removes the MediaStore rows whose stored path equals videoPath, and deletes the file only if
   * at least one row went; true is returned even if the file delete fails, false when no row
   * matched and the file is left alone.
   */
  public static boolean deleteVideo(String videoPath, ContentResolver resolver) throws Exception {
    if (resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?",
        new String[] { videoPath }) != 0) {
      File video = new File(videoPath);
      if (video.exists())
        video.delete();
      return true;
    }
    return false;
  }
}
