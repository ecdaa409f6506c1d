/*
 * Renders the demo pages the local server serves and checks how the framework's generic controls
 * come out: form rows, labels and buttons, images, lists with paging and search, grids with drag
 * reordering, the picture pager and the two-level filter menu. Each test opens a page by cm name
 * and waits for background loads with waitUntil; where lists or grids need real child views it
 * calls layout so their adapters make them. Click results are read back from the newest dialog's
 * DLGLINE1 line, from a control's params or data, or from the server by posting to it again.
 */
package syrono.com.tulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyGridView;
import syrono.com.abframe.MyImageView;
import syrono.com.abframe.MyInput;
import syrono.com.abframe.MyJsonJob;
import syrono.com.abframe.MyListView;
import syrono.com.abframe.MyListViewExt;
import syrono.com.abframe.MyPicShowView;
import syrono.com.abframe.R;

/** Jobs 2 to 7: the framework's generic controls drawn from the server replacement's pages. */
public class FrameworkJobsTest extends AppTestBase {
    /**
     * The demo folder under the server's UploadFiles, shared by the grid, pager and web page
     * checks.
     */
    static final String TOP = "/UploadFiles/demo";

    /** Scrolling form, row alignment, visibility, backgrounds, page/row/control layers, isMore rows on click. */
    @Test
    public void formsAndRows() throws Exception {
        final MainActivity main = openPage("Demo.Forms");
        // The page's first child being a ScrollView means the whole form scrolls.
        assertTrue(((LinearLayout) byTag(main, "Demo.Forms")).getChildAt(0) instanceof ScrollView);
        assertEquals(Gravity.END | Gravity.CENTER_VERTICAL, row(main, "ROWRIGHT").getGravity());
        assertEquals(Gravity.CENTER, row(main, "ROWCENTER").getGravity());
        // Only the vertical bits are compared, since the row may also have horizontal gravity set.
        assertEquals(Gravity.TOP, row(main, "ROWTOP").getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(View.GONE, byTag(main, "HIDDENROW").getVisibility());
        assertEquals(0xFFFFE0E0, ((ColorDrawable) row(main, "ROWCOLOR").getBackground()).getColor());
        // The background image loads asynchronously, so it is polled for.
        waitUntil(() -> byTag(main, "CENTERED").getBackground() instanceof BitmapDrawable);
        assertNotNull(byTag(main, "PAGELAYERTEXT"));
        // A layer shows as a FrameLayout parent that holds the control together with its layer
        // view.
        assertTrue(byTag(main, "LAYERROW").getParent() instanceof FrameLayout && byTag(main, "ROWLAYER") != null);
        assertTrue(byTag(main, "LAYERED").getParent() instanceof FrameLayout && byTag(main, "CTLLAYER") != null);
        assertNull(byTag(main, "MORE1"));
        byTag(main, "MOREROW").performClick();
        // Clicking the isMore row replaces it with the rows it held, MORE1 to MORE8.
        assertNull(byTag(main, "MOREROW"));
        assertNotNull(byTag(main, "MORE1"));
        assertNotNull(byTag(main, "MORE8"));
    }

    /**
     * The row is the LinearLayout directly holding the tagged control; the cast fails for any
     * other parent.
     */
    private static LinearLayout row(Activity a, String tag) {
        return (LinearLayout) byTag(a, tag).getParent();
    }

    /** Label, button and control point posting, server/tbp/https images with overlay and rounding, web page; quick typing runs its actions once after a pause, without holding up other work. */
    @Test
    public void simpleControls() throws Exception {
        final MainActivity main = openPage("Demo.Controls");
        assertEquals("标签: 一行字", ((TextView) byTag(main, "LABEL1")).getText().toString());
        assertFalse(((TextView) byTag(main, "LABEL2")).isSingleLine());
        byTag(main, "BUTTON1").performClick();
        // Each click posts to the server, and the reply dialog reports the server's count of
        // clicks.
        waitUntil(() -> dialogLine().equals("「button」已点 1 次"));
        View point = byTag(main, "POINT");
        // The page's width of 40 goes through the same CaclExp conversion as the test's number.
        assertEquals(MyJsonJob.CaclExp("40"), point.getLayoutParams().width);
        point.performClick();
        waitUntil(() -> dialogLine().equals("「point」已点 1 次"));
        // A tbp image is set synchronously, so no wait is needed, unlike the server images below.
        assertTrue(((MyImageView) byTag(main, "IMGTBP")).getDrawable() instanceof BitmapDrawable);
        waitUntil(() -> bitmap(main, "IMGSERVER") != null && bitmap(main, "IMGMASK") != null && bitmap(main, "CIRCLE") != null);
        int plain = bitmap(main, "IMGSERVER").getPixel(5, 5), masked = bitmap(main, "IMGMASK").getPixel(20, 20);
        // The overlay darkens the low byte of the pixel while keeping it fully opaque.
        assertTrue((plain & 0xff) > (masked & 0xff) && (masked >>> 24) == 0xff);
        assertEquals(0, bitmap(main, "IMGMASK").getPixel(0, 0) >>> 24);
        // The rounded image's corner pixel lies outside the circle, so its alpha is 0.
        assertEquals(0, bitmap(main, "CIRCLE").getPixel(2, 2) >>> 24);
        assertTrue(shadowOf((WebView) byTag(main, "WEB")).getLastLoadedUrl().startsWith(MyApplication.SiteUrl + TOP));
        MyImageView secure = new MyImageView(main);
        secure.SetURL("https://127.0.0.1:1/p.jpg");
        // An https URL goes to Glide, which keeps its request on the view under this tag; the
        // request's private model field is read by reflection.
        Object load = secure.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals("https://127.0.0.1:1/p.jpg", ReflectionHelpers.getField(load, "model"));

        MainActivity list = openPage("Demo.List");
        final MyListView dl = byTag(list, "DemoList");
        waitUntil(() -> dl.params.data.length() == 20);
        long typed = System.currentTimeMillis();
        // Five quick edits ending on 香蕉; only the final text should decide the list.
        for (String s : new String[]{"香", "香蕉", "香", "香", "香蕉"}) ((MyInput) byTag(list, "kw")).setText(s);
        // Moving the paused clock just past one second lets the pause after typing end.
        idleFor(1001);
        waitUntil(() -> dl.params.data.length() == 8);
        // Less than 3 s of real time shows waiting for the pause held up nothing else.
        assertTrue(System.currentTimeMillis() - typed < 3000);
    }

    /**
     * Gives an empty string when there is no dialog or no DLGLINE1 line, so a waitUntil condition
     * keeps polling instead of failing.
     */
    static String dialogLine() {
        Dialog d = ShadowDialog.getLatestDialog();
        View t = d == null ? null : d.getWindow().getDecorView().findViewWithTag("DLGLINE1");
        return t == null ? "" : ((TextView) t).getText().toString();
    }

    /**
     * Null until a BitmapDrawable is set, so callers can poll for a finished load.
     */
    private static Bitmap bitmap(Activity a, String tag) {
        Object d = ((MyImageView) byTag(a, tag)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Pages of rows, next page at the end, the empty label (under no row) reloads on a touch, row click and long press post and run the reply. */
    @Test
    public void dynamicList() throws Exception {
        final MainActivity main = openPage("Demo.List");
        final MyListView l = byTag(main, "DemoList");
        // The empty label is a child of the list control, found by its resource id.
        final TextView empty = l.findViewById(R.id.empty);
        waitUntil(() -> l.params.data.length() == 20);
        scrollToEnd(main, l);
        // The last adapter position is the footer after the 20 rows.
        int end = l.theList.getCount() - 1;
        View footer = l.theList.getAdapter().getView(end, null, l.theList);
        // Clicking the footer loads the next page; its long press is not consumed, as the false
        // shows.
        l.theList.performItemClick(footer, end, end);
        assertFalse(l.theList.getOnItemLongClickListener().onItemLongClick(l.theList, footer, end, end));
        waitUntil(() -> l.params.data.length() == 40);
        // The empty label sits at or below the list's bottom edge, under no row.
        assertTrue(empty.getTop() >= l.theList.getBottom());
        ((MyInput) byTag(main, "kw")).setText("没有的");
        idleFor(1001);
        waitUntil(() -> empty.getText().toString().startsWith("没有获取到数据"));
        // Laying out gives the empty label a place on screen, which tapOnScreen needs to aim its
        // touch.
        layout(main);
        final JSONArray shown = l.params.data;
        tapOnScreen(main, empty);
        // A new data array, not a longer one, shows the touch reloaded the list.
        waitUntil(() -> l.params.data != shown);
        ((MyInput) byTag(main, "kw")).setText("");
        idleFor(1001);
        waitUntil(() -> l.params.data.length() == 20);
        ListView lv = l.theList;
        layout(main);
        // With the selection at 0, child 1 is the second row on screen.
        lv.setSelection(0);
        layout(main);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        waitUntil(() -> dialogLine().equals("你选了 葡萄 2"));
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        // The long press's reply shows as the first row's ID becoming d2.
        waitUntil(() -> lineId(l, 0).equals("d2"));
    }

    /**
     * Reads the row's ID▲ from its 属性● object; optString gives an empty string when the key is
     * absent.
     */
    static String lineId(MyListView l, int i) {
        return l.params.data.optJSONObject(i).optJSONObject("属性●").optString("ID▲");
    }

    /** Selects the list's last row and reports that scrolling stopped there. */
    static void scrollToEnd(Activity a, MyListView l) {
        layout(a);
        l.theList.setSelection(l.theList.getCount() - 1);
        layout(a);
        // The list's private mOnScrollListener is read by reflection and handed SCROLL_STATE_IDLE
        // directly, with the selection already at the last row.
        AbsListView.OnScrollListener s = ReflectionHelpers.getField(l.theList, "mOnScrollListener");
        s.onScrollStateChanged(l.theList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Cells from rows, a cell click opens its page, a drag after a long press posts 拖拽 and the server's order follows. */
    @Test
    public void grid() throws Exception {
        final MainActivity main = openPage("TuLu.Index&fn=" + TOP);
        final MyGridView g = byTag(main, "ThePhotos");
        waitUntil(() -> g.ServerData.size() == 4);
        // Laying out makes the grid create one child view per cell.
        layout(main);
        assertEquals(4, g.getChildCount());
        List<String> ids = cellIds(g.ServerData);
        g.performItemClick(g.getChildAt(1), 1, 1);
        // Clicking cell 1 starts a page whose pagename ends with that cell's ID.
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("pagename").endsWith(ids.get(1)));
        drag(main, g, 0, 2);
        // Expected order after dragging from 0 to 2: for a, b, c, d, removing a gives b, c, d and
        // inserting it at 2 gives b, c, a, d.
        ids.add(2, ids.remove(0));
        // The grid's own data is reordered at once, before the server is asked.
        assertEquals(ids, cellIds(g.ServerData));
        final List<String> want = ids;
        // The server's listing catches up later, after the 拖拽 post completes.
        waitUntil(() -> cellIds(serverCells()).equals(want));
    }

    static List<String> cellIds(List<JSONObject> cells) throws Exception {
        List<String> l = new ArrayList<String>();
        // getJSONObject and getString throw if a cell lacks 属性● or ID▲.
        for (JSONObject c : cells) l.add(c.getJSONObject("属性●").getString("ID▲"));
        return l;
    }

    /** The top folder's cells as the server now lists them. */
    static List<JSONObject> serverCells() throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        // Posts TuLu.LoadAllPic for the folder's photos.json with no fields and keeps the data
        // array of the reply.
        org.json.JSONArray a = MyJsonJob.getDataArrayFromJSON(MyJsonJob.postToUrl(
                MyApplication.SiteUrl + "/common/call?cm=TuLu.LoadAllPic&fn=" + TOP + "/photos.json", null));
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    /** Holds a cell for 1.1 s, moves to another and lets go. */
    static void drag(Activity a, MyGridView g, int from, int to) {
        View f = g.getChildAt(from), t = g.getChildAt(to);
        touch(g, MotionEvent.ACTION_DOWN, f);
        // Moving the paused clock 1.1 s on while the finger is down turns the touch into a long
        // press before the move.
        idleFor(1100);
        touch(g, MotionEvent.ACTION_MOVE, t);
        touch(g, MotionEvent.ACTION_UP, t);
        idle();
    }

    private static void touch(View g, int action, View at) {
        long now = SystemClock.uptimeMillis();
        // Child edges are relative to the grid, so the center of a cell is already in the
        // coordinates the grid's dispatch expects.
        MotionEvent e = MotionEvent.obtain(now, now, action, (at.getLeft() + at.getRight()) / 2f, (at.getTop() + at.getBottom()) / 2f, 0);
        g.dispatchTouchEvent(e);
        // Recycling after dispatch returns the event to the MotionEvent pool.
        e.recycle();
    }

    /** The picture pager gets its pages from List and starts at No, or at the first without one. */
    @Test
    public void picturePager() throws Exception {
        final MainActivity main = openPage("TuLuAudio.PicShow&fn=" + TOP + "/BigPic/p2.jpg");
        final MyPicShowView s = byTag(main, "Shower");
        waitUntil(() -> s.mViewpager.getAdapter() != null);
        assertEquals(3, s.mViewpager.getAdapter().getCount());
        // p2.jpg is the second of the three pictures, so the pager starts at index 1.
        assertEquals(1, s.mViewpager.getCurrentItem());
        // getCurrImgSrc joins the current index and the picture path with a colon.
        assertEquals("1:" + TOP + "/BigPic/p2.jpg", s.getCurrImgSrc());
        final MyPicShowView slides = byTag(openPage("Demo.Controls"), "SLIDES");
        waitUntil(() -> slides.mViewpager.getAdapter() != null);
        // The slide show's data gives no start, so it opens at the first picture.
        assertEquals(0, slides.mViewpager.getCurrentItem());
    }

    /** A menu pick switches the values; a value pick assigns the label, closes the menu and reloads the list with the param added to the search's; a menu without hidden values works on the shown ones. */
    @Test
    public void twoLevelMenu() throws Exception {
        final MainActivity main = openPage("Demo.List");
        final MyListView l = byTag(main, "DemoList");
        waitUntil(() -> l.params.data.length() == 20);
        ((MyInput) byTag(main, "kw")).setText("瓜");
        idleFor(1001);
        // The search alone narrows the list to 14 rows.
        waitUntil(() -> l.params.data.length() == 14);
        assertFalse(pick(main, 1, 2).isShowing());
        assertEquals("绿", ((TextView) byTag(main, "kind")).getText().toString());
        waitUntil(() -> l.params.data.length() == 7);
        // The value's param is added to the search's, so the list keeps only rows matching both.
        assertFalse(l.params.data.toString().contains("南瓜"));
        // A menu built straight from JSON, with only shown values, checks that a value pick still
        // assigns the label.
        View bare = MyJsonJob.RendJsonPgeWith(new JSONObject("{\"c.二级菜单\":{\"菜单\":{\"k\":\"种类\"},"
                + "\"菜单值\":{\"k\":\"瓜,果\"},\"点击\":{\"a.ID赋值\":\"kind\"}}}"), main.layout, null);
        ListView values = bare.findViewById(R.id.listView1);
        values.performItemClick(values.getAdapter().getView(1, null, values), 1, 1);
        assertEquals("果", ((TextView) byTag(main, "kind")).getText().toString());
    }

    /** Opens the filter menu, picks menu entry m and then value v. */
    private static PopupWindow pick(MainActivity main, int m, int v) {
        byTag(main, "FILTER").performClick();
        // The framework keeps the open popup on the page layout's tag RUBISB_CURRPOPWIN.
        PopupWindow win = (PopupWindow) main.layout.getTag(R.string.RUBISB_CURRPOPWIN);
        View ext = find(win.getContentView(), MyListViewExt.class);
        // Inside the two-level control, listView holds the menu entries and listView1 holds the
        // values of the chosen entry.
        ListView menu = ext.findViewById(R.id.listView), values = ext.findViewById(R.id.listView1);
        menu.performItemClick(menu.getAdapter().getView(m, null, menu), m, m);
        // Every call checks the value count: 3 for menu entry 0 and 4 for any other entry.
        assertEquals(m == 0 ? 3 : 4, values.getAdapter().getCount());
        values.performItemClick(values.getAdapter().getView(v, null, values), v, v);
        return win;
    }

    /**
     * Depth-first search that returns the first view of the type, checking the view itself before
     * its children, or null when none is found.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }
}
