/*
 * Static helpers that read the display metrics of a context's resources, giving the screen size in
 * physical pixels and in density-independent pixels, plus the density in dots per inch.
 */
package syrono.com.abframe.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenTools {

    /**
     * px:按照机器上的像素点计算,比如 480 *800
     * @param context
     * @return
     */
    public static int GetIntScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }//GetIntScreenWidth

    /**
     *px
     * @param context
     * @return
     */
    public static  int GetIntScreenHeight(Context context) {
        DisplayMetrics dm =  context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }//GetIntScreenHeight

    /**
     * dp:按照逻辑像素计算,例如 320*530
     * @return
     */
    public static int GetDPScreenWidth(Context context) {
        DisplayMetrics dm =  context.getResources().getDisplayMetrics();
        float density = context.getResources().getDisplayMetrics().density;
        // Pixels are divided by density and rounded to the nearest dp; for example 1080 px at
        // density 3.0 gives 360 + 0.5 = 360.5, which the cast truncates to 360.
        int width = (int) (dm.widthPixels / density + 0.5f);
        return width;
    }//GetDPScreenWidth
    /**
     * dp:按照逻辑像素计算
     * @return
     */
    public static int GetDPScreenHeight(Context context) {
        DisplayMetrics dm =  context.getResources().getDisplayMetrics();
        float density = context.getResources().getDisplayMetrics().density;

        // Same rounding as the width, e.g. 1920 px at density 3.0 gives 640.5, which becomes 640.
        int height = (int) (dm.heightPixels / density + 0.5f);
        return height ;
    }//GetDPScreenHeight

    /**
     * 每英寸的像素点 如300dpi
     * @param context
     * @return
     */
    public static int GetDensityDpi(Context context) {
        DisplayMetrics dm =  context.getResources().getDisplayMetrics();
         return dm.densityDpi;
    }//GetDensityDpi



}
