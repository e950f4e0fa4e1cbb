/*
 * Stand-in for the chihane.utils helper library, which no registry here serves: a small working
 * replacement with only the members that the app calls.
 */
package chihane.utils;

import java.util.List;

public class Lists {
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
