/*
 * Builds a text input from a JSON settings object. RendBy applies text, alignment, colours, size,
 * hint, input type and a bound data field. It can also attach a watcher that runs configured
 * actions once typing pauses for about a second. The watcher stamps the time of each change and
 * starts a background wait for each one. On the UI thread it fires only when no newer change
 * arrived and the text differs from oldtext, the text that last fired.
 */
package syrono.com.abframe;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInput  extends AppCompatEditText   implements MyViewInterface {
    Context ctx;MyInput theinput;
    /**
     * Starts empty, so clearing the field before anything has fired does not run the actions.
     */
    String oldtext="";
    public MyInput(Context context) {
        super(context);ctx=context;
        theinput =this;
        if(MyApplication.MyFont!=null)setTypeface(MyApplication.MyFont);
    }
    JSONObject data;
    JSONObject settings;
    /**
     * Resets the size to wrap content and the background to transparent, then renders from the
     * settings field, which must already be set.
     */
    public void Rend() throws JSONException {
        MyJsonJob.setLayoutWidthHeight(this,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        theinput.setBackgroundColor(0);


        RendBy(this.settings);
    }




    @Override
    public void RendBy(JSONObject infoObj) throws JSONException {

        // Keys are applied in this order, so later ones win. A data value under the ID▲ key
        // replaces 值, 水平对齐 replaces the TOP gravity set for 是否多行, and 是否数字 replaces the password
        // input type.
        if (infoObj.has("值")) {String value = infoObj.getString("值");theinput.setText(value); }
        if (infoObj.has("是否多行")) {theinput.setGravity(Gravity.TOP); theinput.setSingleLine(false);}
        else theinput.setSingleLine();
        if (infoObj.has("水平对齐")) {
            String ha = infoObj.getString("水平对齐");
            if(ha.equals("居中"))theinput.setGravity(Gravity.CENTER);
            if(ha.equals("居右"))theinput.setGravity(Gravity.RIGHT);
        }
        if (infoObj.has("字体颜色")) {
            String colorstr = infoObj.getString("字体颜色");
            theinput.setTextColor(Color.parseColor(colorstr));
        }
        if (infoObj.has("字体大小")) {
            String fontsize = infoObj.getString("字体大小");
            theinput.setTextSize(MyJsonJob.IOS_POINT_IN_APPFACE2ANDROID_DP(fontsize));
        }
        // The ID becomes the view tag. Data text is copied in only when data has that key and its
        // string form is not "null".
        if (infoObj.has("ID▲")) {
            String ID = infoObj.getString("ID▲");
            theinput.setTag(ID);


            if(data!=null)
                if(data.has(ID)) if (!data.getString(ID).equals("null"))
                    theinput.setText(data.getString(ID));


        }
        if (infoObj.has("PLACEHOLDER_COLOR")) {
            theinput.setHintTextColor(Color.parseColor(infoObj.getString("PLACEHOLDER_COLOR")));
        }
        if (infoObj.has("PLACEHOLDER")) {
            theinput.setHint(infoObj.getString("PLACEHOLDER"));
        }
        if (infoObj.has("背景颜色")) {
            String colorstr = infoObj.getString("背景颜色");
            theinput.setBackgroundColor(Color.parseColor(colorstr));
        }
        if (infoObj.has("是否密码"))
            if (infoObj.getString("是否密码").equals("是")) {

                theinput.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);

            }
        if (infoObj.has("是否数字"))
            if (infoObj.getString("是否数字").equals("是")) {

                theinput.setInputType(InputType.TYPE_CLASS_PHONE );

            }
        // setWidth and setHeight fix the size in pixels, as computed by CaclExp_p and CaclExp.
        if(infoObj.has("宽度")){
            int wid = MyJsonJob.CaclExp_p(infoObj.getString("宽度"));
            theinput.setWidth(wid);
        }
        if(infoObj.has("高度")){
            int height = MyJsonJob.CaclExp(infoObj.getString("高度"));
            theinput.setHeight(height);
        }
        // 停止输入一秒后才执行变化动作
        if (infoObj.has("内容发生变化时")) {
            final JSONObject actions = infoObj.getJSONObject("内容发生变化时");

            theinput.addTextChangedListener(new TextWatcher() {
                long lastinputtime=0;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change stamps the time and starts its own one-second wait, and only a
                    // wait that finds no newer stamp returns true. With changes at 0 ms and 500
                    // ms, the first task wakes near 1000 ms and sees a 500 ms gap, so it returns
                    // false; only the second task can fire.
                    lastinputtime = SystemClock.uptimeMillis();
                    new AsyncTask<Void, Void, Boolean>(){
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            // Runs on the UI thread. Skips when the text equals the last fired
                            // text, so typing and then deleting back to it does nothing.
                            if(oldtext.equals(theinput.getText().toString()))return;

                            if(aBoolean) {
                                oldtext = theinput.getText().toString();
                                // Action names run in the order MyJsonJob.JSONArraySort gives,
                                // each through ProcessClickTo with this input as the source. A
                                // failing action is logged and the rest still run.
                                for(Object o:MyJsonJob.JSONArraySort(actions.names())) {
                                    try {
                                        MyJsonJob.ProcessClickTo(theinput,actions,o.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            // Sleeps on the thread pool, so the waits of quick typing run side by
                            // side and hold up no other background task.
                            SystemClock.sleep(1000);
                            return  (SystemClock.uptimeMillis()-lastinputtime>1000);

                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            });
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
    public View getView() {
        return theinput;
    }
}
