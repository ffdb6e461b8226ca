/*
 * A stand-in of the device's recorder (MediaRecorder, over Robolectric's shadow of it): a stopped
 * recording leaves a playable file at its output path, the device's short video where a video
 * source was set (the camera), else its short voice recording (the microphone), whatever the time
 * held. See DeviceMedia.
 */
package device;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder {

    private boolean video;

    @Implementation
    @Override
    protected void setVideoSource(int source) {
        super.setVideoSource(source);
        video = true;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        File take = new File(DeviceMedia.SAMPLES, video ? DeviceMedia.VIDEO : DeviceMedia.VOICE);
        try {
            Files.copy(take.toPath(), new File(getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("the recording could not be written to " + getOutputPath(), e);
        }
    }
}
