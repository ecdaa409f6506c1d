/*
 * Shows a horizontally paged gallery of images listed by a URL given in settings. Create inflates
 * image_details into this view, applies size and tag from settings, then starts an HTTP request.
 * When the reply arrives, its List array feeds a PhotoHorizontalAdapter, and the ImgSrc strings
 * are kept in images so setCurr and getCurrImgSrc can map between image names and page positions.
 * The caller must assign settings before calling Create.
 */
package syrono.com.abframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import syrono.com.abframe.pic_ext.PhotoHorizontalAdapter;
import syrono.com.abframe.util.MyHttpJob;
import syrono.com.abframe.util.println;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPicShowView extends RelativeLayout {

    /**
     * The ViewPager that will host the section contents.
     */
    public ViewPager mViewpager;
    public JSONArray jaList;
    public JSONObject settings;
    List<String> images = new ArrayList<>();
    Context ctx;
    public MyPicShowView(Context context) {
        super(context);
        ctx = context;
    }
    void Create(JSONObject data) throws JSONException {
        println.i("data is useless :" + data);
        LayoutInflater.from(ctx).inflate(R.layout.image_details, this);
        mViewpager = (ViewPager)findViewById(R.id.viewpager);
        MyJsonJob.MATCH_PARENT(this);
        JSONObject settings = this.settings;

        if (settings.has("高度")){
            String height = settings.getString("高度");
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            lp.height = MyJsonJob.CaclExp(height);
        }
        if (settings.has("ID▲"))
            this.setTag(settings.getString("ID▲"));
        if (settings.has("宽度")){
            String width = settings.getString("宽度");
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            lp.width = MyJsonJob.CaclExp_p(width);
        }

        String URL = settings.getString("URL");

        new MyHttpJob(URL,null){
            public void OnDone(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    jaList = jo.optJSONArray("List");
                    // Every entry must carry ImgSrc, because getString throws otherwise; the catch
                    // below then only logs, so the pager gets no adapter and images keeps only the
                    // entries read so far.
                    for (int i=0; i < jaList.length(); i++){
                        String imgsrc = jaList.getJSONObject(i).getString("ImgSrc");
                        images.add(imgsrc);
                    }

                    // ctx must be an AppCompatActivity, since the adapter takes its support
                    // fragment manager. The adapter and images are both built from the same
                    // jaList, so a pager position is also an index into images.
                    PhotoHorizontalAdapter sectionsPagerAdapter = new PhotoHorizontalAdapter(jaList, ((AppCompatActivity) ctx).getSupportFragmentManager());
                    mViewpager.setAdapter(sectionsPagerAdapter);
                    // A missing "No" starts at the first page.
                    mViewpager.setCurrentItem(jo.optInt("No"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

    }
    public void setCurr(String ImageName){
        // indexOf gives -1 for a name not in images, and ViewPager clamps a negative item to the
        // first page.
        mViewpager.setCurrentItem(images.indexOf(ImageName));
    }
    public String getCurrImgSrc(){
        int i = mViewpager.getCurrentItem();
        // Joins the position and the source with a colon; for example, page 2 with source a.jpg
        // gives "2:a.jpg".
        return i+":"+images.get(i);
    }

}
