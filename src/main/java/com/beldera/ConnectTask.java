/*
 * Runs on EthernetPort's background thread: it resolves the printer's address, connects with the
 * configured timeout, stores the socket and its streams on the port, then polls every 10 ms and
 * writes pendingData whenever pending is set, until closed is set.
 */
package com.beldera;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * EthernetPort's background connection: connects the socket, then writes each pending batch until
 * the port is closed.
 */
final class ConnectTask implements Runnable {

    private final EthernetPort port;

    ConnectTask(final EthernetPort port) {
        this.port = port;
    }

    @Override
    public void run() {
        try {
            DeviceParameters p = port.deviceParameters;
            // getByName accepts a host name or a literal address and may do a DNS lookup.
            port.address = InetAddress.getByName(p.IPAddress);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(port.address, p.PortNumber), p.ConnectTimeout);
            port.inputStream = socket.getInputStream();
            port.outputStream = socket.getOutputStream();
            port.socket = socket;
            // connected is set only after the streams and socket are stored on the port.
            port.connected = true;
        } catch (Exception e) {
            // A failed connect is left in connectError and the thread ends.
            port.connectError = e;
            return;
        }

        while (!port.closed) {
            if (port.pending) {
                port.activeWrites++;
                try {
                    port.outputStream.write(port.pendingData);
                    port.outputStream.flush();
                    // The port's queue is cleared only after a write that did not throw.
                    port.queue.clear();
                } catch (IOException e) {
                    Log.d("ConnectTask", "Exception occured while sending data: " + e.getMessage());
                } finally {
                    port.activeWrites--;
                    // pending is reset even after a failed write, so that batch is dropped, not
                    // retried.
                    port.pending = false;
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the loop as closing the port does.
                    return;
                }
            }
        }
    }
}
