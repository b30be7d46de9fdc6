/* Stand-in for the ZBar barcode scanner view (its AAR needs a camera and native libraries this host
 * cannot load): a plain view; the camera is a device, so scanned codes reach the handler only
 * through ResultHandler.handleResult. */
package me.dm7.barcodescanner.zbar;

public class Result {
    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
