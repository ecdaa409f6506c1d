/*
 * Checks the app's background work against the local server: the keep-alive thread, shake
 * handling, the developer menu under DebugMode, image cache rollover at start and the HTTP
 * helpers. Server state is read back by fetching its pages over HTTP and matching their text, as
 * devices does for the team page's device count. Several tests reach into the app directly,
 * finding a thread by its stack, calling a private init by reflection or calling the shake
 * listener with a built event, instead of relying on real timing or sensors.
 */
package syrono.com.tulu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyJsonJob;
import syrono.com.abframe.util.MyHttpJob;

public class BackgroundJobsTest extends AppTestBase {

    /**
     * The accelerometer event carries x on the first axis and 0 on the other two; the test passes
     * 20.
     */
    static SensorEvent shake(float x) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, 0, 0}).build();
    }

    /**
     * Takes the first number before 台设备 on the team page; -1 when none is found, so waitUntil
     * keeps polling instead of failing on a parse error.
     */
    private int devices() throws IOException {
        Matcher m = Pattern.compile("(\\d+) 台设备").matcher(ActionJobsTest.get(server.url() + "/common/call?cm=TuTeam.Index"));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * A long Back press opens the developer menu only when DebugMode is on; the menu must be the
     * newest dialog for this to return it.
     */
    private static AlertDialog devMenu(MainActivity m) {
        m.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Works for AlertDialogs, whose message view has the id android.R.id.message.
     */
    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The keep-alive thread, once woken, posts TuLu.KeepAlive and the server records the device. */
    @Test
    public void keepAliveThreadPostsTheDevice() throws Exception {
        Thread keep = null;
        // Searches every live thread's stack for a frame of TheApplication's first anonymous
        // class.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                // Several threads can match; thread ids grow with each new thread, so the highest
                // id is the most recently created.
                if (s.getClassName().equals(TheApplication.class.getName() + "$1") && (keep == null || e.getKey().getId() > keep.getId())) keep = e.getKey();
            }
        }
        // Interrupting wakes the thread from its wait, so it posts now rather than on its own
        // schedule.
        keep.interrupt();
        waitUntil(() -> devices() == 1);
        // The settings page now shows the version text the post sent.
        assertTrue(ActionJobsTest.get(server.url() + "/common/call?cm=TuLu.MySettingss").contains(" v1 1.0 "));
    }

    /** A shake posts tbp://YYY, which registers the device and rebuilds the current page afresh. */
    @Test
    public void shakePostsYyyWhichReloadsThePage() throws Exception {
        final MainActivity main = openPage("Demo.Actions");
        idleFor(2000);
        // The shake listener is called directly, since Robolectric has no real sensor to shake.
        MyApplication.getInstance().shakeUtils.onSensorChanged(shake(20));
        // A different MainActivity that has drawn its page shows the page was built afresh, not
        // redrawn in place.
        waitUntil(() -> MyApplication.currAct != main && ((MainActivity) MyApplication.currAct).layout.getChildCount() > 0);
        assertEquals(1, devices());
    }

    /** With DebugMode, long Back opens the developer menu: it shows the page name, refreshes from the server, sets the server. */
    @Test
    public void developerMenuShowsIdsRefreshesAndSetsServer() throws Exception {
        // Set before the page opens; the base class puts it back to false before each test.
        MyApplication.DebugMode = true;
        final MainActivity main = openPage("Demo.Actions");
        // Menu items by position: 0 refreshes, 1 sets the server, 2 shows the page's ids.
        devMenu(main).getListView().performItemClick(null, 2, 2);
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("cm=Demo.Actions"));

        assertEquals("自动点击: 已 0 次", ActionJobsTest.text(main.layout, "AUTO"));
        devMenu(main).getListView().performItemClick(null, 0, 0);
        // The page's AUTO counter rises by one because the refresh ran its actions again.
        waitUntil(() -> ActionJobsTest.text(main.layout, "AUTO").equals("自动点击: 已 1 次"));

        devMenu(main).getListView().performItemClick(null, 1, 1);
        // Picking item 1 puts a form as the first view of the content area: an EditText followed
        // by the button that saves it.
        ViewGroup form = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("http://127.0.0.1:1");
        form.getChildAt(1).performClick();
        // The file holds the typed URL and then AppFaceUrl as the name line.
        assertEquals("http://127.0.0.1:1\nAppFaceUrl", MyJsonJob.ReadFile(new File(MyApplication.AppRootPath, "siteurl.txt")));
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("http://127.0.0.1:1"));
    }

    /** At app start a cache of more than 200 files moves into ImgCache_e, whose old files go; 200 files stay. */
    @Test
    public void imgCacheRollsOverPast200Files() throws Exception {
        File cache = new File(MyApplication.AppRootPath, "ImgCache"), exp = new File(MyApplication.AppRootPath, "ImgCache_e");
        // A file already in ImgCache_e shows whether the old contents are cleared on rollover.
        assertTrue(new File(exp, "old").createNewFile());
        for (int i = 0; i < 200; i++) new File(cache, "f" + i).createNewFile();
        // abframeInit is private and already ran at app start, so it is called again by reflection
        // to recheck the cache.
        Method start = MyApplication.class.getDeclaredMethod("abframeInit");
        start.setAccessible(true);
        start.invoke(MyApplication.getInstance());
        // Exactly 200 files is not more than 200, so nothing moves.
        assertEquals(200, cache.list().length);
        new File(cache, "f200").createNewFile();
        start.invoke(MyApplication.getInstance());
        assertEquals(0, cache.list().length);
        // The 201st file makes the whole cache move, leaving ImgCache empty and ImgCache_e with
        // those 201 and none of its old files.
        assertEquals(201, exp.list().length);
        assertFalse(new File(exp, "old").exists());
    }

    /** MyHttpJob answers tbp:// from hisHttpJob at once; postor posts UTF-8 fields; httpLogStack keeps the last 10 replies; file jobs fill ImgCache and take from ImgCache_e. */
    @Test
    public void httpPlumbing() throws Exception {
        MyApplication.currAct = null;
        final String[] got = new String[1];
        new MyHttpJob("tbp://Nothing", null) {
            public void OnDone(String r) {
                got[0] = r;
            }
        };
        assertEquals("there is no tbp://Nothing !!!", got[0]);
        // Cleared so that only the replies of the 12 posts below count.
        MyApplication.httpLogStack.clear();

        LinkedList<BasicNameValuePair> f = new LinkedList<BasicNameValuePair>();
        f.add(new BasicNameValuePair("name", "小明"));
        // Synchronized because postor's callbacks may come from other threads.
        final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0; i < 12; i++) {
            new postor(server.url() + "/common/call?cm=Demo.Submit", f) {
                public void postorOnDone(String s) {
                    replies.add(s);
                }
            };
        }
        waitUntil(() -> replies.size() == 12);
        assertTrue(ActionJobsTest.plain(replies.get(0)).contains("name = 小明"));
        // Twelve replies arrived but only ten are kept.
        assertEquals(10, MyApplication.httpLogStack.size());
        // The entry peek returns holds 第 3 次, consistent with the first two of the twelve having
        // been dropped.
        assertTrue(ActionJobsTest.plain(MyApplication.httpLogStack.peek()).contains("第 3 次"));

        String url = server.url() + "/UploadFiles/ui/dl.png", gone = server.url() + "/UploadFiles/none.png";
        File target = new File(MyApplication.AppRootPath, "t.png"), cache = new File(MyApplication.AppRootPath, "ImgCache");
        fileJob(url, target);
        byte[] png = Files.readAllBytes(target.toPath());
        // 0x89 is the first byte of the PNG signature, so the real image was written.
        assertEquals((byte) 0x89, png[0]);
        // The cached copy is named by MyJsonJob.stdUrl of the URL.
        assertArrayEquals(png, Files.readAllBytes(new File(cache, MyJsonJob.stdUrl(url)).toPath()));
        File e = new File(MyApplication.AppRootPath, "ImgCache_e/" + MyJsonJob.stdUrl(gone));
        // The gone URL has nothing on the server, so a copy under its name in ImgCache_e is the
        // only source.
        Files.write(e.toPath(), "cached".getBytes("UTF-8"));
        fileJob(gone, target);
        assertEquals("cached", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        // The copy is moved out of ImgCache_e and back into ImgCache, not copied.
        assertFalse(e.exists());
        assertTrue(new File(cache, MyJsonJob.stdUrl(gone)).exists());
    }

    /**
     * Downloads url into target with the 0 option and waits until OnDone runs; the one-element
     * array lets the anonymous class set a flag the waiting lambda can read.
     */
    private static void fileJob(String url, File target) throws Exception {
        final boolean[] done = new boolean[1];
        new MyHttpJob(url, target.toString(), 0) {
            public void OnDone(String r) {
                done[0] = true;
            }
        };
        waitUntil(() -> done[0]);
    }
}
