/*
 * A button that draws itself from a JSON row: Rend stores the row, gives the button wrap-content
 * layout parameters and passes it to RendBy, which applies selection, size, hidden value, text
 * color and size, background color or image, and text. The background image loads through
 * MyDrawableJob and is set when its OnDone runs. It has no data or extra data of its own.
 */
package syrono.com.abframe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import syrono.com.abframe.util.MyDrawableJob;

import org.json.JSONException;
import org.json.JSONObject;

public class MyButton extends AppCompatButton implements MyViewInterface {
    MyButton thebutton;
    Context ctx;

    public MyButton(Context context) {
        super(context);
        ctx = context;
        thebutton = this;

        // The app font is applied when one was loaded at startup.
        if (MyApplication.MyFont != null) {
            this.setTypeface(MyApplication.MyFont);
        }
    }

    String HideValue = "";

    public void Rend(JSONObject RowJson) throws JSONException {
        settings = RowJson;
        // Layout parameters must exist before RendBy, since RendBy writes width and height
        // straight into getLayoutParams().
        MyJsonJob.setLayoutWidthHeight(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RendBy(RowJson);
    }

    private JSONObject settings;

    @Override
    public JSONObject getSettings() {
        return settings;
    }

    @Override
    public View getView() {
        return thebutton;
    }

    @Override
    public Object getExtraData() {
        return null;
    }

    @Override
    public void setExtraData(Object tagObj) {

    }

    @Override
    public void RendBy(final JSONObject RowJson) throws JSONException {
        // Only the exact value "是" selects the button; a missing key clears the selection.
        thebutton.setSelected("是".equals(RowJson.optString("是否选中")));
        if (RowJson.has("宽度")) {
            // Width and height go through different MyJsonJob converters, CaclExp_p and CaclExp.
            int w = MyJsonJob.CaclExp_p(RowJson.getString("宽度"));
            thebutton.getLayoutParams().width = w;
        }
        if (RowJson.has("高度")) {
            int h = MyJsonJob.CaclExp(RowJson.getString("高度"));
            thebutton.getLayoutParams().height = h;
        }
        if (RowJson.has("HideValue")) {
            HideValue = RowJson.getString("HideValue");
        }
        if (RowJson.has("字体颜色")) {
            // Color.parseColor throws on a malformed value, which stops the rest of RendBy.
            thebutton.setTextColor(Color.parseColor(RowJson.getString("字体颜色")));
        }

        if (RowJson.has("字体大小")) {
            setTextSize(MyJsonJob.IOS_POINT_IN_APPFACE2ANDROID_DP(RowJson.getString("字体大小")));
        }


        if (RowJson.has("背景颜色")) {
            int color = Color.parseColor(RowJson.getString("背景颜色"));
            setBackgroundColor(color);
        }
        if (RowJson.has("背景图片")) {
            final String iconFile = RowJson.getString("背景图片");
            // The image loads through MyDrawableJob, and OnDone then sets it as the background,
            // replacing any background color set just above.
            new MyDrawableJob(iconFile, ctx,null) {
                @Override
                protected void OnDone(Drawable d) {
                    thebutton.setBackground(d);
                }
            };
        }
        if (RowJson.has("值")) {
            thebutton.setText(RowJson.getString("值"));
        }

    }

    @Override
    public JSONObject getData() {
        return null;
    }
}
