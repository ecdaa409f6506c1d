/*
 * Turns page JSON into views: RendJsonPgeWith reads the first sorted key of an object as a control
 * type and builds the matching My* view, and commonRend gives it a tag and a tap handler. A tap
 * runs its 点击 actions through doClick and ProcessClickTo, in sorted key order. These actions post
 * forms, open menus, dialogs and pages, and upload files. A server reply that is itself a JSON
 * object is run again as actions on the same view. The rest are shared helpers for posting,
 * screen-size arithmetic, finding views by tag, and reading and writing files.
 */
package syrono.com.abframe;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import syrono.com.abframe.util.MyHttpJob;
import syrono.com.abframe.util.NoDoubleClickListener;
import syrono.com.abframe.util.println;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders page JSON into the My* views, runs the click actions it names, and holds the shared
 * http, size and file helpers.
 */
public class MyJsonJob {

    /**
     * Built on a pooling connection manager, so form posts from several threads can share this one
     * client.
     */
    public static HttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());

    static final String BODY_TAG = "201411221000Body";

    /**
     * UTF-8 form post through the shared client; the reply is logged in httpLogStack like postor's.
     */
    public static String postToUrl(String url, List<BasicNameValuePair> pairs) throws IOException {
        // A null pairs list posts an empty form instead of failing.
        HttpPost hp = new HttpPost(url);
        hp.setEntity(new UrlEncodedFormEntity(pairs == null ? new LinkedList<BasicNameValuePair>() : pairs, "utf-8"));
        String data = EntityUtils.toString(client.execute(hp).getEntity(), "utf-8");
        MyApplication.httpLogStack.add(data);
        // After each add, one entry is dropped once there are more than ten, so the log keeps at
        // most the ten newest replies.
        if (MyApplication.httpLogStack.size() > 10) MyApplication.httpLogStack.poll();
        return data;
    }

    public static String escape(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            // If encoding fails, the text is sent unencoded rather than lost.
            return s;
        }
    }

    /**
     * Design units of a 320-unit-wide screen to px; negative values are layout constants and pass.
     */
    public static int CaclExp(String s) {
        // Example on a 1080 px wide screen: "160" gives 160 * 1080 / 320 = 540 px.
        double v = Double.parseDouble(s.trim());
        // "-1" and "-2" come back unchanged as MATCH_PARENT and WRAP_CONTENT.
        if (v < 0) return (int) v;
        return (int) Math.round(v * MyApplication.Resources.getDisplayMetrics().widthPixels / 320);
    }

    /**
     * As CaclExp, and "N%" is N percent of the screen width.
     */
    public static int CaclExp_p(String s) {
        s = s.trim();
        if (s.endsWith("%")) {
            // Example: "50%" on a 1080 px screen gives 50 * 1080 / 100 = 540 px; any other text
            // goes to CaclExp.
            double v = Double.parseDouble(s.substring(0, s.length() - 1));
            return (int) Math.round(v * MyApplication.Resources.getDisplayMetrics().widthPixels / 100);
        }
        return CaclExp(s);
    }

    /**
     * A font size in points of the 320-unit design to sp for this screen's width in dp.
     */
    public static int IOS_POINT_IN_APPFACE2ANDROID_DP(String s) {
        android.util.DisplayMetrics dm = MyApplication.Resources.getDisplayMetrics();
        // Example: "16" on a 1080 px screen at density 3 (360 dp wide) gives 16 * 360 / 320 = 18.
        return (int) Math.round(Double.parseDouble(s.trim()) * (dm.widthPixels / dm.density) / 320);
    }

    public static void setLayoutWidthHeight(View v, int w, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // A view that has no params yet gets LinearLayout params; existing params keep their type
        // and only change size.
        if (lp == null) {
            v.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        } else {
            lp.width = w;
            lp.height = h;
            v.setLayoutParams(lp);
        }
    }

    public static void MATCH_PARENT(View v) {
        setLayoutWidthHeight(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void WidthFullHeightAuto(View v) {
        setLayoutWidthHeight(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static Object[] JSONArraySort(JSONArray names) {
        // org.json returns null names for an empty object, so an empty object yields no keys.
        if (names == null) return new Object[0];
        String[] a = new String[names.length()];
        for (int i = 0; i < a.length; i++) a[i] = names.optString(i);
        // Plain string order, so "10.x" sorts before "2.x"; callers rely on this order to pick a
        // control and to sequence actions.
        Arrays.sort(a);
        return a;
    }

    /**
     * A page or form (with "内容") becomes a MyForm, shown through its getView (a vertically centred
     * form's wrapper); otherwise the first key names the control type.
     */
    public static View RendJsonPgeWith(JSONObject j, ViewGroup parent, JSONObject data) throws JSONException {
        Context ctx = parent.getContext();
        // A page or form that has "内容" is rendered directly, with no type key.
        if (j.has("内容")) return RendFormAsScrollLines(j, ctx, data).getView();
        Object[] keys = JSONArraySort(j.names());
        // An empty object renders as an empty placeholder View.
        if (keys.length == 0) return new View(ctx);
        String key = keys[0].toString();
        // The type is the text after the first '.', e.g. "1.按钮" looks up "按钮"; a key without '.'
        // is looked up whole.
        Integer type = MyApplication.PageObjTypes.get(key.substring(key.indexOf('.') + 1));
        JSONObject value = j.optJSONObject(key);
        // Only the first sorted key is rendered; an unknown type, or a key whose value is not an
        // object, gives an empty View.
        if (type == null || value == null) return new View(ctx);
        View v;
        switch (type) {
            // Cases that return directly (1, 2, 6, 13, 16, 18, 19) skip commonRend, so this method
            // gives them no ID tag or tap handler.
            case 1:
                return RendFormAsScrollLines(value, ctx, data).getView();
            case 2:
                return RendRowAsDivWith(value, ctx, data);
            case 3:
                MyTextView tv = new MyTextView(ctx);
                tv.settings = value;
                tv.data = data;
                tv.Rend();
                v = tv;
                break;
            case 4:
                MyInput in = new MyInput(ctx);
                in.settings = value;
                in.data = data;
                in.Rend();
                v = in;
                break;
            case 5:
                MyButton b = new MyButton(ctx);
                b.Rend(value);
                v = b;
                break;
            case 6:
                MyListView lv = new MyListView(ctx);
                lv.settings = value;
                lv.Create(value);
                return lv;
            case 8:
                WebView wv = new WebView(ctx);
                String url = value.optString("值");
                // A relative address is prefixed with SiteUrl.
                wv.loadUrl(url.startsWith("http") ? url : MyApplication.SiteUrl + url);
                sizeBy(wv, value, ViewGroup.LayoutParams.MATCH_PARENT);
                v = wv;
                break;
            case 901:
                // Round image: when only 宽度 is set, 圆角 becomes half of it ("80" gives "40.0"),
                // then control falls through to the image case.
                if (!value.has("圆角") && value.has("宽度"))
                    value.put("圆角", "" + Double.parseDouble(value.getString("宽度")) / 2);
            case 9:
                MyImageView iv = new MyImageView(ctx);
                iv.Rend(value, data);
                v = iv;
                break;
            case 11:
                // Spacer view: a missing 宽度 or 高度 becomes 0.
                v = new View(ctx);
                sizeBy(v, value, 0);
                break;
            case 13:
            case 18:
                MyPicShowView ps = new MyPicShowView(ctx);
                ps.settings = value;
                ps.Create(data);
                return ps;
            case 16:
                // Opens a tab screen as a separate activity; the returned View is only a
                // placeholder.
                ctx.startActivity(new Intent(ctx, MyTabs.class).putExtra("settings", value.toString()));
                return new View(ctx);
            case 17:
                MyGridView g = new MyGridView(ctx);
                g.settings = value;
                g.Create();
                v = g;
                break;
            case 19:
                MyListViewExt ext = new MyListViewExt(ctx);
                ext.setData(value);
                return ext;
            default:
                return new View(ctx);
        }
        commonRend(v, value, data);
        return v;
    }

    private static void sizeBy(View v, JSONObject s, int absent) throws JSONException {
        // Width may be a percentage, height may not; absent is used for a side that is not given.
        setLayoutWidthHeight(v, s.has("宽度") ? CaclExp_p(s.getString("宽度")) : absent,
                s.has("高度") ? CaclExp(s.getString("高度")) : absent);
    }

    public static MyForm RendFormAsScrollLines(JSONObject j, Context ctx, JSONObject data) throws JSONException {
        MyForm f = new MyForm(ctx);
        f.settings = j;
        f.data = data;
        f.Rend();
        JSONObject attr = j.optJSONObject("属性●");
        // The ID▲ of the form's 属性● becomes its tag, so getTargetByTag and collectForm can find
        // it.
        if (attr != null && attr.has("ID▲")) f.setTag(attr.getString("ID▲"));
        return f;
    }

    public static MyRow RendRowAsDivWith(JSONObject j, Context ctx, JSONObject data) throws JSONException {
        MyRow r = new MyRow(ctx);
        r.settings = j;
        r.data = data;
        r.Rend();
        return r;
    }

    /**
     * Tags the view from ID▲ and runs its 点击 actions on a tap.
     */
    public static void commonRend(View v, JSONObject settings, JSONObject data) throws JSONException {
        // A String tag is what getTargetByTag finds and what collectForm uses as the field name.
        if (settings.has("ID▲")) v.setTag(settings.getString("ID▲"));
        if (!settings.has("点击")) return;
        final JSONObject actions = settings.getJSONObject("点击");
        v.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // The tapped view is recorded as the page's action view before any action runs, so
                // results can be tied back to it.
                markFired(view, null);
                try {
                    doClick(view, actions);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Lays a FrameLayout where base stood, holding base and the layer on top of it.
     */
    public static void addLayer(View base, View layer) {
        ViewGroup.LayoutParams lp = base.getLayoutParams();
        // A base that has no params yet is laid out as wrap-content in both directions.
        if (lp == null) lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout fl = new FrameLayout(base.getContext());
        ViewGroup parent = (ViewGroup) base.getParent();
        if (parent != null) {
            // The frame takes base's slot and params in the parent, so siblings keep their order.
            int i = parent.indexOfChild(base);
            parent.removeView(base);
            parent.addView(fl, i, lp);
        } else {
            fl.setLayoutParams(lp);
        }
        // base keeps its old size inside the frame; layer is added last, so it is drawn on top.
        fl.addView(base, new FrameLayout.LayoutParams(lp.width, lp.height));
        fl.addView(layer);
    }

    /**
     * Adds the page's own 属性●.图层, rendered, over the container.
     */
    public static void DoJsonViewWith(JSONObject page, ViewGroup container) throws JSONException {
        JSONObject attr = page == null ? null : page.optJSONObject("属性●");
        if (attr == null || attr.optJSONObject("图层") == null) return;
        // The layer is rendered without data.
        container.addView(RendJsonPgeWith(attr.getJSONObject("图层"), container, null));
    }

    public static void doClick(View v, JSONObject actions) throws JSONException {
        for (Object key : JSONArraySort(actions.names())) {
            // Actions run one after another in sorted key order, e.g. "1.提交表单" before "2.退出菜单".
            ProcessClickTo(v, actions, key.toString());
        }
    }

    private static Activity activityOf(View v) {
        // A null view, or a view whose context is not an Activity, falls back to the current
        // activity.
        if (v != null && v.getContext() instanceof Activity) return (Activity) v.getContext();
        return MyApplication.currAct;
    }

    /**
     * The view becomes the page's action view; fireTag and firedAction go to myActivityResult.
     */
    private static void markFired(View v, Object action) {
        Activity a = activityOf(v);
        if (a instanceof MyPage) ((MyPage) a).setActionView(v);
        if (a instanceof MainActivity) {
            Object tag = v == null ? null : v.getTag();
            ((MainActivity) a).myActivityResult.put("fireTag", tag instanceof String ? (String) tag : "匿名对象");
            if (action != null) ((MainActivity) a).myActivityResult.put("firedAction", action.toString());
        }
    }

    private static String fullUrl(String url) {
        return url.startsWith("http") || url.startsWith("tbp://") ? url : MyApplication.SiteUrl + url;
    }

    private static PopupWindow currPopWin(View v) {
        // The popup is stored on the page body by 弹出菜单.
        Object w = getBodyByView(v).getTag(R.string.RUBISB_CURRPOPWIN);
        Activity a = activityOf(v);
        // A view inside the popup is not under the page body, so its own lookup finds nothing; the
        // body found through the activity's decor view is tried next.
        if (w == null && a != null) {
            View body = a.getWindow().getDecorView().findViewWithTag(BODY_TAG);
            if (body != null) w = body.getTag(R.string.RUBISB_CURRPOPWIN);
        }
        return (PopupWindow) w;
    }

    public static void ProcessClickTo(final View v, JSONObject actions, String key) throws JSONException {
        // As in RendJsonPgeWith, the action name is the text after the first '.'.
        String type = key.substring(key.indexOf('.') + 1);
        Object value = actions.get(key);
        final Activity a = activityOf(v);
        switch (type) {
            case "提交表单": {
                JSONObject jv = (JSONObject) value;
                String boxId = jv.optString("BoxId");
                // An empty BoxId sends no fields, only the URL.
                View box = boxId.equals("") ? null : getTargetByTag(v, a, boxId);
                LinkedList<BasicNameValuePair> pairs = box == null ? new LinkedList<BasicNameValuePair>() : collectForm(box);
                String url = fullUrl(jv.getString("URL"));
                final MyProgressDialog progress = url.startsWith("tbp://") ? null : new MyProgressDialog(a);
                if (progress != null) progress.show();
                new MyHttpJob(url, pairs) {
                    @Override
                    public void OnDone(String result) {
                        if (progress != null) progress.dismiss();
                        // The dialog is closed before the reply runs, so any page or dialog the
                        // reply opens is not covered by it.
                        runReply(v, result);
                    }
                };
                break;
            }
            case "弹出菜单": {
                View body = getBodyByView(v);
                // The menu is rendered into its own frame, with the page's 图层 layer on top.
                FrameLayout box = new FrameLayout(a);
                box.addView(RendJsonPgeWith((JSONObject) value, box, null));
                DoJsonViewWith((JSONObject) value, box);
                // A focusable popup, so Back and touches outside it go to the popup.
                PopupWindow win = new PopupWindow(box, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // Stored on the body so that a later 退出菜单 can find and close it.
                body.setTag(R.string.RUBISB_CURRPOPWIN, win);
                win.showAtLocation(body, Gravity.BOTTOM, 0, 0);
                break;
            }
            case "退出菜单": {
                PopupWindow win = currPopWin(v);
                if (win != null) win.dismiss();
                break;
            }
            case "刷新列表": {
                View t = getTargetByTag(v, a, ((JSONObject) value).getString("目标ID"));
                // Only list and grid targets are refreshed; any other target, or none, is ignored.
                if (t instanceof MyListView) ((MyListView) t).Update();
                if (t instanceof MyGridView) ((MyGridView) t).Update();
                break;
            }
            case "模拟点击": {
                // The value here is the target's tag string itself, not an object.
                View t = getTargetByTag(v, a, value.toString());
                if (t != null) t.performClick();
                break;
            }
            case "打开页面":
                // Each action that starts another activity records the view and action first, so
                // the result can be matched to them.
                markFired(v, value);
                openNewPage(((JSONObject) value).getString("URL"));
                break;
            case "选择图片": {
                markFired(v, value);
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // Request codes used here: 1002 for image picking, 1001 for cropping, 1000 for
                // pages (openNewPage).
                a.startActivityForResult(i, 1002);
                break;
            }
            case "裁剪图片":
                markFired(v, value);
                a.startActivityForResult(new Intent(a, MyCropImage.class), 1001);
                break;
            case "上传文件": {
                RequestParams rp = new RequestParams();
                rp.add("IMEI", MyApplication.getInstance().getIMEI());
                try {
                    // If the file cannot be attached, the post still goes out with only IMEI.
                    rp.put("theFile", new File(MyApplication.AppRootPath + "/ImgCache/nnnnnnnnn.jpg"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                new AsyncHttpClient().post(fullUrl(((JSONObject) value).getString("URL")), rp, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The upload reply is run as actions on the tapped view, like a form
                        // reply.
                        runReply(v, new String(responseBody));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        println.i("上传失败:" + error);
                    }
                });
                break;
            }
            case "选择时间":
                new MyDateTimeDialog(a, v).show();
                break;
            case "弹出对话框": {
                // The frame is only a parent to take the context from; the dialog holds the
                // rendered view.
                final MyDialog d = new MyDialog(a, RendJsonPgeWith((JSONObject) value, new FrameLayout(a), null));
                d.show();
                if (a instanceof MyPage) ((MyPage) a).setCurrDialog(d);
                // A dialog closed by its own Back or an outside touch leaves the page's list too.
                if (a instanceof MainActivity) d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        ((MainActivity) a).Dialogs.remove(d);
                    }
                });
                break;
            }
            default:
                // An unknown action is logged and the remaining actions still run.
                println.i("未实现:" + key);
        }
    }

    /** Runs a reply's keys as actions when the reply is a JSON object. */
    private static void runReply(View v, String reply) {
        try {
            // Text that is not a JSON object is only logged.
            doClick(v, new JSONObject(reply));
        } catch (JSONException e) {
            println.i("reply is no action:" + reply);
        }
    }

    public static View getBodyByView(View v) {
        View c = v;
        while (c != null) {
            // Walks up from the view to the nearest ancestor tagged BODY_TAG.
            if (BODY_TAG.equals(c.getTag())) return c;
            ViewParent p = c.getParent();
            c = p instanceof View ? (View) p : null;
        }
        // With no tagged ancestor, the view's root stands in for the body.
        return v.getRootView();
    }

    public static View getTargetByTag(View v, Context ctx, String tag) {
        View t = v == null ? null : getBodyByView(v).findViewWithTag(tag);
        // The search goes to the current body first, then to the whole window, so a view inside a
        // popup or dialog can reach the page's views.
        if (t == null && ctx instanceof Activity) t = ((Activity) ctx).getWindow().getDecorView().findViewWithTag(tag);
        return t;
    }

    /**
     * (tag, text) of each tagged MyInput and (tag, HideValue or text) of each tagged MyTextView.
     */
    public static LinkedList<BasicNameValuePair> collectForm(View box) {
        LinkedList<BasicNameValuePair> pairs = new LinkedList<BasicNameValuePair>();
        // Depth-first, parent before children, so the pairs follow layout order, and a repeated
        // tag gives repeated pairs.
        collect(box, pairs);
        return pairs;
    }

    private static void collect(View v, LinkedList<BasicNameValuePair> pairs) {
        if (v.getTag() instanceof String) {
            if (v instanceof MyInput) {
                pairs.add(new BasicNameValuePair((String) v.getTag(), ((MyInput) v).getText().toString()));
            } else if (v instanceof MyTextView) {
                // A text view's HideValue, when set, is sent instead of its visible text.
                Object hide = ((MyTextView) v).HideValue;
                pairs.add(new BasicNameValuePair((String) v.getTag(), hide != null ? hide.toString() : ((MyTextView) v).getText().toString()));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), pairs);
        }
    }

    public static void openNewPage(String url) {
        openNewPage(url, 0, 0);
    }

    /**
     * Opens MainActivity on the page for result 1000 from the current activity.
     */
    public static void openNewPage(String url, int enterAnim, int exitAnim) {
        Activity a = MyApplication.currAct;
        // Keeps a fireTag in place even when the page was opened without a tapped view.
        if (a instanceof MainActivity && !((MainActivity) a).myActivityResult.containsKey("fireTag"))
            ((MainActivity) a).myActivityResult.put("fireTag", "匿名对象");
        // A relative page name is made absolute with SiteUrl before it is passed as "pagename".
        a.startActivityForResult(new Intent(a, MainActivity.class).putExtra("pagename", fullUrl(url)), 1000);
        // The transition is only replaced when an animation was given.
        if (enterAnim != 0 || exitAnim != 0) a.overridePendingTransition(enterAnim, exitAnim);
    }

    public static JSONArray getDataArrayFromJSON(String s) throws JSONException {
        return new JSONObject(s).getJSONArray("rows");
    }

    public static String getStringFromJO(JSONObject jo, List<String> path) {
        // A missing level gives "" instead of an error; path needs at least one element, its last
        // one being the key read. Example: ["a", "b"] reads jo.a.b.
        for (int i = 0; jo != null && i < path.size() - 1; i++) jo = jo.optJSONObject(path.get(i));
        return jo == null ? "" : jo.optString(path.get(path.size() - 1));
    }

    public static void setStringForJO(JSONObject jo, List<String> path, String v) throws JSONException {
        // Unlike the getter, a missing level throws JSONException.
        for (int i = 0; i < path.size() - 1; i++) jo = jo.getJSONObject(path.get(i));
        jo.put(path.get(path.size() - 1), v);
    }

    public static String ReadFile(File file) throws IOException {
        // A missing file reads as "".
        if (!file.exists()) return "";
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pipe(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void WriteFile(String path, String text) throws IOException {
        // Replaces any existing file at path.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static void copyFile(String from, String to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                pipe(in, out);
            } finally {
                out.close();
            }
        } finally {
            // The input is closed even when opening or writing the output fails.
            in.close();
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    public static void deleteFile(File file) {
        file.delete();
    }

    /** The cache file name of a URL: each character outside [A-Za-z0-9.] becomes '_'. */
    public static String stdUrl(String url) {
        // Example: "img/a b.png" becomes "img_a_b.png".
        return url.replaceAll("[^A-Za-z0-9.]", "_");
    }

    /**
     * The file path of a file Uri, or of a content Uri through its _data column.
     */
    public static String getPath(Context ctx, Uri uri) {
        // File Uris need no content resolver.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor c = ctx.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (c == null) return null;
        try {
            // null when the provider returns no row or no cursor.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Writes the server file the app reads at start: address, then name.
     */
    public static void WriteServerFile(String name, String address) throws IOException {
        // Two lines: the address first, then the name.
        WriteFile(MyApplication.AppRootPath + "/siteurl.txt", address + "\n" + name);
    }

    public static void exit0() {
        System.exit(0);
    }
}
