/*
 * Scans one QR code with the back camera and returns its value to the caller. onCreate builds a
 * QR-only BarcodeDetector and a CameraSource that feeds it, registers a surface callback, and
 * requests camera permission if it is missing. The camera starts either in surfaceCreated, when
 * permission was already granted, or in onRequestPermissionsResult after a grant. startDetection
 * attaches a processor that finishes with RESULT_OK and the value under "barcode" as soon as a
 * frame yields one. An instructions panel is shown or hidden on every resume, according to a
 * stored preference.
 */
package com.quatador.mobile.platform.phoenix.core;

import barcode.Barcode;
import barcode.BarcodeDetector;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import scanner.ScannerLayouts;
import scanner.ScannerViewIds;
import vision.CameraSource;
import vision.Detector;

public class QrScannerActivity extends BaseActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 123;

    CameraSource cameraSource;
    BarcodeDetector barcodeDetector;
    private SurfaceView surfaceView;
    ImageView closeButton;
    private ConstraintLayout instructionsLayout;

    /**
     * Defaults to true, so the instructions show until false is stored under
     * show_qr_instruction_flow.
     */
    private boolean shouldShowInstructions() {
        return AppStorage.AppPrefs.getSharedPreferences(this).getBoolean("show_qr_instruction_flow", true);
    }

    private void onInfoClicked(View v) {
        openInfoScreen();
    }

    private void onCloseClicked(View v) {
        finish();
    }

    @VisibleForTesting
    Detector.Processor<Barcode> createDetectorProcessor() {
        return new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Only the first detected item is read. The NO_BARCODE string acts as the "nothing
                // found" marker, so a frame without a QR code leaves the scanner running.
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                String data = extractBarcodeValue(barcodes);
                if (!data.equals(getResources().getString(StringResources.NO_BARCODE))) {
                    Intent intent = new Intent();
                    intent.putExtra("barcode", data);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void release() {
            }
        };
    }

    @VisibleForTesting
    SurfaceHolder.Callback createSurfaceCallback() {
        return new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Starts the camera only if permission is already granted; otherwise the start
                // waits for onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(QrScannerActivity.this,
                        Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    try {
                        cameraSource.start(holder);
                    } catch (IOException e) {
                        DialogUtils.showDialog(QrScannerActivity.this, getString(StringResources.cameraErrorTitle), getString(StringResources.cameraErrorMessage));
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera whenever the surface goes away; surfaceCreated starts it again
                // when a new surface appears.
                cameraSource.stop();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(ScannerLayouts.qrScanner);
        instructionsLayout = findViewById(ScannerViewIds.instructionsLayout);
        TextView info = findViewById(ScannerViewIds.infoText);
        surfaceView = findViewById(ScannerViewIds.surfaceView);
        closeButton = findViewById(ScannerViewIds.close);
        closeButton.setOnClickListener(this::onCloseClicked);

        // Places the camera surface in the media overlay layer of the window.
        surfaceView.setZOrderMediaOverlay(true);
        barcodeDetector =
                new BarcodeDetector.Builder(this)

                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        // Requests the back camera at 24 fps with autofocus and a 1920x1024 preview. Frames go to
        // barcodeDetector.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)

                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(24.0f)

                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(1920, 1024)
                .build();

        // The callback is registered before any permission request, so a surface created after an
        // earlier grant starts the camera by itself.
        surfaceView.getHolder().addCallback(createSurfaceCallback());
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }
        info.setOnClickListener(this::onInfoClicked);
        // The processor is attached right away. Detections arrive only once the camera is running.
        startDetection();
    }

    void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                RC_HANDLE_CAMERA_PERM);
        Telemetry.getInstance().logEvent("phnx_qr_camera_permission_shown", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RC_HANDLE_CAMERA_PERM) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    // After a grant, starts the camera on the current surface holder and then
                    // attaches the processor again.
                    cameraSource.start(surfaceView.getHolder());
                } catch (IOException e) {
                    Telemetry.getInstance().logEvent("phnx_qr_camera_permission_denied", null);
                    DialogUtils.showDialog(this, getString(StringResources.cameraErrorTitle), getString(StringResources.cameraErrorMessage));
                }
                startDetection();
            } else {
                // On denial, the caller gets RESULT_OK with no "barcode" extra. The activity stays
                // open behind the permission dialog.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                Telemetry.getInstance().logEvent("phnx_qr_camera_permission_denied", null);
                DialogUtils.showDialog(this, getString(StringResources.permissionTitle), getString(StringResources.permissionMessage));
            }
        }
    }

    /**
     * Returns the displayValue of the item at index 0, or the NO_BARCODE text when the array is
     * empty or that entry is null. Example: one QR code with displayValue "abc" gives "abc"; an
     * empty array gives the NO_BARCODE text.
     */
    String extractBarcodeValue(SparseArray<Barcode> barcodes) {
        String data = getResources().getString(StringResources.NO_BARCODE);
        if (barcodes.size() > 0) {
            Barcode qrCode = barcodes.valueAt(0);
            if (qrCode != null) {
                data = qrCode.displayValue;
            }
        }
        return data;
    }

    boolean isDetectorOperational() {
        return barcodeDetector.isOperational();
    }

    void startDetection() {
        // An inoperable detector only triggers the camera error dialog; the processor is attached
        // either way.
        if (!isDetectorOperational()) {
            DialogUtils.showDialog(QrScannerActivity.this, getString(StringResources.cameraErrorTitle), getString(StringResources.cameraErrorMessage));
        }
        barcodeDetector.setProcessor(createDetectorProcessor());
    }

    @VisibleForTesting
    void openInfoScreen() {
        Intent intent = new Intent(this, QRScanInfoActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so a change to the preference made while this screen was in
        // the background shows on return. INVISIBLE keeps the panel's space in the layout, unlike
        // GONE.
        if (shouldShowInstructions()) {
            instructionsLayout.setVisibility(View.VISIBLE);
            instructionsLayout.requestLayout();
        } else {
            instructionsLayout.setVisibility(View.INVISIBLE);
            instructionsLayout.requestLayout();
        }
    }
}
