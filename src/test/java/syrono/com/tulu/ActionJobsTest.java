/*
 * Robolectric tests that drive server-built demo pages through MainActivity: tabs, form submit,
 * menus, the time picker, child pages with their results, image pick, crop and upload, and Back
 * handling. Helpers read server state over HTTP, send key presses and taps, and write PNG files to
 * disk. Results of started activities are handed back by hand with receiveResult.
 */
package syrono.com.tulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyDateTimeDialog;
import syrono.com.abframe.MyDialog;
import syrono.com.abframe.MyInput;
import syrono.com.abframe.MyProgressDialog;
import syrono.com.abframe.MyTabs;
import syrono.com.abframe.R;

public class ActionJobsTest extends AppTestBase {

    static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes next() return the whole stream as one token.
            return plain(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** A server reply with its unicode escapes read back. */
    static String plain(String json) throws IOException {
        try {
            return new JSONObject(json).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private int photos() throws IOException {
        // total is a quoted number in the reply. The method returns -1 when the pattern is absent,
        // so a wait on the count keeps polling instead of throwing.
        Matcher m = Pattern.compile("\"total\"\\s*:\\s*\"(\\d+)\"").matcher(get(server.url() + "/common/call?cm=TuLu.LoadAllPic"));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    static String text(View root, String tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    static void back(Activity a) {
        // A full press is sent, down then up, as a device sends it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps v (again once NoDoubleClickListener lets it) until it starts an activity for a result. */
    private static IntentForResult clickFor(final Activity a, final View v) throws Exception {
        // A one-slot array lets the lambda hand the intent out, since captured locals must be
        // effectively final.
        final IntentForResult[] r = new IntentForResult[1];
        waitUntil(() -> {
            v.performClick();
            // getNextStartedActivityForResult takes the intent off the shadow's queue, so it is
            // kept here and not looked up again.
            return (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null;
        });
        return r[0];
    }

    static File png(String name, int w, int h) throws IOException {
        File f = new File(MyApplication.AppRootPath, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The pixels stay zero and only w and h vary between calls: 8x8 for picks, 640x240 and
            // 900x300 for crops.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** PAGERS opens MyTabs with an icon tab per entry in key order, draws each tab's page, auto-clicks it; a swipe before the icons are in, and a tab tap, switch page and light that tab. */
    @Test
    public void pagersOpenIconTabsWithTheirPagesAndAutoClicks() throws Exception {
        MainActivity main = openPage("Demo.Tabs");
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(MyTabs.class.getName(), i.getComponent().getClassName());
        // Background work is held so the swipe below happens before the tab icons have loaded.
        CountDownLatch icons = holdBackground();
        MyTabs tabs = Robolectric.buildActivity(MyTabs.class, i).setup().get();
        final LinearLayout bar = tabs.findViewById(R.id.topicArea);
        assertEquals("图片", tabs.getTitle().toString());
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("列表", tabs.getTitle().toString());
        icons.countDown();
        final TextView first = (TextView) bar.getChildAt(0), second = (TextView) bar.getChildAt(1);
        // Index 1 of the compound drawables is the top drawable, where each tab's icon sits.
        waitUntil(() -> first.getCompoundDrawables()[1] != null && second.getCompoundDrawables()[1] != null);
        layout(tabs);
        assertNotNull(byTag(tabs, "TAB1IMG"));
        assertNotNull(byTag(tabs, "TABLIST"));
        // The auto-click fetches each tab's page exactly once.
        waitUntil(() -> server.hits("tab1") == 1 && server.hits("tab2") == 1);
        assertEquals("图片", first.getText().toString());
        assertEquals("列表", second.getText().toString());
        // PorterDuffColorFilter equality compares color and mode, so a new instance can stand in
        // for the lit tab's tint.
        PorterDuffColorFilter lit = new PorterDuffColorFilter(0xFF007777, PorterDuff.Mode.OVERLAY);
        assertEquals(lit, second.getCompoundDrawables()[1].getColorFilter());
        first.performClick();
        idle();
        assertEquals("图片", tabs.getTitle().toString());
        assertEquals(lit, first.getCompoundDrawables()[1].getColorFilter());
    }

    /** 自动点击BYID, 提交表单 (fields, progress, reply run as 弹出对话框), 弹出菜单/退出菜单, 选择时间. */
    @Test
    public void demoActionsRunOnTap() throws Exception {
        final MainActivity main = openPage("Demo.Actions");
        waitUntil(() -> server.hits("auto") == 1);
        ((MyInput) byTag(main, "age")).setText("7");
        byTag(main, "SUBMIT").performClick();
        // Right after the tap, before the reply, the progress dialog is the newest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof MyProgressDialog && progress.isShowing());
        // A size of 1 marks the reply dialog's arrival; the progress dialog must be gone by then.
        waitUntil(() -> main.Dialogs.size() == 1);
        assertFalse(progress.isShowing());
        View reply = ((MyDialog) main.Dialogs.get(0)).rootView;
        // DLGLINE2 and DLGLINE3 echo the posted fields, so the typed age 7 reached the server.
        assertEquals("name = 小明", text(reply, "DLGLINE2"));
        assertEquals("age = 7", text(reply, "DLGLINE3"));

        byTag(main, "MENU").performClick();
        // The page keeps its open popup as a tag on its layout under RUBISB_CURRPOPWIN.
        PopupWindow win = (PopupWindow) main.layout.getTag(R.string.RUBISB_CURRPOPWIN);
        assertTrue(win.isShowing());
        byTag(win.getContentView(), "MENUCLOSE").performClick();
        assertFalse(win.isShowing());

        byTag(main, "when").performClick();
        Dialog when = ShadowDialog.getLatestDialog();
        assertTrue(when instanceof MyDateTimeDialog);
        when.findViewById(R.id.button).performClick();
        assertFalse(when.isShowing());
        // Only the year/month/day hour:minute shape is checked, since the value depends on the
        // clock.
        assertTrue(text(main.layout, "when").matches("\\d{4}/\\d+/\\d+ \\d+:\\d+"));
    }

    /** 打开页面 opens the child for 1000; the child, fetched or cached, presets its ExitCmd run on Back; CMD4Parent runs in the parent. */
    @Test
    public void openPageBringsBackExitCmdAndCmd4Parent() throws Exception {
        final MainActivity main = openPage("Demo.Actions");
        byTag(main, "OPEN").performClick();
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // 1000 is the request code for an opened page.
        assertEquals(1000, open.requestCode);
        MainActivity child = startMain(new Intent(open.intent));
        waitUntil(() -> child.layout.getChildCount() > 0);
        // Off the task root, Back closes the child with its result instead of giving the root
        // page's exit warning.
        shadowOf(child).setIsTaskRoot(false);
        back(child);
        assertTrue(child.isFinishing());
        // The finished child's code and intent are handed to the parent by hand, as the system
        // would.
        shadowOf(main).receiveResult(open.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The ExitCmd that the parent runs hits childExit, and its reply shows as one dialog.
        waitUntil(() -> server.hits("childExit") == 1 && main.Dialogs.size() == 1);

        // A second start serves the same child page again.
        MainActivity again = startMain(new Intent(open.intent));
        byTag(again, "CHILDHOME").performClick();
        assertTrue(again.isFinishing());
        Intent cmd = shadowOf(again).getResultIntent();
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, cmd);
        // The child's CMD4Parent also finishes the parent and passes a CMD4Parent further up.
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(main).getResultIntent().hasExtra("CMD4Parent"));
    }

    /** 选择图片 of one file, 裁剪图片 (cancelled, then done), then several files zipped: each RESULT 上传文件 adds what was picked or cropped. */
    @Test
    public void pickedAndCroppedImagesAreUploaded() throws Exception {
        MainActivity main = openPage("Demo.Actions");
        File a = png("a", 8, 8), b = png("b", 8, 8);
        View pick = byTag(main, "PICK");
        IntentForResult r = clickFor(main, pick);
        // 1002 is the pick request code and 1001 the crop one.
        assertEquals(1002, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        // Each uploaded picture raises the server total by one: 5 here, 6 after the crop, 8 after
        // the two-file pick.
        waitUntil(() -> photos() == 5);

        r = clickFor(main, byTag(main, "CROP"));
        assertEquals(1001, r.requestCode);
        // Cropping with no file gives RESULT_CANCELED and uploads nothing.
        assertEquals(Activity.RESULT_CANCELED, crop(main, r, null));
        crop(main, clickFor(main, byTag(main, "CROP")), png("wide", 640, 240));
        // The 640x240 crop is stored as 300x300.
        waitUntil(() -> photos() == 6 && get(server.url() + "/common/call?cm=TuLuAudio.PicList&fn=/UploadFiles/demo").contains("300x300"));

        r = clickFor(main, pick);
        // Several picks arrive as ClipData with one item per file, not through setData.
        ClipData several = ClipData.newRawUri("", Uri.fromFile(a));
        several.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent data = new Intent();
        data.setClipData(several);
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, data);
        // Two files in one result add two photos, 6 to 8.
        waitUntil(() -> photos() == 8);
    }

    /** On the root page the first Back only warns, even over a dialog; on a sub-page Back closes the dialog, then the page. */
    @Test
    public void backWarnsOnRootAndClosesDialogsOnSubPages() throws Exception {
        MainActivity main = openPage("Demo.Actions");
        byTag(main, "DIALOG").performClick();
        Dialog d = main.Dialogs.get(0);
        assertTrue(d.isShowing());
        // On the task root the dialog stays open and only the toast shows.
        back(main);
        assertEquals("再按一次退出相册", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertFalse(main.isFinishing());

        // Off the task root, the first Back dismisses the dialog and leaves the page open.
        shadowOf(main).setIsTaskRoot(false);
        back(main);
        assertFalse(d.isShowing());
        assertEquals(0, main.Dialogs.size());
        assertFalse(main.isFinishing());

        // Retried until a tap opens a dialog again.
        waitUntil(() -> byTag(main, "DIALOG").performClick() && main.Dialogs.size() == 1);
        // Back on the dialog itself also takes it out of main.Dialogs.
        main.Dialogs.get(0).onBackPressed();
        idle();
        assertEquals(0, main.Dialogs.size());
        // With no dialog left, Back finishes the sub-page.
        back(main);
        assertTrue(main.isFinishing());
    }
}
