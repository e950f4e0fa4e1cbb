/*
 * Stand-in for the HDX board's drawer power library (native code that no registry serves). Like
 * the real one on a device without that board, it throws UnsatisfiedLinkError until a run says
 * that a drawer is attached; then it keeps the power that it was set to.
 */
package hdx;

public class HdxUtil {
    public static boolean drawerAttached;
    public static int v12Power;

    public static void SetV12Power(int power) {
        if (!drawerAttached) {
            throw new UnsatisfiedLinkError("no HDX drawer power library");
        }
        v12Power = power;
    }
}
