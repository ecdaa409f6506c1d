/*
 * An activity that shows a bar of tabs above or beside a ViewPager of pages, all described by the
 * settings JSON passed in the launching intent. onCreate parses settings and takes the pages under
 * 内容 → o01.主题导航区 → 内容 in sorted key order. It adds one TextView per page to the topicArea bar, and
 * each tab gets its title, colour, icon and click handler once its icon drawable has loaded. The
 * adapter builds one myFragment per key; each fragment looks up its own page JSON in the
 * activity's settings and renders it into a MyPageView. Selecting a page retitles the activity and
 * tints the matching tab's icon.
 */
package syrono.com.abframe;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import syrono.com.abframe.util.MyDrawableJob;
import syrono.com.abframe.util.println;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTabs extends AppCompatActivity implements MyPage {

    MyPagerAdapter myPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    /*配置文件*/
    private JSONObject settings;
    private int navIconsCount = 0;
    Object[] pageKeys;
    JSONObject pages;
    /**
     * Computed once per instance, during field initialisation, before onCreate runs.
     */
    final int tabIconHeight = MyJsonJob.CaclExp("30");
    final int tabIconMargin = MyJsonJob.CaclExp("7");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        MyApplication.currAct =this;
        getSupportActionBar().hide();
        final LinearLayout naviBarBox = (LinearLayout) findViewById(R.id.topicArea);
        naviBarBox.setBackgroundColor(Color.parseColor("#F9F9F9"));
        naviBarBox.removeAllViews();
        Bundle bundle = this.getIntent().getExtras();
        // The launching intent must carry the page configuration as a JSON string under the
        // "settings" extra.
        String jsonConfigString = bundle.getString("settings");

        try {

            settings = new JSONObject(jsonConfigString);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            pages = settings.getJSONObject("内容")
                    .getJSONObject("o01.主题导航区")
                    .getJSONObject("内容");
            // Sorting fixes the tab order. This single pageKeys array drives the tab views, the
            // adapter's pages and the fragments' names, so position i means the same page in all
            // three.
            pageKeys = MyJsonJob.JSONArraySort(pages.names());
            for (int i = 0; i < pageKeys.length; i++) {
                final JSONObject tab = pages.getJSONObject(pageKeys[i].toString());
                final TextView tv = new TextView(this);
                tv.setClickable(true);
                tv.setFocusable(true);
                // Captured so the later callbacks know which page this tab belongs to.
                final int finalI = i;
                // Tabs are added in key order, so getChildAt(position) in activateItem is the
                // page's tab; each gets its icon, title and tap once its icon has loaded.
                naviBarBox.addView(tv);
                new MyDrawableJob(tab.getString("图标"), this, null){
                @Override
                protected void OnDone(Drawable drw) {
                    // OnDone reads myPagerAdapter and mViewPager, which are only assigned after
                    // this loop, so it must run after onCreate has set them.
                    CharSequence curr = myPagerAdapter.getPageTitle(finalI);
                    tv.setText(curr);
                    if (tab.has("字体颜色")) {
                        String textColor = null;
                        try {
                            textColor = tab.getString("字体颜色");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        tv.setTextColor(Color.parseColor(textColor));
                    }
                    Bitmap bitmap = MyDrawableJob.drawableToBitmap(drw);
                    // Scales the icon to tabIconHeight while keeping its aspect ratio; for
                    // example, a 60x40 bitmap with tabIconHeight 30 becomes 30 * 1.5 = 45 px wide.
                    int intrinsicWidth = (int) (tabIconHeight * ((float) bitmap.getWidth() / bitmap.getHeight()));
                    drw.setBounds(0, 0, intrinsicWidth, tabIconHeight);
                    // Slot 1 of setCompoundDrawables is the top slot, so the icon sits above the
                    // title.
                    tv.setCompoundDrawables(null, drw, null, null);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = tabIconMargin;
                    layoutParams.bottomMargin = tabIconMargin;
                    // Equal weights split the leftover width evenly; for example, four pages each
                    // get weight 0.25.
                    layoutParams.weight = 1f / pageKeys.length;
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv.setLayoutParams(layoutParams);

                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mViewPager.setCurrentItem(finalI);
                        }
                    });
                    // The highlight waits for the last icon to load, because activateTab resets
                    // every tab's icon and a tab without an icon has nothing to tint.
                    navIconsCount++;
                    //全部图标加载完后激活当前页的一项
                    if (navIconsCount == pageKeys.length) {
                        activateItem(mViewPager.getCurrentItem());
                    }

                }
                };
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create an adapter that knows which fragment should be shown on each page
        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(myPagerAdapter);
        // onPageSelected fires only when the page changes, so the first page's title is set
        // separately after this.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                CharSequence curr = myPagerAdapter.getPageTitle(position);
                setTitle(curr);
                activateItem(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CharSequence curr = mViewPager.getAdapter().getPageTitle(0);
        setTitle(curr);
    }

    private void activateItem(int position){
        final LinearLayout naviBarBox = (LinearLayout) findViewById(R.id.topicArea);
        // Relies on the bar's children being exactly the tab TextViews, in pageKeys order.
        TextView tv = (TextView) naviBarBox.getChildAt(position);
        activateTab(tv);
    }

    private void activateTab(TextView activeTV){
        LinearLayout naviBarBox = (LinearLayout) activeTV.getParent();
        // Clears every tab first, so only the active one stays tinted.
        resetAllIconColor(naviBarBox);
        // Index 1 is the top compound drawable set in OnDone; a tab whose icon is still loading has
        // none yet.
        Drawable drw = activeTV.getCompoundDrawables()[1];
        if (drw != null) drw.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FF007777"), PorterDuff.Mode.OVERLAY));
    }
    private void resetAllIconColor(LinearLayout navBar){
        for(int i = 0; i<navBar.getChildCount(); i++){
            TextView tv = (TextView) navBar.getChildAt(i);
            Drawable drw = tv.getCompoundDrawables()[1];
            // DST keeps the destination, which is the icon's own pixels, so the given colour has
            // no effect and the icon shows untinted.
            if (drw != null) drw.setColorFilter(new PorterDuffColorFilter(0x00FFFF00, PorterDuff.Mode.DST));
        }
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the fragment manager and calls
     * getItem only for positions that have none yet.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return myFragment.newInstance(pageKeys[position].toString());
        }

        @Override
        public int getCount() {
            // pageKeys is null if parsing the navigation config failed, and then this throws.
            return pageKeys.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Stays null when the page has no 标题, and that null becomes the tab text or the
            // activity title.
            String pageTitle = null;
            try {
                pageTitle = pages.getJSONObject(pageKeys[position].toString()).getString("标题");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return pageTitle;
        }

    }

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public String getPageId() {
        return null;
    }

    @Override
    public void setCurrDialog(Dialog _currDlg) {

    }

    @Override
    public void dismissCurrDialog() {

    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public void setActionView(View av) {

    }

    @Override
    public View getRootView() {
        return null;
    }

    /**
     * A page fragment that holds only its page key; all of its content is looked up from the
     * hosting MyTabs when its view is created.
     */
    public static class myFragment extends Fragment {

        private static final String ARG_FRAG_NAME = "Frag_Name";

        public static myFragment newInstance(String FragName) {
            myFragment pageFragment = new myFragment();
            Bundle args = new Bundle();
            args.putString(ARG_FRAG_NAME, FragName);
            // Stored in the arguments, so the key survives when the framework recreates the
            // fragment.
            pageFragment.setArguments(args);
            return pageFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.i("正在创建【FRAGMENT】：", "" + getArguments().getString(ARG_FRAG_NAME));

            MyPageView myPgV = new MyPageView(container.getContext());

            // Every tab's page view gets the same fixed id, name and tag.
            myPgV.pageid = "0";
            myPgV.PageName = "NO_NAME";
            myPgV.setTag("201411221000Body");
            return myPgV;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            // Reads the activity's private settings directly, which the nesting allows; the
            // fragment must be hosted by a MyTabs.
            JSONObject settings = ((MyTabs) getActivity()).settings;
            String Frag_Name = getArguments().getString(ARG_FRAG_NAME);

            JSONObject page = null;
            try {
                // Follows the same path as onCreate, extended by this page's key and its JO
                // object.
                page = settings.getJSONObject("内容")
                        .getJSONObject("o01.主题导航区")
                        .getJSONObject("内容")
                        .getJSONObject(Frag_Name)
                        .getJSONObject("JO");


            } catch (JSONException e) {
                e.printStackTrace();
            }


            MyPageView myPgV = (MyPageView) view;
            try {
                View bodyFromActionpage = MyJsonJob.RendJsonPgeWith(page, myPgV, null);
                myPgV.addView(bodyFromActionpage);
                // Runs after addView, so the rendered content is already inside myPgV when
                // DoJsonViewWith runs.
                MyJsonJob.DoJsonViewWith(page, myPgV);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            if (page.has("属性●")) {
                try {
                    JSONObject props = page.getJSONObject("属性●");
                    // getString throws when 自动点击BYID is absent, and the catch only logs, so pages
                    // without it skip the auto-click.
                    String autoClickByID = props.getString("自动点击BYID");
                    // Finds the target by tag, which matches the ID▲ value that views such as
                    // MyRow pass to setTag; the tagged view must implement MyViewInterface.
                    MyViewInterface autoClickView = (MyViewInterface) myPgV.findViewWithTag(autoClickByID);
                    if (autoClickView != null) {
                        println.i("自动点击BYID==>");

                        JSONObject evMap = autoClickView.getSettings().optJSONObject("点击");
                        if (evMap != null) {
                            // Replays every 点击 entry of the target through ProcessClickTo, in
                            // sorted key order.
                            for (Object key : MyJsonJob.JSONArraySort(evMap.names())) {
                                MyJsonJob.ProcessClickTo((View) autoClickView, evMap, key.toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
