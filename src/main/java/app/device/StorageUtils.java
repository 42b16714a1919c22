/*
 * Checks whether a path lies under the primary external storage directory, and reports free bytes
 * on a path's filesystem or on external storage. Free space is StatFs block size times available
 * blocks, and any failure yields 0.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

public class StorageUtils {
    public static boolean isInExternalStorage(Context ctx, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            // A directory given without a trailing separator gets one, so the external root itself
            // still passes the prefix test.
            if ((new File(filePath)).isDirectory() && !filePath.endsWith(File.separator)) {
                filePath = filePath + File.separator;
            }

            String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

            // The separator keeps siblings out: root '/storage/emulated/0/' is not a prefix of
            // '/storage/emulated/01/x'.
            if (!externalStoragePath.endsWith(File.separator)) {
                externalStoragePath = externalStoragePath + File.separator;
            }

            return filePath.startsWith(externalStoragePath);
        } else {
            return false;
        }
    }

    public static long getAvailableSpace(String path) {
        long result = 0;

        try {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    StatFs statFs = new StatFs(path);
                    long blockSize = 0;
                    long availableCount = 0;

                    // API 18 added the long getters; older levels use the int ones, widened to
                    // long here.
                    if (Build.VERSION.SDK_INT >= 18) {
                        blockSize = statFs.getBlockSizeLong();
                        availableCount = statFs.getAvailableBlocksLong();
                    } else {
                        blockSize = statFs.getBlockSize();
                        availableCount = statFs.getAvailableBlocks();
                    }

                    // Example: 4096-byte blocks times 1000 free blocks gives 4096000; the multiply
                    // is done in long.
                    result = blockSize * availableCount;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public static long getExternalAvailableSpace() {
        long result = 0;

        try {
            File sdCardFile = Environment.getExternalStorageDirectory();
            if (sdCardFile != null && sdCardFile.exists()) {
                StatFs stat = new StatFs(sdCardFile.getPath());
                // The int getters are used on every API level here; their results are widened
                // before multiplying.
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                result = blockSize * availableBlocks;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
