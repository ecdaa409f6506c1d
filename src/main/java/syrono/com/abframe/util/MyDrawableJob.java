package syrono.com.abframe.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyJsonJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a drawable off the main thread and hands it to OnDone on the main thread: "tbp://name.png"
 * from the app's drawables, any other URL (relative: SiteUrl first) from ImgCache/stdUrl(url),
 * downloaded there first when missing. OnDone is not called when nothing could be loaded.
 */
abstract public class MyDrawableJob {

    public MyDrawableJob(final String url, final Context ctx, Object extra) {
        AsyncTask<Void, Void, Drawable> task = new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected void onPostExecute(Drawable d) {
                if (d != null) OnDone(d);
            }

            @Override
            protected Drawable doInBackground(Void... params) {
                // App drawables need neither the network nor the cache.
                if (url.startsWith("tbp://")) return DrawableHelper.loadDrawable(url);
                String fullUrl = url.startsWith("http") ? url : MyApplication.SiteUrl + url;
                File cache = new File(MyApplication.AppRootPath + "/ImgCache/" + MyJsonJob.stdUrl(fullUrl));
                try {
                    // A cached file is reused without downloading again. A failed download deletes
                    // the partial file, so the next load tries again.
                    if (!cache.exists()) NetHelper.loadAnyFile(fullUrl, cache.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    cache.delete();
                    return null;
                }
                // Read through a stream: the host's decodeFile fails on closing its file descriptor.
                Bitmap b;
                try (FileInputStream in = new FileInputStream(cache)) {
                    b = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    return null;
                }
                // A file that cannot be decoded gives null, so OnDone is skipped, and the cached
                // file stays in place.
                return b == null ? null : new BitmapDrawable(ctx.getResources(), b);
            }
        };
        // Loading starts in the constructor. Since API 11, execute runs tasks one at a time on the
        // serial executor.
        task.execute();
    }

    protected abstract void OnDone(Drawable d);

    public static Bitmap drawableToBitmap(Drawable d) {
        // The drawable's own bitmap is returned as it is, shared with the drawable.
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) return ((BitmapDrawable) d).getBitmap();
        // A drawable with no intrinsic size, which reports -1, is drawn into a 1x1 bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return b;
    }
}
