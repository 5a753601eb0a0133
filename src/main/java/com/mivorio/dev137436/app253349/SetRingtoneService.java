/*
 * Handles one request per intent on the IntentService worker thread and reads the item, the
 * optional asset folder and the type from prefixed extras. It derives the target folder and the
 * media-store row from the type and inserts the row first. It then streams the track's bytes into
 * that row and only then makes the row's URI the default for the type. An IOException replaces the
 * success broadcast with the error broadcast.
 */
package com.mivorio.dev137436.app253349;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (AUDIO_ITEM, AUDIO_FOLDER for
 * an asset, RINGTONE_TYPE a RingtoneManager.TYPE_*): adds it to the media store in the public
 * Ringtones, Notifications or Alarms folder, copies it there (a remote track is downloaded) and
 * sets it. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev137436.app253349.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to ringtone when the extra is missing. Any type other than notification or
        // alarm also goes to the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The last path segment of fileUri names the file. For example, a/b/song.mp3 gives
            // song.mp3. That name is the display name and also the source of the guessed MIME
            // type, which is null for an unknown extension.
            String name = Uri.parse(item.fileUri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one of these flags is true. For any other type all
            // three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            // From Android 10 the media store places the file; before, the app writes it and names its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The relative path is the bare public folder name, such as the Alarms directory
                // constant.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked, and a missing folder surfaces as an
                // IOException when FileOutputStream opens.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The row is inserted before the file is written, with DATA naming the path the
                // bytes will go to.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // An asset path gets the folder prefix only when the folder is non-empty. For example,
            // folder tones and fileUri a.mp3 open tones/a.mp3. A remote item is downloaded through
            // URL.openStream, and any other item is read as a local file path.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.fileUri : item.fileUri)
                    : item.hasRemoteSource() ? new URL(item.fileUri).openStream() : new FileInputStream(item.fileUri);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1. Only count bytes of each chunk are
                // written.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            // Runs only after the copy has finished, so a failed copy never becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
            // ERROR_MESSAGE carries the exception's message, which can be null.
            result.putExtra("com.mivorio.dev137436.app253349.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
