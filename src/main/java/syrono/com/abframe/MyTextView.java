/*
 * A single-line label whose look and text come from a JSON rule. Rend sets wrap-content size,
 * single-line mode and vertical centring, then applies the settings field through RendBy. RendBy
 * can also be called again with another rule. Each recognised key overrides one property, and keys
 * missing from the rule leave earlier values in place, except 字体颜色, whose absence resets the
 * colour to dark grey. HideValue holds a value kept alongside the visible text.
 */
package syrono.com.abframe;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTextView extends AppCompatTextView implements MyViewInterface{
    JSONObject data;
    JSONObject settings;
    Object extraData;
    public MyBadge badgeView;
    boolean hasBadge = false;
    MyTextView theLabel;
    public MyTextView(Context context) {
        super(context);
        ctx = context;
        theLabel = this;
        // Applies to every label created while MyApplication.MyFont is set.
        if (MyApplication.MyFont !=null){
            theLabel.setTypeface(MyApplication.MyFont);
        }
    }
    Context ctx;


    public Object HideValue;


    public void Rend() throws JSONException {
        MyJsonJob.setLayoutWidthHeight(theLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        JSONObject settings = this.settings;
        theLabel.setSingleLine();
        theLabel.setGravity(Gravity.CENTER_VERTICAL);
        RendBy(settings);

    }

    @Override
    public void RendBy(JSONObject rule) throws JSONException {
        // Only the presence of 需要角标 matters, not its value.
        if(rule.has("需要角标")){
            theLabel.hasBadge = true;
        }
        // Only the value 是 turns multi-line on, and nothing here turns it back off.
        if(rule.has("是否多行")&&rule.getString("是否多行").equals("是")){
            theLabel.setSingleLine(false);
        }
        if(rule.has("字体大小")){
            theLabel.setTextSize(MyJsonJob.IOS_POINT_IN_APPFACE2ANDROID_DP(rule.getString("字体大小")));
        }

        if(rule.has("背景颜色")){
            String color = rule.getString("背景颜色");
            theLabel.setBackgroundColor(Color.parseColor(color));
        }
        if(rule.has("字体颜色")){
            Object tColor = rule.get("字体颜色");
            // A non-string value such as a number is ignored and leaves the colour unchanged.
            if(tColor instanceof String)
                theLabel.setTextColor( Color.parseColor((String) tColor));
        }else{
            theLabel.setTextColor(Color.DKGRAY);
        }
        if(rule.has("高度")){
            int height = MyJsonJob.CaclExp(rule.getString("高度"));
            theLabel.setHeight(height);
        }
        if(rule.has("宽度")){
            int width = MyJsonJob.CaclExp_p(rule.getString("宽度"));
            theLabel.setWidth(width);
            // With a fixed width, text that does not fit ends in an ellipsis.
            theLabel.setEllipsize(TextUtils.TruncateAt.END);
        }
        if(rule.has("水平对齐")){
            if (rule.getString("水平对齐").equals("居右")){
                theLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            if (rule.getString("水平对齐").equals("居中")){
                theLabel.setGravity(Gravity.CENTER);
            }
        }
        if (rule.has("值")) {
            theLabel.setText(rule.getString("值"));
        }

        //将 HideValue 的扩展能力 放在text view上
        if (rule.has("HideValue")) {
            theLabel.HideValue = (rule.getString("HideValue"));
        }

        //文本框显示占位符
        if (theLabel.getText().equals("") && rule.has("PLACEHOLDER")) {
            theLabel.setText(rule.getString("PLACEHOLDER"));
            theLabel.HideValue=-999;
        }
        if (rule.has("格式") && rule.getString("格式").equals("TELPHONE")) {
            // Linkify scans the text that is current at this point, so it runs after 值 or the
            // placeholder has been set.
            Linkify.addLinks(theLabel, Linkify.PHONE_NUMBERS);
        }
    }

    @Override
    public JSONObject getData() {
        return data;
    }

    @Override
    public JSONObject getSettings() {
        return settings;
    }

    @Override
    public Object getExtraData() {
        return extraData;
    }

    @Override
    public void setExtraData(Object data) {
        this.extraData = data;
    }

    @Override
    public View getView() {
        return theLabel;
    }
}
