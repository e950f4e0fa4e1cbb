package com.beldera;

import comon.error.Common;

import java.util.Vector;

/**
 * The base of each port that a Device talks through.
 */
abstract class CommPort {

    final DeviceParameters deviceParameters;

    /**
     * Data handed to the port and not yet written.
     */
    final Vector queue = new Vector();

    CommPort(final DeviceParameters p) {
        deviceParameters = p;
    }

    abstract Common.ERROR_CODE openPort();

    abstract boolean isConnected();

    abstract Common.ERROR_CODE closePort();

    abstract Common.ERROR_CODE queueData(final Vector data);

    protected abstract Common.ERROR_CODE writeImmediately(final Vector data);

    @SuppressWarnings("unchecked")
    final void addToQueue(final Vector data) {
        synchronized (queue) {
            queue.addAll(data);
        }
    }
}
