/*
 * Stand-in, written for this app from its calls (MyCropImage), not the crop library itself: the
 * gallery pick intent with crop extras, and decoding a crop back into a bitmap.
 */
package com.commonq.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

public class CropUtils {

    public static Intent buildCropFromGalleryIntent(CropConfig config) {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra("crop", "true")
                .putExtra("aspectX", config.aspectX).putExtra("aspectY", config.aspectY)
                .putExtra("outputX", config.outputX).putExtra("outputY", config.outputY)
                .putExtra("return-data", false)
                .putExtra(MediaStore.EXTRA_OUTPUT, config.uri)
                .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }

    /**
     * null when uri is null or holds no image.
     */
    public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
        if (uri == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
