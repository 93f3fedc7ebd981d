/*
 * Stands in for Play services' vision BarcodeDetector (not served): finds the codes of the formats
 * asked for in a frame; the camera stand-in's frames are the text a QR code holds, an empty frame
 * holds none.
 */
package barcode;

import android.content.Context;
import android.util.SparseArray;

import vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(String frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        if ((formats & Barcode.QR_CODE) != 0 && frame != null && !frame.isEmpty()) {
            found.put(0, new Barcode(Barcode.QR_CODE, frame));
        }
        return found;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
