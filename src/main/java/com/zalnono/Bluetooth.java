/*
 * Holds one Bluetooth RFCOMM client connection to a printer, found by a given address or else by a
 * paired device's name, with the connect step run on a pool thread. Writes and reads are posted to
 * two shared handler threads: write queues bytes and returns at once, while read waits briefly for
 * a result. A read that is still running when its call gives up is kept and resumed by the next
 * read call. Until the background connect succeeds, In and Out are null, so write returns -1 and
 * read returns null.
 */
package com.zalnono;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bluetooth {

    private static String TAG = "Bluetooth";
    /**
     * Runs the blocking connect and close work so the caller's thread never blocks on the socket.
     */
    private ExecutorService mThreads = Executors.newCachedThreadPool();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice myDevice;
    private final static UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket mClientSocket;
    /**
     * In and Out are assigned only by the connect task after a successful connect, and are never
     * cleared afterwards.
     */
    private InputStream In;
    private OutputStream Out;
    // A read still running when its call gave up. The next call waits on it, so its bytes are not lost.
    private byte[] pendingBuffer;
    /**
     * Two slots: [0] holds the count returned by InputStream.read, and [1] becomes 1 when the read
     * task ends; non-null only while an earlier read is unfinished.
     */
    private int[] pendingReadf;

    public Bluetooth(String addr) {
        Log.d(TAG, "================== Bluetooth onCreate");
        myDevice = null;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the constructor returns here, so no device or socket is set up, and the
        // handler threads are created only if a later instance gets further.
        if(mBluetoothAdapter == null) {
            //无法获得蓝牙适配器,设备不支持蓝牙
            Log.d(TAG, "The device not support Bluethooth");
            return;
        } else if(!mBluetoothAdapter.isEnabled()) {
            //蓝牙适配器未打开
            Log.d(TAG, "The device not enable Bluethooth");
        }
        if(addr != null) {
            // Accepts only uppercase hex pairs: "00:11:22:AA:BB:CC" matches, while
            // "00:11:22:aa:bb:cc" does not and falls back to the paired-device search.
            Pattern pattern = Pattern.compile("^[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}$");
            Matcher m = pattern.matcher(addr);
            if(m.matches()) {
                myDevice = mBluetoothAdapter.getRemoteDevice(addr);
            } else {
                Log.d(TAG, "================ addr is not bluetooth address");
            }
            if(myDevice == null) {
                Log.d(TAG, "================ BluetoothAdapter.getRemoteDevice failed");
            }
        }
        if(myDevice == null) {
            findDevice();
        }
        // Returns before the connection exists; the connect finishes later on the pool thread.
        initDevice();
        // The threads and handlers are static, so every instance shares the ones created by the
        // first instance that reaches this point.
        if(writeThread == null) {
            writeThread = new HandlerThread("writeThread");
            writeThread.start();
            writeHandler = new Handler(writeThread.getLooper());
        }
        if(readThread == null) {
            readThread = new HandlerThread("readThread");
            readThread.start();
            readHandler = new Handler(readThread.getLooper());
        }
    }

    private void findDevice() {
        //遍历已配对设备
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(pairedDevices.size()>0) {
            for(BluetoothDevice device: pairedDevices) {
                // The first bonded device whose name contains "M200" wins; if none does, myDevice
                // stays null and initDevice does nothing.
                if(device.getName() != null && device.getName().contains("M200")) {
                    Log.d(TAG, "================== Bluetooth Find OK name="+device.getName()+", addr="+device.getAddress());
                    myDevice = device;
                    break;
                }
            }
        }
    }

    private void initDevice() {
        if(myDevice != null) {
            try {
                mClientSocket = myDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(mClientSocket != null) {
                // close() may null the field while this connects, so the task keeps its own socket.
                final BluetoothSocket socket = mClientSocket;
                mThreads.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Discovery is cancelled first because an active discovery slows down an
                        // RFCOMM connect.
                        mBluetoothAdapter.cancelDiscovery();
                        try {
                            socket.connect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // A failed connect only prints its exception, so success is judged here
                        // and In and Out stay null on failure.
                        if (socket.isConnected()) {
                            Log.d(TAG, "================== Bluetooth isConnected");
                            try {
                                In = socket.getInputStream();
                                Out = socket.getOutputStream();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(TAG, "================== Bluetooth connect failed");
                        }
                    }
                });
            }
        }
    }

    public void close() {
        mThreads.execute(new Runnable() {
            @Override
            public void run() {
                // Clears only the socket field; In and Out keep their values.
                if(mClientSocket != null) {
                    try {
                        mClientSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mClientSocket = null;
                }
            }
        });
    }

    /**
     * Returns -1 for null data, before a connection exists, or without a write handler; otherwise
     * it returns the queued length, not the number of bytes actually sent.
     */
    public int write(final byte[] data) {
        if(data == null) return -1;
        if(Out == null) return -1;
        if(writeHandler == null) return -1;
        // All writes run in turn on one looper thread, so they go out in call order.
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
            try {
                Out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            }
        });
        return data.length;
    }

    public byte[] read() {
        final byte[] buffer = pendingReadf != null ? pendingBuffer : new byte[1024];
        final int[] readf = pendingReadf != null ? pendingReadf : new int[2];//0:ret, 1:is run
        if(In != null && readHandler != null) {
            // If an earlier read is still pending, no new task is posted; this call waits on the
            // old one instead.
            if(pendingReadf == null) readHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        readf[0] = In.read(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    readf[1] = 1;
                }
            });
            long ticks = System.currentTimeMillis();
            while(readf[1] == 0) {
                // The deadline is ticks + 1 ms, so the loop does at most one 50 ms sleep before
                // giving up if the read has not finished.
                if(System.currentTimeMillis() < ticks+1) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else break;
            }
            // After a timeout the slots are kept for the next call; after completion they are
            // cleared, so the next call starts a fresh read.
            pendingReadf = readf[1] == 0 ? readf : null;
            pendingBuffer = buffer;
            // A result of 0, or -1 at end of stream, returns null just like a timeout.
            if(readf[1] == 1 && readf[0] > 0) {
                byte[] newbuf = new byte[readf[0]];
                System.arraycopy(buffer, 0, newbuf, 0, readf[0]);
                return newbuf;
            }
        }
        return null;
    }

    private static HandlerThread writeThread;
    private static HandlerThread readThread;
    private static Handler writeHandler;
    private static Handler readHandler;
}
