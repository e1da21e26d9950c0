/*
 * Copies an existing image file into the device's shared Pictures directory, optionally inside a
 * named subfolder, under a timestamped name, then asks the media scanner to index the copy so
 * gallery apps can show it. The single static method builds the target path, creates missing
 * folders, streams the bytes across and closes both streams whatever the outcome. I/O failures are
 * logged and never thrown to the caller.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.renratia.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for saving photos to the gallery.
 */
public class AndroidGallery {

    private static final String TAG = AndroidGallery.class.getSimpleName();
    /**
     * Hyphens separate every field, with no spaces or colons, so the timestamp can sit inside a
     * file name.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * act must be non-null because it is dereferenced in the first log line; a null album puts the
     * copy directly in Pictures.
     */
    public static void SavePhoto(Activity act, String fullPath, String saveName, String album) {

        Logging.log(TAG, String.format("SavePhoto(%s, %s, %s, %s) called.", act.getClass().getSimpleName(), fullPath, saveName, album != null ? album : "null"));

        File albumFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File inputFile = new File(fullPath);

        if (album != null) {
            albumFile = new File(albumFile, album);
        }

        String timeStamp = dateFormat.format(new Date());

        // For saveName "shot" the result is "shot <timestamp>.png"; the extension is always .png
        // whatever the source holds, and two saves with the same name in the same second target
        // one file, which FileOutputStream truncates.
        File outputFile = new File(albumFile, saveName + " " + timeStamp + ".png");

        // Create folder if necessary
        if (!albumFile.exists()) {
            // A failed mkdirs is only logged; the copy still runs, and opening the output then
            // throws FileNotFoundException, an IOException caught below.
            if (!albumFile.mkdirs()) {
                Logging.logWarning(TAG, "Failed to create album folder");
            }
        }

        // Copy file
        Logging.log(TAG, String.format("Copying file: %s to: %s", fullPath, outputFile.getAbsolutePath()));
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(inputFile);
            output = new FileOutputStream(outputFile);

            // read returns -1 at end of file, and only the first read bytes of each chunk are
            // written.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(outputFile);
            mediaScanIntent.setData(contentUri);
            Context appContext = act.getApplicationContext();
            appContext.sendBroadcast(mediaScanIntent);

        } catch (IOException e) {
            Logging.logError(TAG, "Exception while saving image to album", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }

            // Each stream gets its own try, so an error closing the input does not stop the output
            // from being closed.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
