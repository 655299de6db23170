package com.zalnono;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Prints a receipt on a paired stand-in printer and shows what it received. */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    @Test
    public void printReceipt() throws Exception {
        // The host's part: a paired printer.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(printer).setName("M200");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));

        // The app's part.
        Printer.init("00:11:22:AA:BB:CC");
        Printer.setRowSpacing(30);
        Printer.xCenter();
        Printer.pText("RECEIPT");
        Printer.xNormal();
        Printer.setTextMargin(16, 16);
        Printer.pText("Coffee      2.50");
        Printer.pText("Cake        3.20");
        Printer.setBarCodeMargin(48, 0);
        Printer.pBarCode("NO-0042", "CODE128");
        Printer.pQRCode("https://example.com/r/42", 4, 1, 1);
        Printer.pLF();
        Printer.uninit();

        StringBuilder shown = new StringBuilder();
        for (byte b : PrinterTest.received(printer.createRfcommSocketToServiceRecord(PrinterTest.SPP))) {
            shown.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format(" %02X ", b));
        }
        System.out.println(shown);
    }
}
