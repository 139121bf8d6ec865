/*
 * Handles one intent at a time on the worker thread in three ordered steps: copy the file,
 * register it with the MediaStore, then make the returned Uri the default for the type. Every
 * intent ends in exactly one local broadcast, success or failure.
 */
package com.garsavik.lagupopuler;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (a bundled asset from
 * the playlist's folder, or the remote file) into the public Ringtones / Notifications / Alarms folder,
 * adds it to the MediaStore as that kind of sound, makes it the system default for the type and
 * answers with the local broadcast RINGTONE_SET, or ERROR with MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.garsavik.lagupopuler.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    /** Extra of ERROR: what went wrong. */
    public static final String MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // Copying must finish before register, which stores this file's path and derives its
            // MIME type from the file name.
            File file = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
            answer = new Intent(RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            answer = new Intent(ERROR).putExtra(MESSAGE, "Unable to set " + item.title + ": " + e);
        }
        // Sent in both outcomes so a waiting screen always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Copies the track into the public folder of its sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // An unknown type fails here, before any folder is created or file written.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IOException("unknown ringtone type " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing; a false result then means it could not be
        // created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Only the last URL segment names the copy, so "sounds/bell.mp3" becomes "bell.mp3", and
        // an earlier file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        InputStream in;
        // An asset URL is relative to the playlist's asset folder: folder "pl1" and url "bell.mp3"
        // open "pl1/bell.mp3", while a null or empty folder opens the URL as given.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        // Both streams close when the copy ends or fails; if the output file cannot be opened, the
        // already opened source is still closed.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which stops the loop.
            while ((n = source.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Adds the file to the MediaStore as a sound of the type; a file Uri where it cannot be added. */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the file extension, for example "mp3" gives "audio/mpeg"; an
        // extension the map does not know stores null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        // Exactly one of the three sound flags is true, matching the type the copy was filed
        // under.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // an earlier copy at the same path has its row already
        try (Cursor old = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            // Deleting the old row first keeps repeated sets of the same track from leaving
            // several rows for one path.
            if (old != null && old.moveToFirst()) {
                getContentResolver().delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
            }
        }
        Uri uri;
        try {
            uri = getContentResolver().insert(table, values);
        } catch (IllegalArgumentException e) {
            uri = null; // a scoped-storage MediaStore takes no file path from apps
        }
        // Insert can also return null; either way the plain file Uri is what becomes the default.
        return uri != null ? uri : Uri.fromFile(file);
    }
}
