/*
 * Stand-in for the chihane.utils helper library, which no registry here serves: a small working
 * replacement with only the members that the app calls.
 */
package chihane.utils;

import android.content.Context;

public class Dev {
    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
