package comon.error;

/**
 * The port types, result codes and alignments of the com.beldera printer driver.
 */
public class Common {

    public enum PORT_TYPE {
        ETHERNET, USB
    }

    public enum ERROR_CODE {
        SUCCESS, FAILED, TIMEOUT, INVALID_IP_ADDRESS
    }

    public enum ALIGNMENT {
        LEFT, CENTER
    }
}
