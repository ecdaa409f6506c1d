/*
 * Drives the settings and team pages against the local server the base class starts, covering
 * server switching by QR scan, the two pay answers, the settings page's overlay and the resend
 * countdown. A scan is answered by handing a SCAN_RESULT extra back to whichever activity started
 * a scan for result. Paths that may call System.exit run inside exitRefused so the test JVM keeps
 * going. The settings page is reopened between steps because its ChgServer label and dialog change
 * once siteurl.txt is written or deleted.
 */
package syrono.com.tulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.alipay.sdk.app.PayTask;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyDialog;
import syrono.com.abframe.MyJsonJob;

public class AppCommandsTest extends AppTestBase {

    /** Runs r with System.exit refused, so a path that ends the process stops there instead. */
    static void exitRefused(Runnable r) {
        // Kept so the finally block can put it back; otherwise every later test would run with
        // exit refused.
        SecurityManager old = System.getSecurityManager();
        // The empty checkPermission allows every other check, so only exit is refused and the
        // app's file and reflection work carries on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                // System.exit unwinds as this exception to the catch below instead of ending the
                // run.
                throw new SecurityException("exit");
            }
        });
        try {
            r.run();
        } catch (SecurityException e) {
            // the process would end here
        } finally {
            // Restored in finally, so it also happens when r throws something other than
            // SecurityException.
            System.setSecurityManager(old);
        }
    }

    /** Answers the scan the activity started with the text. */
    static void scanned(Activity scanner, String text) {
        // The scanner must already have started its scan; Robolectric gives null when nothing was
        // started for result.
        ShadowActivity.IntentForResult scan = shadowOf(scanner).getNextStartedActivityForResult();
        // Delivering through the started intent matches its request code, so the activity's
        // onActivityResult sees RESULT_OK with the scanned text.
        shadowOf(scanner).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    /**
     * findViewWithTag searches root and all its descendants; the tagged view must be a TextView.
     */
    static String text(View root, String tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    /** ScanQR scans a server into siteurl.txt; with one the label and the dialog offer the way back; a team scan's command runs. */
    @Test
    public void serverSwitchAndTeamScan() throws Exception {
        MainActivity s = openPage("TuLu.MySettingss");
        assertEquals("切换服务器", text(s.layout, "ChgServer"));
        AlbumJobsTest.tap(s, "ChgServer");
        final ChgServer chg = Robolectric.buildActivity(ChgServer.class, shadowOf(s).getNextStartedActivity()).setup().get();
        // The code is two lines, the server URL and then a name; accepting it may call
        // System.exit, and the file check below shows the write happened first.
        exitRefused(() -> scanned(chg, "http://127.0.0.1:9\n测试服"));
        File site = new File(MyApplication.AppRootPath, "siteurl.txt");
        assertEquals("http://127.0.0.1:9\n测试服", MyJsonJob.ReadFile(site));

        // A new page instance is needed because the label is only read when the page is drawn.
        s = openPage("TuLu.MySettingss");
        assertEquals("切换回爱听图服务器", text(s.layout, "ChgServer"));
        AlbumJobsTest.tap(s, "ChgServer");
        // The way-back confirmation is the newest dialog; its message carries the saved name in
        // square brackets.
        final AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) back.findViewById(android.R.id.message)).getText().toString().contains("[测试服]"));
        exitRefused(() -> {
            // The positive button may exit too, so the click and the idle that runs its posted
            // work both stay inside the guard.
            back.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        });
        // Going back removes siteurl.txt rather than rewriting it.
        assertFalse(site.exists());

        MainActivity team = openPage("TuTeam.Index");
        AlbumJobsTest.tap(team, "ADDIMG");
        AlbumJobsTest.tapIn(AlbumJobsTest.popup(team), "SCANTEAM");
        ShadowActivity.IntentForResult scan = shadowOf(team).getNextStartedActivityForResult();
        // The team page asks for its scan with request code 511; the same intent must be used to
        // answer it.
        assertEquals(511, scan.requestCode);
        QRTeam qr = Robolectric.buildActivity(QRTeam.class, scan.intent).setup().get();
        // A team code is JSON naming a command and its parameters rather than a server.
        scanned(qr, "{\"act01.提交表单\":{\"BoxId\":\"\",\"URL\":\"tbp://GoToTuLu\"}}");
        assertTrue(qr.isFinishing());
        // Robolectric does not pass QRTeam's result to its caller, so its code and intent are
        // handed back by hand.
        shadowOf(team).receiveResult(scan.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        // The team page finishing shows the scanned command ran.
        assertTrue(team.isFinishing());
    }

    /** The pay stand-in answers unpaid; the failure goes to the server, whose reply dialog shows it. */
    @Test
    public void unpaidAnswerIsReportedAndTheReplyRuns() throws Exception {
        final MainActivity s = openPage("TuLu.MySettingss");
        AlbumJobsTest.tap(s, "PAYBTN");
        // The pay call and the report to the server run in the background, so the dialog only
        // appears after polling.
        waitUntil(() -> s.Dialogs.size() == 1);
        View d = ((MyDialog) s.Dialogs.get(0)).rootView;
        assertEquals("支付未完成: VIP12", text(d, "DLGLINE1"));
        assertEquals("结果: 6001", text(d, "DLGLINE2"));
        // The server's settings page afterwards records the failure together with its 6001 status.
        assertTrue(AlbumJobsTest.ask("TuLu.MySettingss").contains("上次支付: fail 6001"));
    }

    /** Pay rule: status 9000 is reported as succ. */
    @Test
    public void paidAnswerIsReportedAsSucc() throws Exception {
        Map<String, String> paid = new HashMap<>();
        paid.put("resultStatus", "9000");
        paid.put("result", "ok");
        // The answer is global to PayTask, so the finally block resets it to null and other tests
        // get the answer they see with none set.
        PayTask.setAnswerForTest(paid);
        try {
            final MainActivity s = openPage("TuLu.MySettingss");
            AlbumJobsTest.tap(s, "PAYBTN");
            waitUntil(() -> s.Dialogs.size() == 1);
            assertEquals("支付成功: VIP12", text(((MyDialog) s.Dialogs.get(0)).rootView, "DLGLINE1"));
            assertTrue(AlbumJobsTest.ask("TuLu.MySettingss").contains("会员: 已开通"));
        } finally {
            PayTask.setAnswerForTest(null);
        }
    }

    /** The gauge is drawn over the settings page; ReSend counts down, disabled, then comes back. */
    @Test
    public void gaugeDrawnAndReSendCountsDown() throws Exception {
        MainActivity s = openPage("TuLu.MySettingss");
        View label = byTag(s, "Gouge_C");
        // The overlay views share one parent group with BLANKLAYER, and the gauge label is its
        // topmost child.
        ViewGroup layer = (ViewGroup) ((View) byTag(s, "BLANKLAYER")).getParent();
        assertEquals(label, layer.getChildAt(layer.getChildCount() - 1));
        Bitmap mask = ((BitmapDrawable) ((android.widget.ImageView) layer.getChildAt(layer.getChildCount() - 2)).getDrawable()).getBitmap();
        // Shifting right by 24 without sign leaves the alpha byte: 0 here is a clear hole in the
        // mask, 0xFF below it is opaque.
        assertEquals(0, mask.getPixel(MyJsonJob.CaclExp("160"), MyJsonJob.CaclExp("60")) >>> 24);
        assertEquals(0xFF, mask.getPixel(MyJsonJob.CaclExp("160"), MyJsonJob.CaclExp("180")) >>> 24);
        // The fourth view from the top is the one turning.
        assertTrue(layer.getChildAt(layer.getChildCount() - 4).getAnimation() instanceof RotateAnimation);

        final TextView re = byTag(s, "ReSend");
        AlbumJobsTest.tap(s, "ReSend");
        // The countdown starts at 5 seconds at once, with the button disabled.
        assertEquals("重新发送5秒", re.getText().toString());
        assertFalse(re.isEnabled());
        // Each waitUntil round moves the paused clock 20 ms on, so the seconds tick without real
        // waiting.
        waitUntil(() -> re.getText().toString().equals("重新发送3秒"));
        waitUntil(re::isEnabled);
        assertEquals("重新发送", re.getText().toString());
    }

    /** Scan rules: a server code without a name line changes nothing; 取消 in the way-back dialog keeps siteurl.txt. */
    @Test
    public void incompleteCodeOrCancelKeepsTheServer() throws Exception {
        MainActivity s = openPage("TuLu.MySettingss");
        AlbumJobsTest.tap(s, "ChgServer");
        ChgServer chg = Robolectric.buildActivity(ChgServer.class, shadowOf(s).getNextStartedActivity()).setup().get();
        // Without the name line, ChgServer finishes and writes no file.
        scanned(chg, "http://127.0.0.1:9");
        assertTrue(chg.isFinishing());
        File site = new File(MyApplication.AppRootPath, "siteurl.txt");
        assertFalse(site.exists());
        // Writing the file directly sets up the way-back dialog without a scan.
        MyJsonJob.WriteServerFile("测试服", "http://127.0.0.1:9");
        s = openPage("TuLu.MySettingss");
        AlbumJobsTest.tap(s, "ChgServer");
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        back.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(back.isShowing());
        assertTrue(site.exists());
    }
}
