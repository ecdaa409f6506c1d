/*
 * Thin wrappers over Log.i: i uses a fixed tag, while ii uses its own tag and prefixes the message
 * with dots.
 */
package syrono.com.abframe.util;

import android.util.Log;

public class println {


    public static void i(String s) {
        Log.i( "from ABFrame.⚑⚑",s);
    }
    public static void ii(String s) {
        Log.i( "println.ii","......."+s);
    }


}
