/*
 * Robolectric tests of the album pages: grid selection commands, titles, the add menu and GPS tag,
 * the big-picture pager's menu, and navigation commands across parent and child pages. Checks read
 * server state back with ask and wait until the grid's ServerData reaches a count. Child pages are
 * opened from the parent's started intents, and back hands a finished child's result to its parent
 * as the system would.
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
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyCropImage;
import syrono.com.abframe.MyGridView;
import syrono.com.abframe.MyImageView;
import syrono.com.abframe.MyJsonJob;
import syrono.com.abframe.MyPicShowView;
import syrono.com.abframe.MyTextView;

public class AlbumJobsTest extends AppTestBase {

    /** The server's answer to a GET of cm (with its args). */
    static String ask(String cm) throws Exception {
        // The whole reply is read as one token and printed again from JSONObject, which turns
        // escapes back into characters before contains and matches look at it.
        Scanner s = new Scanner(new URL(MyApplication.SiteUrl + "/common/call?cm=" + cm).openStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(s.next()).toString();
    }

    static void tap(Activity a, String tag) {
        View v = byTag(a, tag);
        // The tag is the failure message, so a failed check names the missing view.
        assertNotNull(tag, v);
        v.performClick();
        idle();
    }

    /** The content of the page's current popup menu. */
    static View popup(MainActivity a) {
        // Throws NullPointerException when no popup is open, since the tag is then unset.
        return ((PopupWindow) a.layout.getTag(R.string.RUBISB_CURRPOPWIN)).getContentView();
    }

    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static MyGridView grid(final MainActivity a, final int n) throws Exception {
        // ServerData holds the cells the server sent. layout then places the children, so
        // getChildAt can reach them.
        waitUntil(() -> ((MyGridView) byTag(a, "ThePhotos")).ServerData.size() == n);
        layout(a);
        return byTag(a, "ThePhotos");
    }

    /** Selection mode on, then the given cells ticked. */
    static void select(MainActivity a, MyGridView g, int... cells) {
        tap(a, "OPRIMG");
        // With no cells given it only switches selection mode on, as the paste and title steps
        // need.
        for (int i : cells) g.getChildAt(i).findViewWithTag("chooseMask").performClick();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, and meta state is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Selection mode with copy, paste (grid reload and scroll), delete, merge, cut into a folder opened from its cell, drag. */
    @Test
    public void albumBulkCommandsChangeServerAndGrid() throws Exception {
        final MainActivity main = startApp();
        final MyGridView g = grid(main, 4);
        // All four cells are ticked; select_yes is the tick mark.
        select(main, g, 0, 1, 2, 3);
        assertEquals(View.VISIBLE, g.getChildAt(0).findViewWithTag("select_yes").getVisibility());
        tap(main, "DUPPHOTOS");
        assertNull(byTag(main, "OPRIMG_MENU"));
        // canPaste True in the grid's last server reply shows that the copy reached the server.
        waitUntil(() -> "True".equals(g.lastOrgData.optString("canPaste")));
        // Two pastes of the four copied pictures: 4 to 8, then 8 to 12.
        for (int k = 8; k <= 12; k += 4) {
            select(main, g);
            tap(main, "PASTEPHOTOS");
            grid(main, k);
        }
        // After a paste the grid scrolls, so the first cell sits above the top.
        waitUntil(() -> g.getChildAt(0).getTop() < 0);
        for (int k = 8; k >= 4; k -= 4) {
            int n = g.getChildCount();
            // Each pass deletes the last four shown cells after confirming: 12 to 8, then 8 to 4.
            select(main, g, n - 1, n - 2, n - 3, n - 4);
            tap(main, "DELPHOTOS");
            positive();
            grid(main, k);
        }
        select(main, g, 1, 2);
        tap(main, "MERGEPHOTOS");
        // Merging two pictures makes one new album, so 4 cells become 3 and cell 1 holds 新相册.
        waitUntil(() -> g.ServerData.size() == 3 && byTag(main, "OPRIMG_MENU") == null);
        assertTrue(g.ServerData.get(1).toString().contains("新相册"));
        select(main, g, 0);
        tap(main, "CUTPHOTOS");
        // Tapping cell 2 opens folder f4 for a result.
        g.performItemClick(g.getChildAt(2), 2, 2);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(open.getStringExtra("pagename").endsWith("TuLu.Index&fn=/UploadFiles/demo/BigPic/f4"));
        final MainActivity f4 = openFrom(open);
        final MyGridView g4 = grid(f4, 1);
        select(f4, g4);
        tap(f4, "PASTEPHOTOS");
        grid(f4, 2);
        // The cut picture p5.jpg lands before p1.jpg in f4's order.
        assertTrue(ask("TuLu.LoadAllPic&fn=/UploadFiles/demo/BigPic/f4/photos.json").matches("(?s).*p5\\.jpg.*p1\\.jpg.*"));
        final File cache = new File(MyApplication.AppRootPath + "/ImgCache/" + MyJsonJob.stdUrl(MyApplication.SiteUrl + "/UploadFiles/demo/BigPic/f4"));
        // A stale cache for f4 is written, so its removal shows that the drag reordered.
        MyJsonJob.WriteFile(cache.getPath(), "old order");
        View c0 = g4.getChildAt(0), c1 = g4.getChildAt(1);
        touch(g4, MotionEvent.ACTION_DOWN, c0.getLeft() + 5, c0.getTop() + 5);
        // The finger is held over 1000 ms before it moves, to start a drag.
        idleFor(1100);
        touch(g4, MotionEvent.ACTION_MOVE, c1.getLeft() + 5, c1.getTop() + 5);
        touch(g4, MotionEvent.ACTION_UP, c1.getLeft() + 5, c1.getTop() + 5);
        // The drop deletes f4's cache file and swaps the order to p1 before p5.
        waitUntil(() -> !cache.exists());
        assertTrue(ask("TuLu.LoadAllPic&fn=/UploadFiles/demo/BigPic/f4/photos.json").matches("(?s).*p1\\.jpg.*p5\\.jpg.*"));
    }

    /** Set title by prompt (SSetTitlee) and by the title field (SetTitle), the add menu closed by RotateMidAdd, the GPS tag. */
    @Test
    public void albumTitlesAddMenuAndGpsTag() throws Exception {
        final MainActivity main = startApp();
        final MyGridView g = grid(main, 4);
        select(main, g);
        // SETTITLE closes the selection menu and prompts for a title.
        tap(main, "SETTITLE");
        assertNull(byTag(main, "OPRIMG_MENU"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.etname)).setText("春天");
        positive();
        waitUntil(() -> ask("TuLu.Index").contains("春天"));
        ((EditText) byTag(main, "NEWTITLE")).setText("夏天");
        // Typing into NEWTITLE saves after a pause, so 1100 ms pass before the wait.
        idleFor(1100);
        final TextView title = byTag(main, "TheTitle");
        waitUntil(() -> title.getText().toString().equals("夏天"));
        assertTrue(ask("TuLu.Index").contains("夏天"));

        MyImageView add = byTag(main, "ADDIMG");
        View toolbar = byTag(main, "TOOLBAR");
        int[] at = new int[2];
        toolbar.getLocationInWindow(at);
        // TOOLBAR's bottom edge meets the decor view's bottom.
        assertEquals(main.getWindow().getDecorView().getHeight(), at[1] + toolbar.getHeight());
        // The add button opens a view-based menu, not a popup window, and turns by 45 degrees kept
        // in its extra data.
        tapOnScreen(main, add);
        assertNull(main.layout.getTag(R.string.RUBISB_CURRPOPWIN));
        assertNotNull(byTag(main, "ADDIMG_MENU"));
        assertEquals(45f, (Float) add.getExtraData(), 0f);
        tap(main, "CANCELADD");
        assertNull(byTag(main, "ADDIMG_MENU"));
        assertNull(byTag(main, "ADDIMG_FULL_MASK"));
        // CANCELADD removes the menu and its mask and turns the button back to 0.
        assertEquals(0f, (Float) add.getExtraData(), 0f);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.5);
        here.setLatitude(39.5);
        // A GPS location of 116.5, 39.5 is set, which p3.jpg's menu later shows as 116.5,39.5.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        select(main, g);
        tap(main, "GPSPHOTOS");
        waitUntil(() -> ask("TuLuAudio.GetMenu4PicShow_S&fn=/UploadFiles/demo/BigPic/p3.jpg").contains("116.5,39.5"));
        waitUntil(() -> byTag(main, "OPRIMG_MENU") == null);
    }

    static void tapIn(View root, String tag) {
        View v = root.findViewWithTag(tag);
        assertNotNull(tag, v);
        v.performClick();
        idle();
    }

    /** The info labels follow the pager; server menu, zoom, delete, replace, and original then crop of the current picture. */
    @Test
    public void bigPictureActsOnTheShownPicture() throws Exception {
        final MainActivity a = openPage("TuLuAudio.PicShow.True&fn=/UploadFiles/demo/BigPic/p1.jpg");
        final MyPicShowView shower = byTag(a, "Shower");
        // jaList is set once the picture list has loaded.
        waitUntil(() -> shower.jaList != null);
        layout(a);
        final TextView order = byTag(a, "ORDER_A"), bjsj = byTag(a, "BJSJ");
        // ORDER_A counts from 1: item 0 of 3 shows 1/3 and item 1 shows 2/3.
        assertEquals("1/3", order.getText().toString());
        // MKF and its 5秒 label show for the first picture, and MKF is gone for the second.
        assertEquals(View.VISIBLE, byTag(a, "MKF").getVisibility());
        assertEquals(": 5秒", ((TextView) byTag(a, "MKFF")).getText().toString());
        shower.mViewpager.setCurrentItem(1, false);
        layout(a);
        assertEquals("2/3", order.getText().toString());
        assertEquals(View.GONE, byTag(a, "MKF").getVisibility());
        assertTrue(((TextView) byTag(a, "PICSIZE")).getText().toString().contains("480x360"));
        // BJSJ carries the shown picture's server path as extra data.
        assertEquals("/UploadFiles/demo/BigPic/p2.jpg", ((MyTextView) bjsj).getExtraData());

        tap(a, "More");
        // SVRMENU fills the popup from the server, so the test waits for INFOTITLE.
        tapIn(popup(a), "SVRMENU");
        waitUntil(() -> popup(a).findViewWithTag("INFOTITLE") != null);
        assertEquals("标题: 山顶", ((TextView) popup(a).findViewWithTag("INFOTITLE")).getText().toString());
        tapIn(popup(a), "ZOOM");
        // ZOOM on a True PicShow opens the False voice page for the same picture.
        assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("pagename").endsWith("TuLuAudio.Main.False&fn=/UploadFiles/demo/BigPic/p2.jpg"));

        tap(a, "More");
        tapIn(popup(a), "DELCUR");
        waitUntil(a::isFinishing);
        // Deleting the shown picture finishes the page with a GoBackHome for the parent.
        assertTrue(shadowOf(a).getResultIntent().getStringExtra("CMD4Parent").contains("tbp://GoBackHome"));
        assertFalse(ask("TuLuAudio.PicList&fn=/UploadFiles/demo/BigPic/p1.jpg").contains("p2.jpg"));

        shower.mViewpager.setCurrentItem(2, false);
        layout(a);
        tap(a, "More");
        tapIn(popup(a), "REPLCUR");
        File pick = new File(server.root(), "UploadFiles/demo/OrgPic/p3.jpg");
        // REPLCUR asks for a file, and OrgPic/p3.jpg is fed back as the chosen image.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
        // The replaced entry no longer names p3.jpg and takes the new 640x480 size.
        waitUntil(() -> !ask("TuLuAudio.PicList&fn=/UploadFiles/demo/BigPic/p1.jpg").contains("p3.jpg"));
        assertTrue(ask("TuLuAudio.PicList&fn=/UploadFiles/demo/BigPic/p1.jpg").contains("640x480"));

        shower.mViewpager.setCurrentItem(0, false);
        layout(a);
        tap(a, "More");
        tapIn(popup(a), "DOWNORG");
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MyCropImage.class.getName(), crop.intent.getComponent().getClassName());
        // DOWNORG saves the original's exact bytes into ImgCache before it opens MyCropImage.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(server.root(), "UploadFiles/demo/OrgPic/p1.jpg").toPath()),
                Files.readAllBytes(new File(MyApplication.AppRootPath, "ImgCache/nnnnnnnnn.jpg").toPath())));
        // A 900x300 crop replaces p1.jpg with a 300x300 picture.
        crop(a, crop, ActionJobsTest.png("wide", 900, 300));
        waitUntil(() -> !ask("TuLuAudio.PicList&fn=/UploadFiles/demo").contains("p1.jpg"));
        assertTrue(ask("TuLuAudio.PicList&fn=/UploadFiles/demo").contains("300x300"));
    }

    /** Opens the page a parent started and returns it. */
    MainActivity child(MainActivity parent) throws Exception {
        return openFrom(shadowOf(parent).peekNextStartedActivity());
    }

    MainActivity openFrom(Intent i) throws Exception {
        final MainActivity c = startMain(new Intent(i));
        waitUntil(() -> c.layout.getChildCount() > 0);
        return c;
    }

    /** The finished child's result handed to its parent, as the system does. */
    static void back(MainActivity parent, MainActivity child) {
        assertTrue(child.isFinishing());
        // The newest for-result intent the parent started is the one the child answers.
        shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** GoBackHome, GoToTuLu, NEW_BackToSQ and RE_ENTER finish their page with a CMD4Parent the parent runs until the right page. */
    @Test
    public void navigationCommandsReachTheRightPage() throws Exception {
        VoiceJobsTest.playable(60000);
        final MainActivity main = startApp();
        final MyGridView g = grid(main, 4);
        g.performItemClick(g.getChildAt(3), 3, 3);
        final MainActivity f4 = child(main);
        MyGridView g4 = grid(f4, 1);
        g4.performItemClick(g4.getChildAt(0), 0, 0);
        MainActivity pic = child(f4);
        // EXIT on the picture page makes f4 finish too, and the result passes up to main.
        tap(pic, "EXIT");
        back(f4, pic);
        // Cleared, so the wait below sees main reload its grid on return.
        g.ServerData.clear();
        back(main, f4);
        assertFalse(main.isFinishing());
        waitUntil(() -> g.ServerData.size() == 4);

        tap(main, "SETTINGS");
        MainActivity settings = child(main);
        // RE_ENTER is posted while settings is open. On return, main rebuilds its page with a new
        // ThePhotos grid.
        MyApplication.hisHttpJob.tbp_post("tbp://RE_ENTER", null);
        back(main, settings);
        waitUntil(() -> byTag(main, "ThePhotos") != null && byTag(main, "ThePhotos") != g);

        tap(main, "TEAM");
        MainActivity team = child(main);
        tap(team, "HIS_demo");
        MainActivity his = child(team);
        // Opening the HIS_demo page starts playback.
        waitUntil(VoiceJobsTest::playing);
        // BACKSQ returns to team without finishing it.
        tap(his, "BACKSQ");
        back(team, his);
        assertFalse(team.isFinishing());
        tap(team, "ADDIMG");
        // GOTULU from team's add popup finishes team.
        tapIn(popup(team), "GOTULU");
        assertTrue(team.isFinishing());
    }

    /** Album rules: bulk commands want a ticked picture first (a hint, nothing posted); the GPS tag needs the permission and a known fix. */
    @Test
    public void bulkCommandsNeedASelectionAndGpsNeedsAFix() throws Exception {
        final MainActivity main = startApp();
        MyGridView g = grid(main, 4);
        select(main, g);
        for (String t : new String[] {"DELPHOTOS", "MERGEPHOTOS", "DUPPHOTOS", "CUTPHOTOS"}) {
            tap(main, t);
            // With nothing ticked, each bulk command only shows the hint toast.
            assertTrue(t, ShadowToast.getTextOfLatestToast().contains("请先勾选图片"));
        }
        // The selection menu stays open after the hints.
        assertNotNull(byTag(main, "OPRIMG_MENU"));
        ShadowLocationManager lm = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        // A known location without the permission still gives no GPS tag.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
        tap(main, "GPSPHOTOS");
        tap(main, "OPRIMG");
        select(main, g);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission but no known location, no dialog shows.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        tap(main, "GPSPHOTOS");
        assertNull(ShadowDialog.getLatestDialog());
        // httpLogStack records the requested URLs, and none of the bulk or GPS calls is among
        // them.
        for (String u : MyApplication.httpLogStack) assertFalse(u, u.matches(".*(TuLu.DelPhotos|TuLu.Merge|TuLu.DupPhotos|TuLu.CutPhotos|AddGPS2Photo).*"));
    }

    /** Zoom rules: a visitor's PicShow page (no menu on its 0-wide More) zooms by 录音 to the True voice page, which hides More; Zoom2PicShow off a PicShow page goes back. */
    @Test
    public void zoomPicksTheVoicePageByModeAndZoomsBack() throws Exception {
        final MainActivity a = openPage("TuLuAudio.PicShow&fn=/UploadFiles/demo/BigPic/p1.jpg");
        final MyPicShowView shower = byTag(a, "Shower");
        waitUntil(() -> shower.jaList != null);
        layout(a);
        // A visitor's More has no 点击 action, so it opens no menu.
        assertNull(((MyImageView) byTag(a, "More")).getSettings().optJSONObject("点击"));
        tap(a, "ZOOM");
        MainActivity v = openFrom(shadowOf(a).getNextStartedActivity());
        // ZOOM on a plain PicShow goes to the True voice page for the same picture.
        assertTrue(v.getPageName().endsWith("TuLuAudio.Main.True&fn=/UploadFiles/demo/BigPic/p1.jpg"));
        assertEquals(View.GONE, byTag(v, "More").getVisibility());
        tap(v, "More");
        // BACKPIC finishes the voice page to go back to the pictures.
        tapIn(popup(v), "BACKPIC");
        assertTrue(v.isFinishing());
    }
}
