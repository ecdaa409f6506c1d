/*
 * Shows an image view that is set up from a JSON settings object and filled from a URL. Rend
 * stores the data and settings, then RendBy applies size, crop, click and background, and finally
 * passes the 值 URL to SetURL. SetURL loads the image through DrawableHelper or Glide. Every
 * resulting drawable goes through the overridden setImageDrawable, which reads the same settings
 * to stretch the image and, when asked, darkens it or clips it to rounded corners. The constructor
 * sets theImg to this view.
 */
package syrono.com.abframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import syrono.com.abframe.util.DrawableHelper;
import syrono.com.abframe.util.MyDrawableJob;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

public class MyImageView  extends AppCompatImageView  implements MyViewInterface{
    Context ctx;
    ImageView theImg;


    public MyImageView(Context context) {
        super(context);ctx=context;
        this.theImg=this;settings=new JSONObject();
    }

    /**
     * Settings are stored before RendBy runs because setImageDrawable, reached from SetURL at the
     * end of RendBy, reads them.
     */
    public void Rend(JSONObject theinfo, JSONObject onedata) throws JSONException {
        data=onedata;
        settings= theinfo;

        RendBy(settings);
    }
    public boolean isLoading;
    public String imgUrl;
    /**
     * A repeat call for the URL that is already loading is skipped. Any other call, including the
     * same URL once isLoading is false, resets the selected state and starts the load again.
     */
    public void SetURL(String imgUrl){
        if (!(imgUrl.equals(this.imgUrl) && isLoading)) {
            isLoading = true;
            this.imgUrl=imgUrl;
            setSelected(false);
            SetURL_Value(imgUrl);
        }
    }

    private void SetURL_Value(String imgUrl_now) {
        if(!imgUrl.equals(imgUrl_now))return;
        if(imgUrl_now.isEmpty())return;

        if(imgUrl_now.startsWith("tbp://") && imgUrl_now.split("\\?").length ==1 )
        {

            Drawable dr = DrawableHelper.loadDrawable(imgUrl_now);
            theImg.setImageDrawable(dr);


            return;
        }

        String url = imgUrl_now;
        if (!url.startsWith("http")) url = MyApplication.SiteUrl + url;

        // Glide shows a transparent placeholder and hands the loaded image to setImageDrawable
        // below.
        Glide.with(ctx).load(url).placeholder(new ColorDrawable(Color.TRANSPARENT)).
        into(theImg);
    }
    JSONObject data;
    @Override
    public JSONObject getData() {
        return data;
    }
    JSONObject settings;
    @Override
    public JSONObject getSettings() {
        return settings;
    }

    Object extraData;
    @Override
    public Object getExtraData() {
        return extraData ;
    }

    @Override
    public void setExtraData(Object o) {
        extraData = o;
    }

    @Override
    public void RendBy(JSONObject infoObj) throws JSONException {
        // Layout params are replaced only when 宽度 is present. 高度 on its own is ignored, and the
        // height then stays WRAP_CONTENT. The params are LinearLayout ones.
        if (infoObj.has("宽度")) {
            int wid = MyJsonJob.CaclExp_p(infoObj.getString("宽度"));
            int heg = ViewGroup.LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.width = wid;
            if (infoObj.has("高度")) {
                heg =MyJsonJob.CaclExp(infoObj.getString("高度"));
                lp2.height = heg;
            }

            theImg.setLayoutParams(lp2);
        }
        if (infoObj.has("是否裁剪"))
            if (infoObj.getString("是否裁剪").equals("是"))
                setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Without 点击 the view can neither take focus nor receive clicks.
        if (infoObj.has("点击"))
            theImg.setClickable(true);
        else {
            setFocusable(false);
            setClickable(false);
        }

        if (infoObj.has("背景图片")) {
            String pic = infoObj.getString("背景图片");
            // The background image arrives through the OnDone callback, so it may be set after
            // RendBy has returned.
            new MyDrawableJob(pic,ctx,null)
            {
                @Override
                protected void OnDone(Drawable dr) {
                    MyImageView.this.theImg.setBackground(dr);

                }
            };
        }
        if (infoObj.has("背景颜色")) {
            String colorstr = infoObj.getString("背景颜色");
            theImg.setBackgroundColor(Color.parseColor(colorstr));
        }
        // Runs last, so the size and crop settings above are in place before the image loads.
        if (infoObj.has("值")) {
            String value = infoObj.getString("值");


            SetURL(value);

        }
    }





