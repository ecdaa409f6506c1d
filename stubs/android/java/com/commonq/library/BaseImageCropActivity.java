/*
 * Stand-in, written for this app from its calls (MyCropImage), not the crop library itself: an
 * activity that gets the picked image back in onActivityResult, cuts its centre to the config's
 * aspect, scales it to outputX x outputY, writes it as JPEG to the config's uri and reports
 * onImageCropped(uri); a cancelled pick gives onImageCanceled, anything else onImageFailed.
 */
package com.commonq.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class BaseImageCropActivity extends AppCompatActivity {

    public abstract CropConfig getCropConfig();

    public abstract void onImageCropped(Uri uri);

    public abstract void onImageFailed(String msg);

    public abstract void onImageCanceled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CropConfig config = getCropConfig();
        if (config.uri == null) config.uri = Uri.fromFile(new File(getCacheDir(), "crop.jpg"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            onImageCanceled();
            return;
        }
        Bitmap src = data == null ? null : CropUtils.decodeUriAsBitmap(this, data.getData());
        if (resultCode != RESULT_OK || src == null) {
            onImageFailed("no image came back");
            return;
        }
        CropConfig c = getCropConfig();
        int w = src.getWidth(), h = src.getHeight();
        int cw = Math.max(1, Math.min(w, h * c.aspectX / c.aspectY)), ch = Math.max(1, Math.min(h, cw * c.aspectY / c.aspectX));
        Bitmap out = Bitmap.createScaledBitmap(Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch), c.outputX, c.outputY, true);
        try (OutputStream os = new FileOutputStream(c.uri.getPath())) {
            out.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            onImageFailed(e.getMessage());
            return;
        }
        onImageCropped(c.uri);
    }
}
