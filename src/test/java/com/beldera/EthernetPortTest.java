/*
 * Exercises Device and EthernetPort over TCP on the loopback, with a ServerSocket playing the
 * network printer. The open helper fills ETHERNET DeviceParameters with host and port, then opens
 * the device. One test checks the bytes sent and the close; the other checks the codes for an
 * unresolvable host and a refused port.
 */
package com.beldera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import comon.error.Common.ERROR_CODE;
import comon.error.Common.PORT_TYPE;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EthernetPortTest {
    private static ERROR_CODE open(Device device, String host, int port) {
        DeviceParameters p = new DeviceParameters();
        p.PortType = PORT_TYPE.ETHERNET;
        p.IPAddress = host;
        p.PortNumber = port;
        device.setDeviceParameters(p);
        return device.openDevice();
    }

    @Test
    public void deviceWritesToNetworkPrinterThenCloses() throws Exception {
        // Port 0 lets the system pick a free loopback port; the 5000 ms timeout makes accept fail
        // instead of hanging if nothing connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            Device device = new Device();
            assertEquals(ERROR_CODE.SUCCESS, open(device, "127.0.0.1", server.getLocalPort()));
            try (Socket printer = server.accept()) {
                printer.setSoTimeout(5000);
                assertEquals(ERROR_CODE.SUCCESS, device.resetDevice());
                assertEquals(ERROR_CODE.SUCCESS, device.cutPaper());
                assertEquals(ERROR_CODE.SUCCESS, device.closeDevice());
                assertFalse(device.isDeviceOpen());
                // readAllBytes returns only at end of stream, so this also proves closeDevice shut
                // the socket, and that reset and cut sent exactly these bytes.
                assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x56, 0x30}, printer.getInputStream().readAllBytes());
            }
        }
    }

    @Test
    public void unknownHostAndRefusedConnectionGiveTheirCodes() throws Exception {
        // The .invalid top-level domain is reserved and never resolves.
        assertEquals(ERROR_CODE.INVALID_IP_ADDRESS, open(new Device(), "printer.invalid", 9100));
        // Binding then closing leaves a port with no listener, so connecting to it is refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        assertEquals(ERROR_CODE.FAILED, open(new Device(), "127.0.0.1", gone.getLocalPort()));
        // Closing a port that never opened has nothing to close.
        EthernetPort port = new EthernetPort(new DeviceParameters());
        port.deviceParameters.IPAddress = "127.0.0.1";
        port.deviceParameters.PortNumber = gone.getLocalPort();
        assertEquals(ERROR_CODE.FAILED, port.openPort());
        assertEquals(ERROR_CODE.SUCCESS, port.closePort());
    }
}
