/*
 * Stand-in for the chihane.utils helper library, which no registry here serves: a small working
 * replacement with only the members that the app calls.
 */
package chihane.utils;

public class Arrs {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