    @Override
    public View getView() {
        return theImg;
    }

    /**
     * Snapshots a view by measuring it unconstrained, laying it out at its layout-params width and
     * height, and copying the drawing cache into a new bitmap. The copy is what keeps the image
     * usable after the cache is turned off.
     */
    public static Bitmap getViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);

        v.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());

        v.setDrawingCacheEnabled(false); // clear drawing cache
        return b;
    }
    @Override
    public void setImageDrawable(Drawable drawable) {
        // A null drawable becomes a fully transparent ColorDrawable, and the settings-based
        // effects are skipped.
        if(drawable==null){
            super.setImageDrawable(new ColorDrawable(0));
            return;
        }
        super.setImageDrawable(drawable);
        // Images are stretched to fill unless 是否裁剪 is present at all, whatever its value.
        if (!settings.has("是否裁剪"))
        theImg.setScaleType(ImageView.ScaleType.FIT_XY);

        if (!settings.has("遮罩透明度") && !settings.has("圆角")) return;

  // The effects work on a snapshot of the view as it is now drawn, not on the drawable itself.
  Bitmap b =  getViewBitmap(this);


        if (settings.has("遮罩透明度")) {
            String alphastr = settings.optString("遮罩透明度");
            // Converts a percentage to an alpha: 遮罩透明度 of 40 gives 40 / 100 * 255 = 102. A black
            // layer at that alpha is then painted onto b in place, so the rounding below starts
            // from the darkened image. A non-integer value makes parseInt throw.
            int alpha = (int) (Integer.parseInt(alphastr) / 100.0f * 255);

            Canvas canvas = new Canvas(b);
            canvas.drawARGB(alpha, 0, 0, 0);
            super.setImageDrawable(new BitmapDrawable(MyApplication.Resources, b));
        }

        if(settings.has("圆角")) {
            int radius = 0;

            try {
                String str = settings.getString("圆角");
                // Only the text before the first comma is used, so "10,5" gives a radius from
                // "10". On a JSONException the radius stays 0.
                String[] strs = str.split(",");
                radius = MyJsonJob.CaclExp(strs[0]);


            } catch (JSONException e) {
                e.printStackTrace();
            }
            int wid =this.getLayoutParams().width;
            int heg = this.getLayoutParams().height;

            Paint paint2 = new Paint();
            paint2.setAntiAlias(true);//设置画笔的锯齿效果。 true是去除

            // An opaque rounded rectangle is drawn first. SRC_IN then keeps the scaled snapshot
            // only inside that rectangle, leaving the corners transparent. createBitmap needs a
            // positive width and height, so WRAP_CONTENT or MATCH_PARENT params fail here.
            Bitmap bitb = Bitmap.createBitmap(wid, heg,Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitb);

            //相当于创建了一张白纸
            RectF rectf = new RectF(0, 0, wid, heg);
            canvas.drawRoundRect(rectf, radius, radius, paint2);//第二个参数是x半径，第三个参数是y半径
            //然后合并
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            Bitmap b2 = Bitmap.createScaledBitmap(b, wid, heg, false);

            //采用SRC_IN方式取交集
            canvas.drawBitmap(b2, 0 , 0 , paint2);


            super.setImageDrawable(new BitmapDrawable(MyApplication.Resources, bitb));
        }
    }
}
