/*
 * A stand-in of the device's own gallery, camera and crop apps (see DeviceSession): each answers
 * an intent the app starts for a result, as the app on a phone would when the person has picked
 * the newest picture, taken a photo (the camera sees the device's photo, DeviceMedia.PHOTO) or
 * accepted the crop frame the intent asks for.
 */
package device;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

final class DeviceApps {

    private static final String CROP = "com.android.camera.action.CROP";

    private DeviceApps() {
    }

    /**
     * A screen started this intent for a result: the device's app that takes it runs over the
     * screen (paused meanwhile) and its result goes back to the screen. An intent no app of the
     * device takes is left alone.
     */
    static void answer(ActivityController<? extends Activity> screen, Intent intent) throws IOException {
        Instrumentation.ActivityResult result = result(intent);
        if (result != null) {
            screen.pause();
            shadowOf(screen.get()).receiveResult(intent, result.getResultCode(), result.getResultData());
            screen.resume();
        }
    }

    private static Instrumentation.ActivityResult result(Intent intent) throws IOException {
        if (Intent.ACTION_PICK.equals(intent.getAction()) && intent.getData() != null
                && MediaStore.AUTHORITY.equals(intent.getData().getAuthority())) {
            return pick(intent.getData());
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            return capture(intent);
        } else if (CROP.equals(intent.getAction())) {
            return crop(intent);
        }
        return null;
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The gallery: the newest item of the asked table (the device's photo). */
    private static Instrumentation.ActivityResult pick(Uri table) {
        Cursor c = resolver().query(table, new String[] {MediaStore.MediaColumns._ID}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC");
        try {
            if (c == null || !c.moveToFirst()) {
                return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
            }
            return new Instrumentation.ActivityResult(Activity.RESULT_OK,
                    new Intent().setData(ContentUris.withAppendedId(table, c.getLong(0))));
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The camera: the photo goes to EXTRA_OUTPUT (the app always gives one). */
    private static Instrumentation.ActivityResult capture(Intent intent) throws IOException {
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        OutputStream out = resolver().openOutputStream(output);
        try {
            Files.copy(new File(DeviceMedia.SAMPLES, DeviceMedia.PHOTO).toPath(), out);
        } finally {
            out.close();
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, null);
    }

    /**
     * The crop: the largest centred frame of aspectX:aspectY, scaled to outputX x outputY where
     * given, written to EXTRA_OUTPUT in outputFormat, or returned as "data" where return-data is true.
     */
    private static Instrumentation.ActivityResult crop(Intent intent) throws IOException {
        if (intent.getData() == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        InputStream in = resolver().openInputStream(intent.getData());
        Bitmap picture;
        try {
            picture = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (picture == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        int ax = intent.getIntExtra("aspectX", 0);
        int ay = intent.getIntExtra("aspectY", 0);
        if (ax > 0 && ay > 0) {
            if ((long) w * ay > (long) h * ax) {
                w = h * ax / ay;
            } else {
                h = w * ay / ax;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - w) / 2, (picture.getHeight() - h) / 2, w, h);
        int outX = intent.getIntExtra("outputX", 0);
        int outY = intent.getIntExtra("outputY", 0);
        if (outX > 0 && outY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outX, outY, true);
        }
        if (intent.getBooleanExtra("return-data", false)) {
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        }
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        String format = intent.getStringExtra("outputFormat");
        OutputStream out = resolver().openOutputStream(output);
        try {
            cropped.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format), 90, out);
        } finally {
            out.close();
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().setData(output));
    }
}
