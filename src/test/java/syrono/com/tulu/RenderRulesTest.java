package syrono.com.tulu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyGridView;
import syrono.com.abframe.MyInput;
import syrono.com.abframe.MyJsonJob;
import syrono.com.abframe.MyListView;
import syrono.com.abframe.R;

/** Rules the framework jobs rest on: sizes, key order, form collection, renderer shapes, list paging, input pause, drag lock. */
public class RenderRulesTest extends AppTestBase {
    private final Context ctx = MyApplication.getInstance();

    /** Design units scale to the screen width (negative layout constants pass), "N%" is a share of the width, points scale by width in dp. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void sizeConversions() {
        // The screen is 720 px wide (360dp at xhdpi). 160 units give 360 px, so one unit is 2.25
        // px.
        assertEquals(360, MyJsonJob.CaclExp("160"));
        assertEquals(-1, MyJsonJob.CaclExp("-1"));
        // 10 × 2.25 = 22.5 comes back as 23. 25% of 720 px is 180.
        assertEquals(23, MyJsonJob.CaclExp_p("10"));
        assertEquals(180, MyJsonJob.CaclExp_p("25%"));
        assertEquals(-2, MyJsonJob.CaclExp_p("-2"));
        // 16 × 1.125 = 18: the same width ratio, counted in dp.
        assertEquals(18, MyJsonJob.IOS_POINT_IN_APPFACE2ANDROID_DP("16"));
    }

    /** Keys sort ascending (null gives none); collectForm gives tagged fields in view order, HideValue over text, -999 for a placeholder. */
    @Test
    public void sortedKeysAndCollectedFields() throws Exception {
        // Plain string order: "a10.x" sorts before both c keys, and c01 before c02.
        assertArrayEquals(new Object[]{"a10.x", "c01.a", "c02.b"}, MyJsonJob.JSONArraySort(new JSONArray("[\"c02.b\",\"a10.x\",\"c01.a\"]")));
        assertEquals(0, MyJsonJob.JSONArraySort(null).length);
        // Keys are listed out of order on purpose. The views, and so the collected fields, follow
        // the sorted keys c01, c02, c03. c04 has no ID▲ and is left out.
        View row = MyJsonJob.RendRowAsDivWith(new JSONObject("{\"属性●\":{},\"内容\":{"
                + "\"c03.单行输入框\":{\"ID▲\":\"in\",\"值\":\"x\"},"
                + "\"c01.标签\":{\"ID▲\":\"hid\",\"值\":\"shown\",\"HideValue\":\"h\"},"
                + "\"c04.标签\":{\"值\":\"untagged\"},"
                + "\"c02.标签\":{\"ID▲\":\"ph\",\"PLACEHOLDER\":\"p\"}}}"), ctx, null);
        assertEquals("p", ((TextView) row.findViewWithTag("ph")).getText().toString());
        // hid gives its HideValue, not the shown text. ph holds only a placeholder and gives -999.
        assertEquals("[hid=h, ph=-999, in=x]", MyJsonJob.collectForm(row).toString());
    }

    /** An unknown control type is an empty view; a vertically centred form comes back in its centring wrapper; addLayer keeps index and size. */
    @Test
    public void rendererShapes() throws Exception {
        FrameLayout parent = new FrameLayout(ctx);
        View v = MyJsonJob.RendJsonPgeWith(new JSONObject("{\"c01.没有这种\":{\"ID▲\":\"U\",\"值\":\"x\"}}"), parent, null);
        assertEquals(View.class, v.getClass());
        // The ID▲ "U" is not set as a tag on the empty view.
        assertNull(v.getTag());
        LinearLayout w = (LinearLayout) MyJsonJob.RendJsonPgeWith(new JSONObject("{\"属性●\":{\"ID▲\":\"F\",\"垂直对齐\":\"居中\"},\"内容\":{}}"), parent, null);
        assertEquals(Gravity.CENTER, w.getGravity());
        // The wrapper fills the parent's height so the form can centre in it. The form itself is
        // its first child.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, w.getLayoutParams().height);
        assertEquals("F", w.getChildAt(0).getTag());

        // base sits between two siblings, so the wrapper must take base's index 1 and the count
        // must stay 3.
        LinearLayout box = new LinearLayout(ctx);
        View base = new View(ctx), layer = new View(ctx);
        box.addView(new View(ctx));
        box.addView(base, new LinearLayout.LayoutParams(100, 50));
        box.addView(new View(ctx));
        FrameLayout.LayoutParams own = new FrameLayout.LayoutParams(20, 10, Gravity.END);
        layer.setLayoutParams(own);
        MyJsonJob.addLayer(base, layer);
        assertEquals(3, box.getChildCount());
        FrameLayout f = (FrameLayout) box.getChildAt(1);
        assertEquals(100, f.getLayoutParams().width);
        assertEquals(50, f.getLayoutParams().height);
        assertSame(base, f.getChildAt(0));
        assertEquals(50, base.getLayoutParams().height);
        assertSame(layer, f.getChildAt(1));
        // layer keeps its own params, gravity included, while base keeps its 100×50.
        assertSame(own, layer.getLayoutParams());
    }

