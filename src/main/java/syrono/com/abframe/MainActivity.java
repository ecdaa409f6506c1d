/*
 * Hosts one server-defined page: onCreate reads the page name and orientation from the launching
 * intent, and REFRESH fetches that page's JSON definition when the shared cache lacks it, then
 * renders it into the root FrameLayout through MyJsonJob and reports the page start. Child pages
 * and pickers are started elsewhere after the caller's action JSON is stored in myActivityResult
 * and the firing view in lastActionView; onActivityResult reads both back to run the action's
 * "RESULT" part. Dialogs form a stack in Dialogs: setCurrDialog pushes, dismissCurrDialog pops,
 * and the back key pops before it leaves the page. MyApplication.currAct is pointed at this
 * activity on create, resume, refresh and result, so code elsewhere reaches the visible page
 * through it.
 */
package syrono.com.abframe;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import syrono.com.abframe.util.MyHttpJob;
import syrono.com.abframe.util.ShakeListenerUtils;
import syrono.com.abframe.util.ZipFileUtils;
import syrono.com.abframe.util.println;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MyPage {
    public String PageName;//接口名
    /**
     * Taken from the rendered page's "属性●"."ID▲" in REFRESH, so it is null until the definition is
     * available.
     */
    public String pageid;//页面自身编号

    public boolean LandScape;
    /**
     * Holds "fireTag" and "firedAction" for the call in flight; onActivityResult ignores any
     * result while "fireTag" is absent, and "firedAction" must be JSON with a "RESULT" object.
     */
    public HashMap<String, String> myActivityResult = new HashMap<>();//记录当前调用，待返回后匹配

    /**
     * The view whose action started the last child activity; onActivityResult casts it to
     * MyViewInterface and runs result actions against its view.
     */
    View lastActionView;

    @Override
    public View getActionView() {
        return lastActionView;
    }

    @Override
    public void setActionView(View v) {
        lastActionView = v;
    }

    @Override
    public String getPageName() {
        return PageName;
    }

    @Override
    public String getPageId() {
        return pageid;
    }

    @Override
    public View getRootView() {
        return layout.getRootView();
    }

    public FrameLayout layout;
    JSONObject settings;
    /**
     * Used as a stack: the last element is the dialog on top.
     */
    public ArrayList<Dialog> Dialogs = new ArrayList<>();
    public boolean isMADestroyed = false;

    @Override
    protected void onDestroy() {
        isMADestroyed = true;

        // Pairs with the registration in onCreate.
        unregisterReceiver(broadcastReceiver);

        setContentView(new View(this));
        super.onDestroy();
        if (isTaskRoot()) {
            if (MyApplication.currAct == this) {
                while (true) {
                    if (MyApplication.httpLogStack.size() == 0) {
                        println.i("!!!!!!!!!!!!!!!System.exit(0);onDestroy;CWY......=======>");
                        System.exit(0);
                        break;
                    }
                    String logged = MyApplication.httpLogStack.poll();
                    if (logged.equals("tbp://YYY")) {
                        if (MyApplication.httpLogStack.size() < 2) {
                            break;
                        }
                    }
                }

            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        LinkedList<BasicNameValuePair> args = new LinkedList<BasicNameValuePair>();
        args.add(new BasicNameValuePair("pageName", getPageName()));
        MyApplication.hisHttpJob.tbp_post("tbp://VC_Stop", args);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything REFRESH renders goes into this frame, which is also what getRootView starts
        // from.
        setContentView(layout = new FrameLayout(this));
        layout.setTag("201411221000Body");
        layout.setBackgroundColor(0xff000000);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(lp);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        Window window = this.getWindow();
        MyApplication.statusHeight = 0;
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras with "pagename"; any orientation value other than
        // "landscape", including a missing one, gives portrait.
        PageName = bundle.getString("pagename");
        String orientation = bundle.getString("orientation", "");
        if (orientation.equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            LandScape = true;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            LandScape = false;
        }

        // While this page is alive, a broadcast with this action vibrates the device for 500 ms;
        // it does not re-render the page.
        IntentFilter intentFilter = new IntentFilter("www.syrono.com.MainActivity.REFRESH");
        registerReceiver(broadcastReceiver, intentFilter);
        MyApplication.currAct = this;
        REFRESH();
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }
    };

    @Override
    protected void onResume() {
        MyApplication.currAct = this;
        super.onResume();
    }

    public void REFRESH() {

        // Empties the dialog stack of whichever MainActivity is current, which can be another page
        // than this one, before clearing this page's own list and views.
        while (((MainActivity) MyApplication.currAct).Dialogs.size() > 0) {
            ((MainActivity) MyApplication.currAct).dismissCurrDialog();
        }
        Dialogs.clear();
        layout.removeAllViews();

        // With no cache, or no entry for this page, the definition is fetched and REFRESH runs
        // again from OnDone, this time taking the render branch. OnDone replaces the whole cache
        // with a new object that holds only this page, and bad JSON shows a toast and ends the
        // process.
        if (MyApplication.SettingsOfPages == null || !MyApplication.SettingsOfPages.has(PageName)) {
            new MyHttpJob(PageName, null) {
                @Override
                public void OnDone(String JsonString) {
                    MyApplication.SettingsOfPages = new JSONObject();
                    try {
                        MyApplication.SettingsOfPages.put(PageName, new JSONObject(JsonString));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(layout.getContext(), "server.wrong-json.format.4page", Toast.LENGTH_SHORT).show();
                        System.exit(0);
                    }
                    REFRESH();
                }
            };
        } else {
            settings = MyApplication.SettingsOfPages.optJSONObject(PageName);
            // When the page has "属性●", its "ExitCmd" is set as the cancelled result up front, so
            // leaving the page by back hands that command to the parent's onActivityResult.
            if (settings != null) {
                if (settings.has("属性●")) {
                    Intent i = new Intent(MainActivity.this, MainActivity.class);
                    i.putExtra("ExitCmd", settings.optJSONObject("属性●").optString("ExitCmd"));
                    MainActivity.this.setResult(RESULT_CANCELED, i);
                }
            }
            try {
                pageid = settings.optJSONObject("属性●").optString("ID▲");

                MyApplication.currAct = this;
                // Rendering builds the view tree first, and DoJsonViewWith then runs over the same
                // settings once the tree is attached to layout.
                layout.addView(MyJsonJob.RendJsonPgeWith(settings, layout, null));
                MyJsonJob.DoJsonViewWith(settings, layout);


                if (settings.has("属性●")) {
                    // "自动点击BYID" names a view to click once the page is built; the id is wrapped
                    // as a one-key object under "00.模拟点击" because that is the form ProcessClickTo
                    // reads.
                    if (settings.getJSONObject("属性●").has("自动点击BYID")) {
                        String id2Click = settings.getJSONObject("属性●").getString("自动点击BYID");
                        JSONObject click2 = new JSONObject("{\"00.模拟点击\":\"" + id2Click + "\"}");
                        MyJsonJob.ProcessClickTo(layout, click2, "00.模拟点击");
                    }
                }

                LinkedList<BasicNameValuePair> args = new LinkedList<BasicNameValuePair>();
                args.add(new BasicNameValuePair("pageName", PageName));
                MyApplication.hisHttpJob.tbp_post("tbp://VC_Start", args);
                println.i("◎◎◎ MainActivity.onCreate.REFRESH().End.");


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Result routing: 1002 copies picked files, or a zip of several, into ImgCache and then runs
     * the "RESULT" action (not when the copy failed); 1001 writes the cropped picture there and
     * then runs "RESULT" (a crop that came back without one runs nothing); other OK results run a
     * CMD4Parent command.
     * Request code 1000 and cancelled ExitCmd results fall through to the handling at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        println.i("退出页面::请求码:" + requestCode + " " + "返回码:" + resultCode + " 数据:" + data);
        MyApplication.currAct = this;
        // Read before any branch, because each result handler runs its actions against this view.
        final MyViewInterface fireFrom = (MyViewInterface) getActionView();
        String fireTag = myActivityResult.get("fireTag");//找到原始发起方，并执行ResultCLick
        if (fireTag == null) {//非本程序调用发起
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 1002) {
                // A single pick arrives through getData, several through ClipData; each URI is
                // turned into a file path.
                final List<String> pathList = new ArrayList<>();
                ClipData clipData = data.getClipData();
                if (clipData == null) {
                    pathList.add(MyJsonJob.getPath(MainActivity.this, data.getData()));
                } else {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        pathList.add(MyJsonJob.getPath(MainActivity.this, clipData.getItemAt(i).getUri()));
                    }
                }
                final ProgressDialog myDialog = ProgressDialog.show(MainActivity.this, "请稍候", "正在处理...", true);
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected void onPostExecute(String s) {
                        myDialog.dismiss();
                        super.onPostExecute(s);
                        //处理完毕; a copy that failed runs no action
                        if (s == null) return;
                        try {
                            JSONObject fired = new JSONObject(myActivityResult.get("firedAction"));
                            myActivityResult.remove("fireTag");
                            myActivityResult.remove("firedAction");
                            JSONObject resultActions = fired.getJSONObject("RESULT");
                            MyJsonJob.doClick(fireFrom.getView(), resultActions);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        // Every outcome lands at the same fixed name: one picked file is copied
                        // there, while several are zipped into nnnnnnnnn.zip and that zip is
                        // copied over to the .jpg name. Picking three photos therefore leaves a
                        // zip of all three at nnnnnnnnn.jpg.
                        String toPath = MyApplication.AppRootPath + "/ImgCache/nnnnnnnnn.jpg";
                        if (pathList.size() == 1) {
                            try {
                                // Skips the copy when the picked file is already the target file.
                                if (!pathList.get(0).equals(toPath)) {
                                    MyJsonJob.copyFile(pathList.get(0), toPath);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        } else {
                            ZipFileUtils.zipFiles(pathList.toArray(new String[pathList.size()]), MyApplication.AppRootPath + "/ImgCache/nnnnnnnnn.zip");
                            try {
                                MyJsonJob.copyFile(MyApplication.AppRootPath + "/ImgCache/nnnnnnnnn.zip", toPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                        return "";
                    }
                }.execute();


            } else if (requestCode == 1001) {
                JSONObject fired = null;
                try {
                    fired = new JSONObject(myActivityResult.get("firedAction"));
                    // The stored call is cleared before the bitmap is checked, so a crop with no
                    // bitmap still ends this call.
                    myActivityResult.remove("fireTag");
                    myActivityResult.remove("firedAction");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Bitmap croped = data == null ? null : (Bitmap) data.getParcelableExtra("cropedBitmap");
                if (croped == null) return;
                // Writes the crop as JPEG at quality 90 to the same path the picker branch uses,
                // so the "RESULT" actions read one known file either way.
                try (FileOutputStream out = new FileOutputStream(MyApplication.AppRootPath + "/ImgCache/nnnnnnnnn.jpg")) {
                    croped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject resultActions = fired.getJSONObject("RESULT");
                    MyJsonJob.doClick(fireFrom.getView(), resultActions);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            } else {
                // A child page can hand back "CMD4Parent" as a JSON string of actions; they run
                // here and stop all further handling.
                if (data != null) {
                    if (data.hasExtra("CMD4Parent")) {
                        Bundle extras = data.getExtras();
                        Object cmd4Parent = extras.get("CMD4Parent");
                        try {
                            JSONObject j = new JSONObject((String) cmd4Parent);
                            MyJsonJob.doClick(fireFrom.getView(), j);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }
        }

        //以下是非正常分支
        if (requestCode == 1000) {
            if (resultCode != RESULT_CANCELED) {
                JSONObject j4back = null;

                try {
                    j4back = new JSONObject(myActivityResult.get("firedAction"));
                    MyJsonJob.doClick(fireFrom.getView(), j4back.getJSONObject("RESULT"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    if (data.hasExtra("ExitCmd")) {
                        Bundle extras = data.getExtras();
                        String ExitCmd = extras.getString("ExitCmd");
                        if (ExitCmd != null) {
                            // An empty ExitCmd, or the text "null", runs nothing, so pages whose
                            // definition has no ExitCmd set close quietly.
                            if (!ExitCmd.equals("") && !ExitCmd.equals("null")) {
                                JSONObject j = new JSONObject(ExitCmd);
                                MyJsonJob.doClick(fireFrom.getView(), j);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long-pressing back opens the developer menu, only in debug mode.
        if (MyApplication.DebugMode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK://调试修改定义
                    new ShakeListenerUtils(this).showDeveloperMenu();
                    break;
                default:
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On the root page back needs two presses within KEEP_EXIT_TWICE_INTERVAL to exit: a press
        // at 0 ms shows the toast, one at 1500 ms finishes and ends the process, one at 2500 ms
        // shows the toast again. Here the top dialog is dismissed by other keys, while on other
        // pages back dismisses it and otherwise falls through to the default handling.
        if (isTaskRoot()) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                long secondTime = System.currentTimeMillis();
                if ((secondTime - lastBackTime) > KEEP_EXIT_TWICE_INTERVAL) {
                    Toast.makeText(getApplicationContext(), "再按一次退出" + getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                    lastBackTime = secondTime;
                } else {
                    finish();
                    System.exit(0);
                }
                return true;
            } else if (Dialogs.size() > 0) {
                dismissCurrDialog();
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (Dialogs.size() > 0) {
                    dismissCurrDialog();
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private long lastBackTime;
    private final long KEEP_EXIT_TWICE_INTERVAL = 2000;

    @Override
    public Resources getResources() {//强制替换字号.
        // Resets the configuration to defaults on every call, so text is sized without the
        // device's font scale.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }


    @Override
    public void setCurrDialog(Dialog d) {
        Dialogs.add(d);
    }

    @Override
    public void dismissCurrDialog() {
        // Pops the top of the stack, so Dialogs must not be empty; callers check its size first.
        Dialog d = Dialogs.get(Dialogs.size() - 1);//得到当前对话框
        if (d instanceof MyDialog) {
            MyDialog myDialog = (MyDialog) d;
            // A MyDialog with extraData has borrowed a view into layout: that view is taken off
            // the root frame and put back into the view tagged with extraData before the dialog
            // closes.
            if (myDialog.extraData != null) {
                MyForm form = (MyForm) myDialog.rootView;
                View extra = (View) form.getExtraData();
                layout.removeView(extra);
                ((ViewGroup) layout.findViewWithTag(myDialog.extraData)).addView(extra);
            }
        }
        d.dismiss();
        Dialogs.remove(d);
    }
}
