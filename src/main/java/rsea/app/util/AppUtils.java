/*
 * Static helpers that are used independently: reading the host app's name through a resource
 * lookup, comparing dotted version strings, converting dp to pixels, and downloading a URL into
 * the app's external files directory, with a matching lookup for the stored file.
 */
package rsea.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class AppUtils {

    public static String CORE_VERSION = "rseacore_v3.1.6";

    public static final String getApplicationName(Context context) {
        int stringId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        return context.getResources().getString(stringId);
    }

    /**
     * Returns true only when the server version is strictly greater, comparing part by part as
     * integers. For example, client 1.2.9 against server 1.10.0 gives 10 > 2, so true. Different
     * part counts always give false, and a non-numeric part throws NumberFormatException.
     */
    public static boolean isNewVersion(String c_version, String s_version) {
        String[] arr_s_version = s_version.split("\\."); //server version
        String[] arr_c_version = c_version.split("\\.");//client version

        if(arr_s_version.length != arr_c_version.length) return false;

        int a,b;
        for(int i=0; i<arr_c_version.length; i++){
            a = Integer.valueOf(arr_s_version[i]).intValue();
            b = Integer.valueOf(arr_c_version[i]).intValue();
            if(a > b) return true;
            else if(a < b) return false;

        }

        return false;
    }

    public static int dpToPixel(Context context, float dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }


    public static String internal_download(Context context, String path, String dir, String file_name) throws Exception {
        InputStream input = null;
        FileOutputStream output = null;

        try {
            URL url = new URL(path);

            // The file goes under getExternalFilesDir(dir), the same place getInternalFile
            // resolves, and an existing file of that name is overwritten.
            File outputFile = new File(context.getExternalFilesDir(dir), file_name);

            input = url.openStream();
            output = new FileOutputStream(outputFile);

            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data, 0, 4096)) != -1) {
                output.write(data, 0, count);
            }
            return outputFile.getAbsolutePath();

        } catch (Exception ex) {
            ex.printStackTrace();
            // The error is logged and rethrown, so callers still see the failure, and the finally
            // block closes both streams either way.
            throw ex;
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }

    }

    public static File getInternalFile(Context context, String dir, String file_name) {
        return new File(context.getExternalFilesDir(dir), file_name);
    }
}
