/*
 * Finds a USB device with a printer-class interface that has a bulk OUT endpoint, claims that
 * interface, and sends each batch of bytes to it in one bulk transfer. openPort must succeed
 * before writes; queueData writes at once, so callers block until the transfer ends or times out.
 */
package com.beldera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import comon.error.Common;

import java.util.Vector;

/**
 * The first USB printer-class device that the app may use, written through its bulk OUT endpoint.
 */
final class UsbPort extends CommPort {

	/**
	 * Milliseconds that one bulk transfer may take.
	 */
	private static final int TRANSFER_TIMEOUT = 3000;

	private UsbDeviceConnection connection;
	private UsbEndpoint endpoint;

	UsbPort(final DeviceParameters p) {
		super(p);
	}

	@Override
	final Common.ERROR_CODE openPort() {
		UsbManager manager = (UsbManager) deviceParameters.ApplicationContext.getSystemService(Context.USB_SERVICE);
		if (manager == null) {
			return Common.ERROR_CODE.FAILED;
		}
		for (UsbDevice device : manager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface usbInterface = device.getInterface(i);
				if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
					continue;
				}
				for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
					UsbEndpoint candidate = usbInterface.getEndpoint(j);
					if (candidate.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK
							|| candidate.getDirection() != UsbConstants.USB_DIR_OUT) {
						continue;
					}
					// Permission is checked at the first matching device; without it openPort
					// fails at once and does not try later devices.
					if (!manager.hasPermission(device)) {
						return Common.ERROR_CODE.FAILED;
					}
					UsbDeviceConnection opened = manager.openDevice(device);
					// Claiming with force set to true detaches any kernel driver bound to the
					// interface.
					if (opened == null || !opened.claimInterface(usbInterface, true)) {
						return Common.ERROR_CODE.FAILED;
					}
					connection = opened;
					endpoint = candidate;
					return Common.ERROR_CODE.SUCCESS;
				}
			}
		}
		// Reached when no device has a printer interface with a bulk OUT endpoint.
		return Common.ERROR_CODE.FAILED;
	}

	@Override
	final boolean isConnected() {
		// Only a live connection counts; the endpoint found at open stays set after close.
		return connection != null;
	}

	@Override
	final Common.ERROR_CODE closePort() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
		return Common.ERROR_CODE.SUCCESS;
	}

	@Override
	final Common.ERROR_CODE queueData(final Vector data) {
		return writeImmediately(data);
	}

	@Override
	protected final Common.ERROR_CODE writeImmediately(final Vector data) {
		if (connection == null) {
			return Common.ERROR_CODE.FAILED;
		}
		if (data == null || data.size() == 0) {
			return Common.ERROR_CODE.SUCCESS;
		}
		byte[] buffer = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			// Every element must be a Byte, otherwise the cast throws.
			buffer[i] = ((Byte) data.get(i)).byteValue();
		}
		int sent = connection.bulkTransfer(endpoint, buffer, buffer.length, TRANSFER_TIMEOUT);
		// bulkTransfer returns the bytes sent, or a negative number on error; only a single
		// transfer that sends the whole buffer counts as success.
		return sent == buffer.length ? Common.ERROR_CODE.SUCCESS : Common.ERROR_CODE.FAILED;
	}
}
