/*
 * The crop flow starts as soon as onCreate runs, with request code 312. onImageCropped stores the
 * cropped image's URI; onActivityResult then decodes that URI to a bitmap, puts it in the result
 * intent under "cropedBitmap" and finishes, which MainActivity reads under request code 1001.
 */
package syrono.com.abframe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.commonq.library.BaseImageCropActivity;
import com.commonq.library.CropConfig;
import com.commonq.library.CropUtils;


/**
 * Opens the gallery crop flow at once and returns the cropped bitmap to the caller as a RESULT_OK
 * extra; a cancelled or failed crop returns RESULT_CANCELED without one.
 */
public class MyCropImage extends BaseImageCropActivity {

    public static final String TAG = "MainActivity";
    CropConfig mCropParams;
    Uri cropedUri;

    public MyCropImage() {
        mCropParams = new CropConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "--onDestroy--");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = CropUtils.buildCropFromGalleryIntent(mCropParams);
        Log.v(TAG, "intent:" + intent.getAction());
        startActivityForResult(intent, 312);

    }

    @Override
    public CropConfig getCropConfig() {
        return mCropParams;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent i = new Intent(MyCropImage.this, MainActivity.class);
        // cropedUri is read after the super call; it stays null unless onImageCropped has run, and
        // then the result is RESULT_CANCELED with no bitmap extra.
        if (cropedUri != null) i.putExtra("cropedBitmap", CropUtils.decodeUriAsBitmap(MyCropImage.this, cropedUri));
        setResult(cropedUri == null ? RESULT_CANCELED : RESULT_OK, i);
        finish();
    }

    @Override
    public void onImageCropped(Uri uri) {
        cropedUri = uri;
        Log.i(TAG, "Crop Uri in path: " + uri.getPath());
    }

    @Override
    public void onImageFailed(String msg) {
        // Only shows a toast; the result code still follows cropedUri.
        Toast.makeText(this, "Crop failed:" + msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onImageCanceled() {
    }


}
