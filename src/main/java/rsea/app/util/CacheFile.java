/*
 * Keeps one text file, cache.txt, in a cache directory, and offers appending to it, reading it
 * back as one string and reporting its path. Each operation first resolves the directory through
 * getCacheDir. That method prefers a cachefolder directory on mounted external storage and falls
 * back to the context's internal cache when storage is not mounted or the folder is still not a
 * directory after mkdirs.
 */
package rsea.app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

public class CacheFile {

    public static String TAG = "CacheFile";

    private Context context;
    public static String FILE_NAME = "cache.txt";

    public CacheFile(Context context) {
        this.context = context;
    }

    public File getCacheDir(Context context) {
        File appCacheDir = null;
        Log.d(TAG, "getCacheDir 0 ");

        String extStorageDirectory = Environment.getExternalStorageState();
        if (extStorageDirectory.equals(Environment.MEDIA_MOUNTED)) {
            Log.d(TAG, "getCacheDir 1 ");
            appCacheDir = new File(Environment.getExternalStorageDirectory(), "cachefolder");
            if (!appCacheDir.isDirectory()) {
                Log.d(TAG, "getCacheDir 2 ");

                appCacheDir.mkdirs();
            }
            Log.d(TAG, "getCacheDir 3 ");

        }

        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        } else {
            if (!appCacheDir.isDirectory()) {
                Log.d(TAG, "getCacheDir 4 ");

                appCacheDir = context.getCacheDir();
            }
        }
        Log.d(TAG, "getCacheDir 5 ");

        return appCacheDir;
    }

    public void Write(String str) throws IOException {
        File appCacheDir = getCacheDir(context);

        File cacheFile = new File(appCacheDir, FILE_NAME);

        FileWriter fw = new FileWriter(cacheFile, true);
        BufferedWriter bufferwriter;

        if (appCacheDir == null)
            return;
        // An empty or new file gets the text written as is. Otherwise the text is appended after a
        // "\n\r " separator through a buffered writer, so writing "a" then "b" leaves "a\n\r b".
        if (cacheFile.length() == 0) {
            Log.d(TAG, "CacheFile if ");
            cacheFile.createNewFile();
            fw.write(str);
            fw.flush();
        } else {
            Log.d(TAG, "CacheFile if else ");
            bufferwriter = new BufferedWriter(fw);
            bufferwriter.append("\n\r "+ str);
            fw.flush();
            bufferwriter.close();
        }
        fw.close();
        Log.d(TAG, "CacheFile end path " + appCacheDir.toString());
    }

    public String Read() throws IOException {
        File appCacheDir = getCacheDir(context);

        File cacheFile = new File(appCacheDir, FILE_NAME);

        // Reading a missing file first creates it empty, so the result is then an empty string.
        if (!cacheFile.exists()) {
            cacheFile.createNewFile();
        }

        FileInputStream fr = new FileInputStream(cacheFile);
        Scanner sc = new Scanner(fr);
        Log.d(TAG, cacheFile.getAbsolutePath());
        String str = "";
        // Lines are joined with no separator, so entries written as "a" and "b" read back as "a
        // b", the space coming from Write's separator.
        while (sc.hasNext()) {

            str += sc.nextLine();
        }
        fr.close();
        return str;
    }

    public String getFilePath(){
        File appCacheDir = getCacheDir(context);

        File cacheFile = new File(appCacheDir, FILE_NAME);

        return cacheFile.toString();
    }
}
