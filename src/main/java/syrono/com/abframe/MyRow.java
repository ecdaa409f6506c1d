/*
 * Builds a horizontal row from a JSON settings object. Rend first applies the row-level options in
 * 属性●: alignment, visibility, background, height and tag. It then renders each entry of 内容, or of
 * settings itself when 内容 is absent, in sorted key order through MyJsonJob and appends the result.
 * A child may also carry a 图层 object, which is rendered separately and attached to that child as a
 * layer. settings and data must be set before Rend is called.
 */
package syrono.com.abframe;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRow extends LinearLayout implements MyViewInterface {

    JSONObject data;
    JSONObject settings;
    Object extraData;
    Context ctx;
    public MyRow(Context context) {
        super(context);
        ctx = context;
        // ll always refers to this row; the rest of the class works through it.
        ll = this;
    }
    @Override
    public void RendBy(JSONObject data) {

    }
    MyRow ll;


    public void Rend() throws JSONException {
        ll.setOrientation(LinearLayout.HORIZONTAL);
        MyJsonJob.WidthFullHeightAuto(ll);

        // This is the default gravity. Each matching alignment key below replaces it entirely, and
        // a later key wins; for example, 垂直对齐 居上 after 水平对齐 居右 leaves only TOP.
        ll.setGravity(Gravity.CENTER_VERTICAL);
        /*水平对齐*/

        JSONObject settings = this.settings;
        if (settings.has("属性●")) {
            JSONObject jo = settings.getJSONObject("属性●");

            if (jo.has("水平对齐")) {
                String 水平对齐符 = jo.getString("水平对齐");

                if (水平对齐符.equals("居右")) {
                    ll.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                }

                if (水平对齐符.equals("居中")) {
                    ll.setGravity(Gravity.CENTER);

                }
            }

            if (jo.has("是否显示")) {
                String 是否显示 = jo.getString("是否显示");
                // Only "1" and "0" change visibility; any other value leaves it as it was.
                if (是否显示.equals("1")) {
                    ll.setVisibility(View.VISIBLE);
                } else if (是否显示.equals("0")) {
                    ll.setVisibility(View.GONE);
                }
            }

            if (jo.has("垂直对齐")) {
                String 垂直对齐符 = jo.getString("垂直对齐");
                if (垂直对齐符.equals("居上"))
                    ll.setGravity(Gravity.TOP);

            }

            if (jo.has("背景颜色")) {
                String color = jo.getString("背景颜色");
                ll.setBackgroundColor(Color.parseColor(color));
            }

            if (jo.has("高度")) {
                String height = jo.getString("高度");
                MyJsonJob.setLayoutWidthHeight(ll, LinearLayout.LayoutParams.MATCH_PARENT, MyJsonJob.CaclExp(height));
            }

            if (jo.has("ID▲")) {
                ll.setTag(jo.getString("ID▲"));
            }

            // Runs after the row-specific keys, with the same props object and the row data.
            MyJsonJob.commonRend(ll, jo, data);
        }
        // This reassigns only the local settings, so the field still holds the full object that
        // getSettings returns.
        if (settings.has("内容"))
            settings = settings.getJSONObject("内容");

        // names() is null for an empty object, so a row with no children adds nothing.
        if (settings.names() != null) {
            for (Object key : MyJsonJob.JSONArraySort(settings.names())) {
                //构建同宿json
                JSONObject temp = new JSONObject("{}");
                // getJSONObject throws when a child value is not an object, which ends Rend before
                // the remaining children are added.
                JSONObject val = settings.getJSONObject(key.toString());
                temp.put(key.toString(), val);

                //动态生成控件
                View v_temp = MyJsonJob.RendJsonPgeWith(temp, ll, data);
                ll.addView(v_temp);

                /*
                * 如果有属性●
                * 如果有图层
                *
                * 已有图层： 将新图层载入。
                * 之新图层对齐到父图层上
                * */
                JSONObject props = val.optJSONObject("属性●");
                JSONObject jo = null;

                if (props != null && props.has("图层")) jo = props.optJSONObject("图层");
                // A 图层 placed directly on the child replaces one found inside its 属性●.
                if (val.has("图层")) jo = val.optJSONObject("图层");
                if (jo != null) {
                    // The layer is rendered with null data, unlike the child itself, which gets
                    // the row data.
                    MyJsonJob.addLayer(v_temp, MyJsonJob.RendJsonPgeWith(jo, ll, null));
                }
            }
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
        return ll;
    }
}
