/*
 * A stand-in of the device's storage media and its media player (see Device): the storage holds
 * what stubs/device/storage holds (a photo, a video, a voice recording), its media scanner puts
 * them into the media store (DeviceMediaStore), the player prepares a source for as long as the
 * source's own header says (an MP4's 'mvhd' box, MP3 frames), and the display gives each shown
 * SurfaceView its surface, so a VideoView opens its video.
 */
package device;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

final class DeviceMedia {

    /** What the device's storage holds when it starts. */
    static final File SAMPLES = new File("stubs/device/storage");
    /** The device's own picture, video and recording (the camera's view, the recorders' takes). */
    static final String PHOTO = "DCIM/Camera/IMG_20260301_093000.jpg";
    static final String VIDEO = "DCIM/Camera/VID_20260301_093100.mp4";
    static final String VOICE = "Recordings/REC_20260301_093200.m4a";

    private static final Map<SurfaceView, Boolean> surfaces = new WeakHashMap<SurfaceView, Boolean>();

    private DeviceMedia() {
    }

    /** The device as it starts: its storage filled and scanned, its media store and player up. */
    static void start() throws IOException {
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        File storage = Environment.getExternalStorageDirectory();
        copy(SAMPLES, storage);
        scan(storage);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String where = ReflectionHelpers.getField(source, "dataSource");
                try {
                    int millis = duration(read(where));
                    return millis < 0 ? null : new ShadowMediaPlayer.MediaInfo(millis, 0);
                } catch (IOException e) {
                    return null; // the player fails to set such a source
                }
            }
        });
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The media scanner: each picture, video and audio file goes into the media store. */
    private static void scan(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                scan(f);
                continue;
            }
            Uri table = DeviceMediaStore.table(f.getName());
            if (table != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
                RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
            }
        }
    }

    /** The bytes of a player's source: a file, a content URI or a URL (streamed). */
    static byte[] read(String where) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse(where);
        InputStream in;
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            in = new URL(where).openStream();
        } else if (uri.getScheme() == null) {
            in = Files.newInputStream(new File(where).toPath());
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** A media file's length in milliseconds, from an MP4's 'mvhd' box or an MP3's frames; -1 if neither. */
    static int duration(byte[] b) {
        int mp4 = mvhd(b, 0, b.length);
        return mp4 >= 0 ? mp4 : mp3(b);
    }

    private static int mvhd(byte[] b, int from, int to) {
        for (int at = from; at + 8 <= to; ) {
            long size = u32(b, at);
            String type = new String(b, at + 4, 4, StandardCharsets.ISO_8859_1);
            int head = 8;
            if (size == 1 && at + 16 <= to) {
                size = (u32(b, at + 8) << 32) | u32(b, at + 12);
                head = 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < head || at + size > to) {
                return -1;
            }
            if (type.equals("moov")) {
                return mvhd(b, at + head, (int) (at + size));
            }
            if (type.equals("mvhd")) {
                int p = at + head;
                boolean wide = b[p] == 1;
                long scale = u32(b, p + (wide ? 20 : 12));
                long length = wide ? (u32(b, p + 24) << 32) | u32(b, p + 28) : u32(b, p + 16);
                return scale == 0 ? -1 : (int) (length * 1000 / scale);
            }
            at += size;
        }
        return -1;
    }

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MPEG1_HZ = {44100, 48000, 32000};

    /** MPEG audio layer III: the samples of every frame, after an ID3v2 tag if there is one. */
    private static int mp3(byte[] b) {
        int at = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            at = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        long samples = 0;
        int rate = 0;
        while (at + 4 <= b.length) {
            int h = (int) u32(b, at);
            int version = (h >> 19) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int bitrate = (h >> 12) & 15;
            int hz = (h >> 10) & 3;
            if ((h & 0xffe00000) != 0xffe00000 || version == 1 || ((h >> 17) & 3) != 1 || bitrate == 0 || bitrate == 15 || hz == 3) {
                at++; // not a layer III frame's header: look further
                continue;
            }
            rate = MPEG1_HZ[hz] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int kbps = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[bitrate];
            int perFrame = version == 3 ? 1152 : 576;
            samples += perFrame;
            at += perFrame / 8 * kbps * 1000 / rate + ((h >> 9) & 1);
        }
        return rate == 0 ? -1 : (int) (samples * 1000 / rate);
    }

    private static long u32(byte[] b, int at) {
        return (b[at] & 0xffL) << 24 | (b[at + 1] & 0xffL) << 16 | (b[at + 2] & 0xffL) << 8 | (b[at + 3] & 0xffL);
    }

    /** The display: each shown SurfaceView gets its surface once (its holder's callbacks are told). */
    static void surfaces(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof SurfaceView && v.isAttachedToWindow() && !surfaces.containsKey(v)) {
            surfaces.put((SurfaceView) v, true);
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
