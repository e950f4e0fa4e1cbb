/*
 * Keeps one process-wide weight value, written through the static setter.
 */
package cc.dormerex.senguocashier.v2.global;

public class GlobalData {
    private static float weight;
    public static void setWeight(float weight) {
        GlobalData.weight = weight;
    }
}
