/*
 * Stand-in, written for this app from its calls (MyCropImage), not the crop library itself: the
 * settings of one crop. uri is where the crop is written; BaseImageCropActivity sets it to a file
 * in the cache folder when it is null.
 */
package com.commonq.library;

import android.net.Uri;

public class CropConfig {
    public Uri uri;
    public int aspectX = 1, aspectY = 1;
    public int outputX = 300, outputY = 300;
}
