/*
 * Feeds fixed ASCII frames to the two balances' parseWeighingData and checks the kilograms each
 * returns.
 */
package cc.dormerex.senguocashier.v2.device.balance;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WeighingFrameTest {

    /** Dahua frames: LF CR, grams after optional spaces, negative gives 0. Aclas frames: g or kg. */
    @Test
    public void framesParse() {
        DahuaSerialPortBalance dahua = DahuaSerialPortBalance.instance();
        // Trace: "-0050" is negative and gives 0; " 1250" is 1250 g, so 1.25 kg; "  125" gives
        // 0.125 kg, so leading spaces only pad the number.
        assertEquals(0f, dahua.parseWeighingData(bytes("\n\r-0050")), 0);
        assertEquals(1.25f, dahua.parseWeighingData(bytes("\n\r 1250")), 0);
        assertEquals(12.5f, dahua.parseWeighingData(bytes("\n\r12500")), 0);
        assertEquals(0.125f, dahua.parseWeighingData(bytes("\n\r  125")), 0);
        AclasSerialPortBalance aclas = AclasSerialPortBalance.instance();
        // The Aclas frame yields the same 1.25 kg whether it carries "1250 g" or "1.250kg".
        assertEquals(1.25f, aclas.parseWeighingData(bytes("\1\2S   1250 g\3\4\r\n")), 0);
        assertEquals(1.25f, aclas.parseWeighingData(bytes("\1\2S  1.250kg\3\4\r\n")), 0);
    }

    private static byte[] bytes(String frame) {
        return frame.getBytes(StandardCharsets.US_ASCII);
    }
}
