/*
 * Stand-in for the printer maker's Bluetooth SDK (com.zj.btsdk), which no registry serves: the members that
 * MainActivity calls, doing the real work over Android's Bluetooth API with an RFCOMM serial-port socket.
 * It reports to the Handler: what 1 with arg1 the state (0 none, 2 connecting, 3 connected),
 * what 6 when a connect fails, what 5 when a connected link is lost.
 */
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class BluetoothService {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_NONE = 0, STATE_CONNECTING = 2, STATE_CONNECTED = 3;
    private static final int MESSAGE_STATE_CHANGE = 1, MESSAGE_CONNECTION_LOST = 5, MESSAGE_UNABLE_CONNECT = 6;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private BluetoothSocket socket;
    private int state = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isBTopen() {
        return adapter.isEnabled();
    }

    public BluetoothDevice getDevByMac(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    // Opens the serial port off the main thread, then reads until the link drops
    public synchronized void connect(final BluetoothDevice device) {
        stop();
        setState(STATE_CONNECTING);
        new Thread() {
            @Override
            public void run() {
                BluetoothSocket opened = null;
                try {
                    adapter.cancelDiscovery();
                    opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    opened.connect();
                } catch (IOException e) {
                    close(opened);
                    drop(null, MESSAGE_UNABLE_CONNECT);
                    return;
                }
                synchronized (BluetoothService.this) {
                    if (state != STATE_CONNECTING) { // stopped meanwhile
                        close(opened);
                        return;
                    }
                    socket = opened;
                    setState(STATE_CONNECTED);
                }
                try {
                    InputStream in = opened.getInputStream();
                    byte[] buffer = new byte[256];
                    while (in.read(buffer) >= 0) {
                        // the printer's answers are not used
                    }
                } catch (IOException e) {
                    // the link is gone
                }
                drop(opened, MESSAGE_CONNECTION_LOST);
            }
        }.start();
    }

    // Ends a link that failed or dropped, unless it was stopped or replaced first
    private synchronized void drop(BluetoothSocket failed, int what) {
        if (socket != failed || state == STATE_NONE) {
            return;
        }
        close(socket);
        socket = null;
        state = STATE_NONE;
        handler.obtainMessage(what).sendToTarget();
    }

    public void write(byte[] data) {
        BluetoothSocket out;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            out = socket;
        }
        try {
            out.getOutputStream().write(data);
        } catch (IOException e) {
            drop(out, MESSAGE_CONNECTION_LOST);
        }
    }

    public void sendMessage(String message, String charset) {
        try {
            write(message.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(charset, e);
        }
    }

    public synchronized void stop() {
        close(socket);
        socket = null;
        setState(STATE_NONE);
    }

    private static void close(BluetoothSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
