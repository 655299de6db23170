/*
 * Static Java entry points into a native printer library loaded when the class initialises. The
 * native methods handle text, barcode, QR and layout commands. The private b* methods hold one
 * shared Bluetooth connection for raw byte writes and reads, and return -1 or null when no
 * connection has been opened.
 */
package com.zalnono;

import java.io.IOException;

public class Printer {
    private static final String TAG = "Printer";

    static {
        // If the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("jniEmptPrinterGT158");
    }

    private Printer() {
    }

    public static native boolean init(String mac);

    public static native void uninit();

    public static native void sendText(String text);

    public static native void pLF();

    public static native void pText(String text);

    public static native void pBarCode(String text, String mode);

    public static native void xCenter();

    public static native void xNormal();

    public static native void pQRCode(String text, int cellWidth, int scaling, int errorCorrectionLevel);

    public static native void setTextMargin(int left, int right);

    public static native void setBarCodeMargin(int left, int right);

    public static native void setRowSpacing(int spaceInPoint);

    /**
     * Each binit call replaces this connection without closing the previous one.
     */
    private static Bluetooth bluetooth;

    private static void binit(final String addr){
        bluetooth = new Bluetooth(addr);
    }

    private static void bclose() {
        if(bluetooth != null) {
            bluetooth.close();
        }
    }

    /**
     * The count comes from Bluetooth.write, so it reports bytes queued, not bytes sent.
     */
    private static int bwrite(byte[] data) throws IOException {
        if(bluetooth != null) {
            return bluetooth.write(data);
        }
        return -1;
    }

    private static byte[] bread() throws IOException {
        if(bluetooth != null) {
            return bluetooth.read();
        }
        return null;
    }

}
