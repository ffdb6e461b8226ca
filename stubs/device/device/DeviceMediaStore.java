/*
 * A stand-in of the device's media store (the provider of the `media` authority, see DeviceMedia):
 * rows of the device's pictures, videos and audio files in an SQLite table, as
 * content://media/<volume>/{images,video,audio}/media[/<id>]; a row's file opens through it.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The rows live in an in-memory database, so each run starts with an empty media store,
        // unlike Android's, which keeps its rows on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, width INTEGER, height INTEGER, duration INTEGER)");
        return true;
    }

    /** images, video or audio, from content://media/<volume>/<kind>/media[/<id>]. */
    private static int mediaType(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !path.get(2).equals("media")) {
            throw new IllegalArgumentException("not a media table: " + uri);
        }
        String kind = path.get(1);
        if (kind.equals("images")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (kind.equals("video")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (kind.equals("audio")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        throw new IllegalArgumentException("not a media table: " + uri);
    }

    static String mimeType(String name) {
        String n = name.toLowerCase();
        // Only these six extensions are known here; Android's media store recognizes many more
        // formats.
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".3gp") ? "video/3gpp"
                : n.endsWith(".m4a") ? "audio/mp4" : n.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    /** The table of a file by its name: images, video or audio; null for another kind. */
    static Uri table(String name) {
        String type = mimeType(name);
        return type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(mediaType(uri)));
        String where = "media_type=?";
        if (uri.getPathSegments().size() > 3) {
            where += " AND _id=?";
            args.add(uri.getLastPathSegment());
        }
        if (selection != null) {
            where += " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        Cursor c = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int type = mediaType(uri);
        row.put("media_type", type);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        File file = path == null ? null : new File(path);
        if (file != null) {
            String name = file.getName();
            putIfAbsent(row, MediaStore.MediaColumns.DISPLAY_NAME, name);
            putIfAbsent(row, MediaStore.MediaColumns.TITLE, name.indexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')));
            putIfAbsent(row, MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        }
        if (file != null && file.isFile()) {
            row.put(MediaStore.MediaColumns.SIZE, file.length());
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                row.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
                row.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
            } else {
                try {
                    row.put(MediaStore.MediaColumns.DURATION, DeviceMedia.duration(Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    // an unreadable file has no duration
                }
            }
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = db.insert("files", null, row);
        if (id < 0) {
            return null;
        }
        Uri inserted = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    private static void putIfAbsent(ContentValues row, String key, String value) {
        if (!row.containsKey(key)) {
            row.put(key, value);
        }
    }

    /**
     * "scan_file" (MediaStore.scanFile, which Android calls on a file:// EXTRA_OUTPUT of a capture
     * intent): the file's row, made if it has none, as its content URI in EXTRA_STREAM.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any method other than scan_file throws here, whereas Android's media store answers
        // several more calls.
        if (!"scan_file".equals(method)) {
            throw new UnsupportedOperationException("the media store has no call " + method);
        }
        Uri table = table(arg);
        Bundle out = new Bundle();
        if (table != null) {
            Cursor c = query(table, new String[] {MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[] {arg}, null);
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, arg);
                out.putParcelable(Intent.EXTRA_STREAM, c.moveToFirst() ? ContentUris.withAppendedId(table, c.getLong(0)) : insert(table, values));
            } finally {
                c.close();
            }
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            if (uri.getPathSegments().size() < 4 || !c.moveToFirst()) {
                throw new FileNotFoundException("no media row " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        Cursor c = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        try {
            // A table URI without an id gives null here, where Android gives the table's directory
            // type.
            return uri.getPathSegments().size() > 3 && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, whereas Android's media store updates rows within its
        // permission checks.
        throw new UnsupportedOperationException("the app updates no media row");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws here, whereas Android's media store removes the row.
        throw new UnsupportedOperationException("the app deletes no media row");
    }
}