    /** Once total rows are loaded a scroll to the end asks for nothing more; a total of 0 shows the empty label's message. */
    @Test
    public void listLastPage() throws Exception {
        MainActivity main = openPage("Demo.List");
        final MyListView l = byTag(main, "DemoList");
        // Rows come in pages of 20 out of 45: 20, then 40, then 45.
        waitUntil(() -> l.params.data.length() == 20);
        FrameworkJobsTest.scrollToEnd(main, l);
        waitUntil(() -> l.params.data.length() == 40);
        FrameworkJobsTest.scrollToEnd(main, l);
        waitUntil(() -> l.params.data.length() == 45);
        assertEquals(0, l.theList.getFooterViewsCount());
        // Cleared so that any request the next scroll sends would show up here.
        MyApplication.httpLogStack.clear();
        FrameworkJobsTest.scrollToEnd(main, l);
        idle();
        assertTrue(MyApplication.httpLogStack.isEmpty());
        l.setParam("kind", "none");
        l.Update(false);
        final TextView empty = l.findViewById(R.id.empty);
        waitUntil(() -> empty.getText().toString().equals("没有获取到数据\n点击重新获取"));
        assertEquals(0, l.params.data.length());
    }

    /** 内容发生变化时 does not run while typing goes on within a second, runs once it paused, and not again for unchanged text. */
    @Test
    public void inputRunsAfterPause() throws Exception {
        LinearLayout box = new LinearLayout(ctx);
        final int[] runs = {0};
        View target = new View(ctx);
        target.setTag("T");
        target.setOnClickListener(x -> runs[0]++);
        box.addView(target);
        MyInput in = (MyInput) MyJsonJob.RendJsonPgeWith(new JSONObject("{\"c01.单行输入框\":{\"内容发生变化时\":{\"a.模拟点击\":\"T\"}}}"), box, null);
        box.addView(in);
        in.setText("a");
        // Each 600 ms gap is under a second, so each change restarts the wait and nothing runs.
        idleFor(600);
        in.setText("ab");
        idleFor(600);
        drain();
        assertEquals(0, runs[0]);
        in.setText("abc");
        // 1001 ms is just past the one-second pause.
        idleFor(1001);
        drain();
        assertEquals(1, runs[0]);
        in.setText("abcd");
        // The text changes and returns to the last run's value before the pause ends, so nothing
        // new runs.
        in.setText("abc");
        idleFor(1001);
        drain();
        assertEquals(1, runs[0]);
    }

    /** Waits, with the clock held, until the input's one-second waits on the thread pool are done, then runs their results. */
    private static void drain() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // This is real time, not the paused clock: the waits really sleep on the pool's threads.
        // 1100 ms covers the second. The loop then waits at most 500 × 20 ms = 10 s.
        Thread.sleep(1100);
        for (int i = 0; i < 500 && pool.getActiveCount() > 0; i++) Thread.sleep(20);
        idle();
    }

    /** A grid with 禁止拖拽 does not drag on a long press. */
    @Test
    public void gridDragLock() throws Exception {
        MainActivity main = openPage("TuLu.Index&fn=" + FrameworkJobsTest.TOP);
        final MyGridView g = byTag(main, "ThePhotos");
        waitUntil(() -> g.ServerData.size() == 4);
        g.settings.put("禁止拖拽", "是");
        // Create runs again after the setting, so the grid reloads and the wait for 4 cells
        // repeats.
        g.Create();
        waitUntil(() -> g.ServerData.size() == 4);
        layout(main);
        List<String> ids = FrameworkJobsTest.cellIds(g.ServerData);
        // This drags cell 0 onto cell 2. With the lock set, the id order must not change.
        FrameworkJobsTest.drag(main, g, 0, 2);
        assertEquals(ids, FrameworkJobsTest.cellIds(g.ServerData));
    }
}
