package syrono.com.tulu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.TuLuServer;
import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyCropImage;

/**
 * Starts the server replacement on a free loopback port for each test, points the app at it and
 * drives the app from its launcher; helpers wait for background work while idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected TuLuServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; port() gives the one chosen, so tests never
        // clash on a fixed port.
        server = TuLuServer.start(0);
        // These statics are reset so a test never sees a server, settings, logs or mode left by an
        // earlier test.
        MyApplication.SiteUrl = "http://127.0.0.1:" + server.port();
        MyApplication.SettingsOfPages = null;
        MyApplication.httpLogStack.clear();
        MyApplication.DebugMode = false;
        MyApplication.assignment = null;
        MyApplication.operator = null;
    }

    @After
    public void stopServer() {
        // The server is stopped after every test so its port and thread are released.
        server.stop();
    }

    /** The launcher's way in: StartActivity opens MainActivity, which draws the index page. */
    protected MainActivity startApp() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Robolectric does not follow a started intent, so the intent StartActivity started is run
        // by hand.
        final MainActivity main = startMain(shadowOf(start).getNextStartedActivity());
        // The page is drawn only after the server replies, so the test waits for its first child.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.layout.getChildCount() > 0;
            }
        });
        return main;
    }

    /** Opens a server page (cm name and args) in MainActivity and waits until it is drawn. */
    protected MainActivity openPage(String cm) throws Exception {
        final MainActivity main = startMain(pageIntent(cm));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.layout.getChildCount() > 0;
            }
        });
        return main;
    }

    /** Starts the activity an intent names (as the framework started it) through its whole start. */
    protected MainActivity startMain(Intent intent) {
        return control(intent).get();
    }

    /** As startMain, handing back the controller for the page's later lifecycle steps. */
    protected static ActivityController<MainActivity> control(Intent intent) {
        // The class is set here so the intent always names MainActivity, even when built bare by
        // pageIntent.
        intent.setClassName(MyApplication.getInstance(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The intent that opens a server page (cm name and args). */
    protected static Intent pageIntent(String cm) {
        // cm may carry more args after &, for example "TuLu.Index&fn=/UploadFiles/demo".
        return new Intent().putExtra("pagename", MyApplication.SiteUrl + "/common/call?cm=" + cm);
    }

    /**
     * Runs MyCropImage as 裁剪图片 started it: its gallery pick brings back the file (null: the pick
     * was cancelled), and its result, whose code this returns, goes back to the page.
     */
    protected static int crop(Activity page, IntentForResult r, File pick) {
        MyCropImage c = Robolectric.buildActivity(MyCropImage.class, r.intent).setup().get();
        IntentForResult gallery = shadowOf(c).getNextStartedActivityForResult();
        // A cancelled pick returns RESULT_CANCELED with no data, as a closed gallery does.
        shadowOf(c).receiveResult(gallery.intent, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                pick == null ? null : new Intent().setData(Uri.fromFile(pick)));
        // This must follow the gallery reply, because MyCropImage sets its result only then.
        shadowOf(page).receiveResult(r.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        return shadowOf(c).getResultCode();
    }

    /** A finger's tap at the middle of v's place on the screen, handed to the window as a user's touch is. */
    protected static void tapOnScreen(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Window coordinates of the centre: a 100x40 view at (10, 20) is tapped at (60, 40).
            // Down then up with no move makes a tap.
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        }
        idle();
    }

    /** Holds the app's background tasks (AsyncTask's serial executor) until the latch is counted down, as a slow load would. */
    protected static CountDownLatch holdBackground() {
        final CountDownLatch go = new CountDownLatch(1);
        // The executor is serial, so this task blocks every later app task until the latch is
        // counted down, or for 10 s at most.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                go.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // let the queue go on
            }
        });
        return go;
    }

    /** Waits, with the clock held, until the app's queued background tasks are done, then runs their results. */
    protected static void drainBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Being serial, this runs only after every task queued before it; the idle below then
        // delivers their results on the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) fail("background tasks still running");
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the paused clock on by real time passed and runs what is due. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The limit is real time, while the looper clock moves 20 ms per round so that timers fall
        // due.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idleFor(20);
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                // A view that is not there yet throws, and that counts as not yet.
                ok = false;
            }
            if (ok != null && ok) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            // The sleep is in real time so background threads can move on between checks.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T byTag(Activity a, String tag) {
        return (T) a.getWindow().getDecorView().findViewWithTag(tag);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T byTag(View root, String tag) {
        return (T) root.findViewWithTag(tag);
    }

    /** Lays the activity's views out at the screen's size so lists and grids make their cells. */
    protected static void layout(Activity a) {
        View d = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY at the display size makes the decor view take the whole screen, so lists and
        // grids get real cell sizes.
        d.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, w, h);
        idle();
    }

    /** Counts the views of a class under a root. */
    protected static int count(View v, Class<?> type) {
        int n = type.isInstance(v) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), type);
        }
        return n;
    }
}
