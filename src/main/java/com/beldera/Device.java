/*
 * Drives an ESC/POS printer through a CommPort chosen by port type. setDeviceParameters must come
 * first, openDevice then builds and opens the port, and each command turns its byte values into a
 * Vector of Byte and passes it through sendData, which refuses to send unless the port reports
 * itself connected.
 */
package com.beldera;

import comon.error.Common;

import java.util.Arrays;
import java.util.Vector;

/**
 * An ESC/POS printer behind one port: each command sends the bytes that its name means.
 */
public class Device {

    private DeviceParameters parameters;
    private CommPort port;

    public Common.ERROR_CODE setDeviceParameters(DeviceParameters parameters) {
        // A null PortType is rejected here because openDevice switches on it.
        if (parameters == null || parameters.PortType == null) {
            return Common.ERROR_CODE.FAILED;
        }
        this.parameters = parameters;
        return Common.ERROR_CODE.SUCCESS;
    }

    public Common.ERROR_CODE openDevice() {
        if (parameters == null) {
            return Common.ERROR_CODE.FAILED;
        }
        switch (parameters.PortType) {
            case ETHERNET:
                port = new EthernetPort(parameters);
                break;
            case USB:
                port = new UsbPort(parameters);
                break;
            // The default branch covers any port type not named above.
            default:
                port = new StubPort(parameters);
                break;
        }
        Common.ERROR_CODE result = port.openPort();
        // A port that returns null counts as a failure, as in closeDevice and sendData.
        return result == null ? Common.ERROR_CODE.FAILED : result;
    }

    public Common.ERROR_CODE closeDevice() {
        // Closing a device that is not open is a success with no effect.
        if (!isDeviceOpen()) {
            return Common.ERROR_CODE.SUCCESS;
        }
        Common.ERROR_CODE result = port.closePort();
        // Dropping the port makes isDeviceOpen false until the next openDevice.
        port = null;
        return result == null ? Common.ERROR_CODE.FAILED : result;
    }

    public boolean isDeviceOpen() {
        return port != null && port.isConnected();
    }

    /**
     * GS a n: the printer reports by itself the states whose bits are set.
     */
    public Common.ERROR_CODE activateASB(boolean drawerKick, boolean onlineOffline, boolean error,
                                         boolean paperRollSensor, boolean panelSwitch, boolean reserved) {
        // Each flag sets one bit of n; bit 4 is never set. For example, drawerKick and error give
        // n = 1 | 4 = 5, sent as 1D 61 05.
        int n = (drawerKick ? 1 : 0) | (onlineOffline ? 1 << 1 : 0) | (error ? 1 << 2 : 0)
                | (paperRollSensor ? 1 << 3 : 0) | (reserved ? 1 << 5 : 0) | (panelSwitch ? 1 << 6 : 0);
        return send(0x1D, 0x61, n);
    }

    /**
     * ESC @
     */
    public Common.ERROR_CODE resetDevice() {
        return send(0x1B, 0x40);
    }

    /**
     * ESC a n
     */
    public Common.ERROR_CODE selectAlignment(Common.ALIGNMENT alignment) {
        // The ordinal is the parameter n, so LEFT sends ESC a 0 and CENTER sends ESC a 1.
        return send(0x1B, 0x61, alignment.ordinal());
    }

    /**
     * GS V 0: a full cut.
     */
    public Common.ERROR_CODE cutPaper() {
        // 0x30 is the character '0', which selects the full cut.
        return send(0x1D, 0x56, 0x30);
    }

    public Common.ERROR_CODE sendData(Vector<Byte> data) {
        if (!isDeviceOpen()) {
            return Common.ERROR_CODE.FAILED;
        }
        Common.ERROR_CODE result = port.queueData(data);
        return result == null ? Common.ERROR_CODE.FAILED : result;
    }

    private Common.ERROR_CODE send(int... command) {
        Byte[] bytes = new Byte[command.length];
        for (int i = 0; i < command.length; i++) {
            // Each value is narrowed to one byte, so only values from 0 to 255 keep their meaning.
            bytes[i] = (byte) command[i];
        }
        return sendData(new Vector<>(Arrays.asList(bytes)));
    }
}
