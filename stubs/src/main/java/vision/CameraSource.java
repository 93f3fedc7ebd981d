/*
 * Stands in for Play services' vision CameraSource (not served): the device's camera. There is no
 * camera on this host, so the started source shows what the start or a test puts before it
 * (show(frame): a picture in view), frame by frame, to its detector.
 */
package vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    /** The source whose camera runs now, if any. */
    private static CameraSource running;

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * Only marks this source as running and ignores the holder, while Play services' start opens
     * the device camera and shows its preview on the holder.
     */
    public void start(SurfaceHolder holder) throws IOException {
        running = this;
    }

    public void stop() {
        if (running == this) {
            running = null;
        }
    }

    /** The picture comes before the running camera as its next frame; false without one. */
    public static boolean show(Bitmap frame) {
        CameraSource source = running;
        if (source == null) {
            return false;
        }
        source.detector.receiveFrame(frame);
        return true;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
