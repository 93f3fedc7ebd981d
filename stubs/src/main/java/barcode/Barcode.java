/*
 * Stands in for Play services' vision Barcode (not served): a code found in a camera frame.
 */
package barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    /**
     * Play services' Barcode also carries rawValue, cornerPoints and more.
     */
    public final int format;
    public final String displayValue;

    public Barcode(int format, String displayValue) {
        this.format = format;
        this.displayValue = displayValue;
    }
}
