package com.beldera;

import android.content.Context;

import comon.error.Common;

/**
 * Where a Device is: the port type, the port's name, and for an Ethernet port the printer's
 * address.
 */
public class DeviceParameters {
    public Common.PORT_TYPE PortType;
    public String PortName;
    public Context ApplicationContext;
    public String IPAddress;
    public int PortNumber = 9100;
    public int ConnectTimeout = 5000;
}
