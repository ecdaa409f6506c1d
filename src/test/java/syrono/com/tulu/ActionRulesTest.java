/*
 * Robolectric tests of edge rules in the action framework: MyJsonJob.doClick on a bare view tree,
 * the click and shake repeat windows, and MainActivity.onActivityResult ignoring results until
 * myActivityResult holds a fireTag. submit builds a 提交表单 argument. result fakes a finished child
 * by starting a dummy intent under request 1000 and receiving the result at once.
 */
package syrono.com.tulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyDialog;
import syrono.com.abframe.MyInput;
import syrono.com.abframe.MyJsonJob;
import syrono.com.abframe.util.MyHttpJob;
import syrono.com.abframe.util.NoDoubleClickListener;
import syrono.com.abframe.util.ShakeListenerUtils;

public class ActionRulesTest extends AppTestBase {

    private JSONObject submit(String url) throws Exception {
        // An empty BoxId makes the submit collect no fields, so only the URL matters.
        return new JSONObject().put("BoxId", "").put("URL", url);
    }

    private static void result(MainActivity m, int code, Intent data) {
        Intent i = new Intent("any");
        // receiveResult needs an intent this activity started, so one is started first under the
        // page request code 1000.
        m.startActivityForResult(i, 1000);
        shadowOf(m).receiveResult(i, code, data);
    }

    /** An unknown action only logs and later ones still run; 提交表单 with BoxId "" posts no fields; a non-JSON reply runs nothing; an empty URL answers "". */
    @Test
    public void clickActionEdgeCases() throws Exception {
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        MyInput name = new MyInput(a);
        name.setTag("name");
        name.setText("小明");
        final int[] clicks = new int[1];
        View target = new View(a);
        target.setTag("T");
        target.setOnClickListener(v -> clicks[0]++);
        root.addView(name);
        root.addView(target);
        a.setContentView(root);

        // a01 names no known action, yet a02 still clicks T once and a03 still posts.
        MyJsonJob.doClick(root, new JSONObject().put("a01.不存在", "").put("a02.模拟点击", "T")
                .put("a03.提交表单", submit(server.url() + "/common/call?cm=Demo.Submit")));
        assertEquals(1, clicks[0]);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MyDialog);
        View reply = ((MyDialog) ShadowDialog.getLatestDialog()).rootView;
        assertEquals("已收到第 1 次提交", ActionJobsTest.text(reply, "DLGLINE1"));
        // DLGLINE2 is absent, so no name field was sent even though the root holds a MyInput
        // tagged name.
        assertNull(reply.findViewWithTag("DLGLINE2"));

        // A PNG reply is not JSON. The progress dialog closes and no newer dialog appears.
        MyJsonJob.doClick(root, new JSONObject().put("a.提交表单", submit(server.url() + "/UploadFiles/ui/x.png")));
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());

        final String[] got = new String[1];
        // An empty URL still calls OnDone, with ""; the object is built only to catch that
        // callback.
        new MyHttpJob("", null) {
            public void OnDone(String r) {
                got[0] = r;
            }
        };
        waitUntil(() -> "".equals(got[0]));
    }

    /** NoDoubleClickListener drops a second click within one second; a shake needs |x| >= 18 and two seconds since the last one. */
    @Test
    public void repeatWindows() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final int[] n = new int[1];
        final View v = new View(a);
        v.setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View view) {
                n[0]++;
            }
        });
        long t0 = Calendar.getInstance().getTimeInMillis();
        v.performClick();
        v.performClick();
        assertEquals(1, n[0]);
        // Clicks are retried until one more counts, and that one must come over a second after the
        // first.
        waitUntil(() -> v.performClick() && n[0] == 2);
        assertTrue(Calendar.getInstance().getTimeInMillis() - t0 > 1000);

        // The shake checks run with DebugMode on and this activity as currAct.
        MyApplication.DebugMode = true;
        MyApplication.currAct = a;
        ShakeListenerUtils shake = MyApplication.getInstance().shakeUtils;
        // Two seconds pass first, so no earlier shake is still inside its window.
        idleFor(2000);
        // 17.9 is below the threshold of 18, so no dialog opens.
        shake.onSensorChanged(BackgroundJobsTest.shake(17.9f));
        assertNull(ShadowDialog.getLatestDialog());
        // -18 counts, because the absolute value is compared.
        shake.onSensorChanged(BackgroundJobsTest.shake(-18));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        // Within two seconds of the last shake, nothing new opens.
        shake.onSensorChanged(BackgroundJobsTest.shake(25));
        assertSame(menu, ShadowDialog.getLatestDialog());
        idleFor(2000);
        // After another two seconds a shake opens a new dialog.
        shake.onSensorChanged(BackgroundJobsTest.shake(25));
        assertNotSame(menu, ShadowDialog.getLatestDialog());
    }

    /** MainActivity.onActivityResult without fireTag runs nothing a result carries (CMD4Parent, ExitCmd). */
    @Test
    public void activityResultWithoutFireTagDoesNothing() throws Exception {
        MainActivity main = openPage("Demo.Child");
        main.setActionView(byTag(main, "CHILDTEXT"));
        String cmd = new JSONObject().put("a.提交表单", submit(server.url() + "/common/call?cm=Demo.Hit&what=x")).toString();
        // These first two results come before fireTag is set and are ignored. Only the third
        // posts, so x is hit exactly once.
        result(main, Activity.RESULT_OK, new Intent().putExtra("CMD4Parent", cmd));
        result(main, Activity.RESULT_CANCELED, new Intent().putExtra("ExitCmd", cmd));
        main.myActivityResult.put("fireTag", "CHILDTEXT");
        result(main, Activity.RESULT_OK, new Intent().putExtra("CMD4Parent", cmd));
        waitUntil(() -> main.Dialogs.size() > 0);
        assertEquals(1, server.hits("x"));
        // The ExitCmd on the cancelled result did not finish the page either.
        assertFalse(main.isFinishing());
    }
}
