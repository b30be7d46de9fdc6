/* Stand-in for the ZBar barcode scanner view (its AAR needs a camera and native libraries this host
 * cannot load): a plain view; the camera is a device, so scanned codes reach the handler only
 * through ResultHandler.handleResult. */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result result);
    }

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
    }
}
