package cc.dormerex.senguocashier.v2;

/**
 * The scanner for a Bluetooth printer: it answers the MAC under EXTRA_DEVICE_ADDRESS.
 */
public class BluetoothPrinterScannerActivity extends BluetoothBalanceScannerActivity
{
    public static final String EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS";

    @Override
    protected String resultKey()
    {
        return EXTRA_DEVICE_ADDRESS;
    }
}
