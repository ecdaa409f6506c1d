/*
 * Builds a vertical layout of rows from a JSON description. Rend reads the form attributes under
 * 属性● and the rows under 内容, renders each row in sorted key order through MyJsonJob, and applies
 * size, background and vertical centring. A row whose isMore is "true" ends rendering. When
 * 是否需要滚动条 is present, the rows go into a ScrollView, and the rows after that isMore row are
 * rendered later, when it is clicked or scrolled to. settings and data must be assigned before
 * Rend, and getView must be read after it.
 */
package syrono.com.abframe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import syrono.com.abframe.util.MyDrawableJob;
import syrono.com.abframe.util.println;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyForm extends LinearLayout implements MyViewInterface {

    Context ctx;
    JSONObject settings;
    JSONObject data;
    Object extraData;

    MyForm ll;
    /**
     * The centring wrapper that holds ll when the form is vertically centred; getView returns it.
     */
    LinearLayout oll;

    public MyForm(Context context) {
        super(context);

        this.ctx=context;

        ll=this;
    }


    /**
     * Call once: it only adds children to ll and never removes any.
     */
    public void Rend() throws JSONException {

        ll.setOrientation(LinearLayout.VERTICAL);
        MyJsonJob.WidthFullHeightAuto(ll);

        // getJSONObject throws JSONException when 属性● or, below, 内容 is missing, so both keys are
        // required.
        JSONObject settings_form=settings.getJSONObject("属性●");
        int ll_h= ViewGroup.LayoutParams.WRAP_CONTENT;
        if (settings_form.has("高度")) ll_h= MyJsonJob.CaclExp(settings_form.getString("高度"));
        int ll_w= ViewGroup.LayoutParams.FILL_PARENT;
        if (settings_form.has("宽度")) ll_w= MyJsonJob.CaclExp_p(settings_form.getString("宽度"));
        ll.setLayoutParams(new LinearLayout.LayoutParams(ll_w,ll_h));


        LinearLayout content_layout=null;
        // Only the presence of the key counts, not its value. The rows then go into the
        // ScrollView's inner layout instead of ll.
        if (settings_form.has("是否需要滚动条") )
        {
            ScrollView sl=new ScrollView(ctx);
            FrameLayout.LayoutParams sl_lp=new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            sl.setLayoutParams(sl_lp);

            LinearLayout content_ll=new LinearLayout(ctx);
            content_ll.setOrientation(LinearLayout.VERTICAL);
            MyJsonJob.WidthFullHeightAuto(content_ll);

            sl.addView(content_ll);

            content_layout=content_ll;

            // OnScrollChangeListener exists only from API 23, so on older devices the form scrolls
            // but never loads deferred rows by itself.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
                sl.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    // Counts consecutive scroll events at the bottom, so the last row is clicked
                    // once per arrival there. Any event away from the bottom resets it to 0.
                    int index=0;
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        if (v.getScrollY()==0)
                        {println.i("TopOfMyForm scrolled");}

                        View innerlayout=((ViewGroup)v).getChildAt(0);
                        // The bottom is reached when the inner layout's measured height equals the
                        // scroll offset plus the visible height, e.g. 1500 = 900 + 600.
                        if (innerlayout!=null && innerlayout.getMeasuredHeight()==v.getScrollY()+v.getHeight())
                        {

                            index++;
                            if (index==1){
                                LinearLayout pp=(LinearLayout)((ScrollView)v).getChildAt(0);

                                // While rows are pending, the last child is the isMore row.
                                // Clicking it replaces it with the remaining rows, which may end
                                // at a further isMore row, so rows load in batches.
                                MyRow y = (MyRow)pp.getChildAt(pp.getChildCount()-1);

                                if (y.settings.optString("isMore").equals("true"))
                                {
                                    y.performClick();
                                }

                                println.i("BottomOfMyForm scrolled");
                            }
                        }
                        else
                        {index=0;}
                    }
                });

            }

            ll.addView(sl);
        }



        JSONObject settings_form_sub=settings.getJSONObject("内容");
        JSONObject settings_form_new=new JSONObject();


        if (settings_form.has("是否需要滚动条"))
        {
            // A deep copy made through a JSON string, so removing rows from it below leaves 内容
            // unchanged. Without the scroll key it stays empty.
            settings_form_new=new JSONObject(settings.getJSONObject("内容").toString());
        }


        if (settings_form_sub.length()>0) {
            Iterator rowNames = java.util.Arrays.asList(MyJsonJob.JSONArraySort(settings_form_sub.names())).iterator();

            while (rowNames.hasNext()) {
                String rowName = rowNames.next().toString();
                MyRow thisrow = MyJsonJob.RendRowAsDivWith(settings_form_sub.getJSONObject(rowName), ctx,data);
                if (content_layout!=null) {
                    content_layout.addView(thisrow);
                }
                else
                {
                    ll.addView(thisrow);
                }



                // Rendered rows are dropped from the copy, this isMore row included. moreRowsForm
                // therefore holds only the rows after it, and the break leaves those unrendered
                // until the click.
                if (settings_form_sub.getJSONObject(rowName).optString("isMore").equals("true")) {
                    settings_form_new.remove(rowName);
                    // The deferred rows are wrapped as a new form that always has the scroll key,
                    // so they are rendered the same way.
                    final JSONObject moreRowsForm = new JSONObject("{\"属性●\":{\"是否需要滚动条\":\"是\"}}");
                    moreRowsForm.put("内容",settings_form_new);
                    thisrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            MyRow me = (MyRow)view;

                            // The clicked row is emptied first. Then the newly rendered rows are
                            // moved from two levels inside formView into the row's parent,
                            // appended after the row, and finally the row itself is removed.
                            while (me.getChildCount()>0)
                            {me.removeViewAt(0);}

                            try {
                                View formView= MyJsonJob.RendFormAsScrollLines(moreRowsForm,ctx,null);

                                ViewGroup outLL = (ViewGroup)((ViewGroup)((ViewGroup)formView).getChildAt(0)).getChildAt(0);

                                while (outLL.getChildCount()>0)
                                {
                                    View v1 = outLL.getChildAt(0);
                                    outLL.removeView(v1);
                                    ((ViewGroup)me.getParent()).addView(v1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            ((ViewGroup)view.getParent()).removeView(view);
                        }
                    });
                    break;
                } else {
                    if (settings_form.has("是否需要滚动条"))
                    {settings_form_new.remove(rowName);}
                }


                //这里为行添加图层功能
                // Throws NullPointerException if a row has no "属性●" object.
                JSONObject layerJson=thisrow.getSettings().optJSONObject("属性●").optJSONObject("图层");


                // A row with a 图层 object in its attributes gets an extra view rendered from that
                // JSON and attached through MyJsonJob.addLayer.
                if (layerJson!=null){
                    View layer = MyJsonJob.RendJsonPgeWith(layerJson,ll,null);

                    MyJsonJob.addLayer(thisrow,layer);
                }

            }
        }

        if (settings_form.has("背景图片"))
        {
            // The drawable arrives later through OnDone, so it may be set after Rend returns and
            // replace a 背景颜色 applied below.
            new MyDrawableJob(settings_form.getString("背景图片"),ctx,null){

                @Override
                protected void OnDone(Drawable d) {
                    ll.setBackground(d);
                }
            };
        }

        if (settings_form.has("背景颜色"))
        {
            String color = settings_form.getString("背景颜色");

            ll.setBackgroundColor(Color.parseColor(color));

        }

        if (settings_form.has("垂直对齐") && settings_form.getString("垂直对齐").equals("居中"))
        {
            // ll is placed in a centered wrapper, which getView returns.
            oll =new LinearLayout(ctx);
            oll.setOrientation(LinearLayout.VERTICAL);
            MyJsonJob.MATCH_PARENT(oll);
            oll.setGravity(Gravity.CENTER);

            oll.addView(ll);
        }

    }


    @Override
    public void RendBy(JSONObject row_data) {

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
    public void setExtraData(Object o) {
        extraData=o;
    }

    @Override
    public View getView() {
        // Callers must add the returned view, not the form, to a parent, since it is the wrapper
        // when centring was applied.
        return oll != null ? oll : ll;
    }
}
