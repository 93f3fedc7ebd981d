/*
 * Stands in for Play services' vision Detector (com.google.android.gms.vision, not served), under
 * the package name the account library's QR scanner calls: a detector hands what it finds in each
 * camera frame to its processor.
 */
package vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {
    /** Takes the detections of each frame. */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /** What one frame held. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        if (this.processor != null) {
            this.processor.release();
        }
        this.processor = processor;
    }

    /**
     * Always true in this stub, while Play services returns false until the detector's native
     * dependencies are available.
     */
    public boolean isOperational() {
        return true;
    }

    /** Finds the items of a camera frame and hands them to the processor. */
    void receiveFrame(Bitmap frame) {
        if (processor != null) {
            processor.receiveDetections(new Detections<>(detect(frame)));
        }
    }

    protected abstract SparseArray<T> detect(Bitmap frame);
}
