/*
 * Reads a whole text file from the app assets or from a filesystem path into one String. Both
 * readers open a stream and hand it to readStream, which joins the lines and closes the stream.
 * Line terminators are dropped, so a file holding "a", a newline and "b" reads back as "ab".
 */
package com.midaza.gl.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLockInterruptionException;

@SuppressWarnings("unused")
public class FileUtils {

    private FileUtils() {
    }

    /**
     * @param context   上下文
     * @return 返回文件内容
     */
    public static String readAssetFile(Context context, String assetPath) {
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets().open(assetPath);
        } catch (IOException e) {
            // A missing asset becomes an unchecked exception, so callers get no IOException to
            // handle.
            throw new RuntimeException(FileUtils.class.getName() + ".readFileFromAssets---->" + assetPath + " not found");
        }

        return readStream(inputStream);
    }


    private static String readStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        StringBuilder sb = null;
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            sb = new StringBuilder();
            String str = "";
            while ((str = bufferedReader.readLine()) != null) {
                sb.append(str);
            }
        } catch (Exception e) {
        } finally {
            CloseUtils.closeQuietly(inputStream);
        }
        // An error mid-read is swallowed after sb exists, so the text read so far is returned;
        // null comes only from a null stream.
        return sb != null ? sb.toString() : null;
    }

    public static String readSdFile(String filePath) throws FileNotFoundException, FileLockInterruptionException {
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            throw new FileNotFoundException(FileUtils.class.getName() + ".readFileFromSDCard---->" + filePath + " not found");
        }

        if (!targetFile.canRead()) {
            throw new FileLockInterruptionException();
        }

        // readStream takes ownership of this stream and closes it.
        return readStream(new FileInputStream(targetFile));
    }
}
