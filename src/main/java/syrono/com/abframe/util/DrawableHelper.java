package syrono.com.abframe.util;

import android.graphics.drawable.Drawable;

import syrono.com.abframe.MyApplication;

public class DrawableHelper {

    /**
     * "tbp://name.png" gives the app's drawable resource "name"; null when there is none.
     */
    public static Drawable loadDrawable(String url) {
        String name = url.substring("tbp://".length());
        // Only the last extension is removed, and a leading dot is kept. Resource names cannot
        // contain dots, so "a.b.png" finds nothing.
        if (name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
        int id = MyApplication.Resources.getIdentifier(name, "drawable", MyApplication.PackageName);
        return id == 0 ? null : MyApplication.Resources.getDrawable(id, null);
    }
}
