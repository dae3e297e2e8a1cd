/*
 * Copies files and builds a short signature for a file from its metadata.
 */
package com.elnorel.android.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileUtil {

    /**
     * Returns false on any exception, and any exception during the copy leaves destFile partly
     * written.
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        boolean success = true;
        try {

            FileInputStream in = new FileInputStream(sourceFile);
            FileOutputStream out = new FileOutputStream(destFile);

            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();

                // transferFrom copies the whole source, from position 0 through inChannel.size(),
                // into destFile, which FileOutputStream has truncated.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            inChannel.close();
            outChannel.close();

            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static String getFileSignature(File file) {
        // The signature changes only when the name, size or modification time changes. For
        // example, "a.jpg", 2048 bytes, last modified at 1000 gives "a.jpg#2048#1000", which is
        // then Base64-encoded on one line.
        String data = file.getName() + "#" + file.length() + "#" + file.lastModified();
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
    }
}
