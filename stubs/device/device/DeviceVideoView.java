/*
 * A stand-in of the device's VideoView: the platform's own VideoView code runs (its MediaPlayer
 * is Robolectric's, given durations by DeviceMedia) in place of Robolectric's shadow, which only
 * records calls and never prepares; its surface comes from the display in DeviceMedia.surfaces.
 */
package device;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(VideoView.class)
public class DeviceVideoView extends ShadowSurfaceView {
}
