/*
 * Drives the voice pages through the base class helpers. It holds and releases the record button,
 * taps list rows, scrolls a show page and moves activities through their lifecycle. It checks the
 * shared player in TheApplication.mMP: its player, its row index and its file name. The server
 * replacement receives the uploads and is asked directly about list totals.
 */
package syrono.com.tulu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyJsonJob;
import syrono.com.abframe.MyListView;

public class VoiceJobsTest extends AppTestBase {
    /**
     * Picture path whose voice page starts with one recording in these tests.
     */
    static final String P1 = "/UploadFiles/demo/BigPic/p1.jpg";

    /** The voice page of a picture, once its backdrop and list are in. */
    MainActivity voicePage(String fn, final int rows) throws Exception {
        // Waits for both the BOX background and the expected row count, because the two arrive
        // separately.
        final MainActivity a = openPage("TuLuAudio.Main.False&fn=" + fn);
        final MyListView list = byTag(a, "RecordList");
        final View box = byTag(a, "BOX");
        waitUntil(() -> box.getBackground() != null && list.params.data.length() == rows);
        layout(a);
        return a;
    }

    static String id(MyListView l, int row) throws Exception {
        // Each row's ID is the path that the upload test later appends to SiteUrl to fetch the
        // stored zip.
        return l.params.data.getJSONObject(row).getJSONObject("属性●").getString("ID▲");
    }

    /** Holding BigBtn records; the release uploads the voice and the list shows it. */
    @Test
    public void heldRecordingIsUploadedAndListed() throws Exception {
        MainActivity a = voicePage(P1, 1);
        final MyListView list = byTag(a, "RecordList");
        View btn = byTag(a, "BigBtn");
        AlbumJobsTest.touch(btn, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.INVISIBLE, list.getVisibility());
        byte[] voice = "held voice".getBytes("UTF-8");
        // Puts known bytes where the recording is expected before the release, so the uploaded zip
        // can be compared byte for byte.
        Files.write(new File(MyApplication.AppRootPath, "r_records/onlyYou_u.m4a").toPath(), voice);
        idleFor(2500);
        AlbumJobsTest.touch(btn, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, list.getVisibility());
        waitUntil(() -> list.params.data.length() == 2);
        // Matches a JSON string whose value is 2 followed by a double quote, after the hold above
        // lasted 2500 ms of clock time.
        assertTrue(list.params.data.getJSONObject(1).toString().contains("\"2\\\"\""));
        // Fetches the new row's file from the server and reads it as a zip. Its first entry must
        // carry exactly the bytes written above.
        ZipInputStream zip = new ZipInputStream(new URL(MyApplication.SiteUrl + id(list, 1)).openStream());
        assertEquals("OnlyYouu2.m4a", zip.getNextEntry().getName());
        assertArrayEquals(voice, read(zip));
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies until read returns -1 at end of stream; the 4096-byte buffer is reused on each
        // pass.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static void playable(long ms) {
        // Gives the shadow media player a duration for the recording's data source. With 60000 ms
        // playback outlasts a test; with 1000 ms a line ends within one idleFor(1000), so the next
        // one starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyApplication.AppRootPath + "/r_records/onlyYou.m4a"), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
    }

    static boolean playing() {
        // A null player counts as not playing, so this also waits until a player has been created.
        return TheApplication.mMP.player != null && TheApplication.mMP.player.isPlaying();
    }

    /** A tap plays a recording and marks it PLAYING, a second tap stops it; deleting it reloads the list (ReloadAudioList). */
    @Test
    public void tapPlaysTapAgainStopsDeleteReloads() throws Exception {
        playable(60000);
        MainActivity a = voicePage(P1, 1);
        final MyListView list = byTag(a, "RecordList");
        // Calls the list's item click handler for row 0 directly, with no touch events.
        list.theList.performItemClick(list.theList.getChildAt(0), 0, 0);
        waitUntil(VoiceJobsTest::playing);
        assertEquals(0, TheApplication.mMP.currindex);
        layout(a);
        assertEquals(View.VISIBLE, list.theList.getChildAt(0).findViewWithTag("PLAYING").getVisibility());
        list.theList.performItemClick(list.theList.getChildAt(0), 0, 0);
        // The stop is checked with no wait, so a second tap on the playing row must clear the
        // player and reset the index to -1 at once.
        assertNull(TheApplication.mMP.player);
        assertEquals(-1, TheApplication.mMP.currindex);

        list.theList.performItemClick(list.theList.getChildAt(0), 0, 0);
        waitUntil(VoiceJobsTest::playing);
        list.theList.getChildAt(0).findViewWithTag("DELREC").performClick();
        // The delete asks for confirmation first; only its positive button leads to the reload
        // checked below.
        AlbumJobsTest.positive();
        waitUntil(() -> list.params.data.length() == 0);
        assertNull(TheApplication.mMP.player);
        // The server is asked directly whether the picture's list total dropped to 0.
        assertTrue(AlbumJobsTest.ask("TuLuAudio.DataList&fn=" + P1).contains("\"total\":\"0\""));
    }

    /** A show page rebuilds its list in picture order and plays it from the first line; a scroll stop plays the first picture in view; the next line follows, unless the page stopped while it was fetched. */
    @Test
    public void showPagePlaysInPictureOrderAndOnScrollStop() throws Exception {
        playable(1000);
        // The controller is kept so the activity can be paused and stopped while a fetch is held.
        ActivityController<MainActivity> c = control(pageIntent("TuLuXiu.MyShow&fn=/UploadFiles/demo"));
        final MainActivity a = c.get();
        final MyListView list = byTag(a, "RecordList");
        waitUntil(() -> list.params.data.length() == 3);
        layout(a);
        waitUntil(() -> playing() && TheApplication.mMP.currindex == 0);
        assertEquals("v1.zip", TheApplication.mMP.currFilename);
        View hi = byTag(a, "HILIST");
        // Goes down five first-child levels inside HILIST to the view that must be hidden on a
        // show page.
        for (int i = 0; i < 5; i++) hi = ((ViewGroup) hi).getChildAt(0);
        assertEquals(View.GONE, hi.getVisibility());
        assertTrue(id(list, 1).endsWith("/Audio/p2.jpg"));
        ScrollView sv = (ScrollView) ((ViewGroup) byTag(a, "BOX")).getChildAt(0);
        // Scroll distances are in design units converted to pixels; the ACTION_UP right after
        // counts as the scroll stop.
        sv.scrollTo(0, MyJsonJob.CaclExp("400"));
        AlbumJobsTest.touch(sv, MotionEvent.ACTION_UP, 5, 5);
        idleFor(50);
        assertEquals(2, TheApplication.mMP.currindex);
        waitUntil(VoiceJobsTest::playing);
        sv.scrollTo(0, 0);
        AlbumJobsTest.touch(sv, MotionEvent.ACTION_UP, 5, 5);
        idleFor(50);
        assertEquals(0, TheApplication.mMP.currindex);
        // After the scroll back, row 0 plays its 1000 ms and then row 1 follows on its own.
        waitUntil(() -> playing() && TheApplication.mMP.currindex == 1);
        // Holds the background thread, so the fetch for the next line stays open while the index
        // already moves on to 2.
        CountDownLatch fetch = holdBackground();
        idleFor(1000);
        assertEquals(2, TheApplication.mMP.currindex);
        // Stopping the page before the held fetch is released must leave no player once that fetch
        // completes.
        c.pause().stop();
        fetch.countDown();
        drainBackground();
        assertNull(TheApplication.mMP.player);
    }

    /** Recording rules: a hold under a second only gives a hint, a release off the button cancels; neither is zipped for upload. */
    @Test
    public void shortOrSlidOffRecordingIsDropped() throws Exception {
        MainActivity a = voicePage(P1, 1);
        MyListView list = byTag(a, "RecordList");
        View btn = byTag(a, "BigBtn"), box = byTag(a, "BOX");
        File zip = new File(MyApplication.AppRootPath, "r_records/onlyYou_u.zip");
        // Removes any zip left from before, so the final check covers only this test's two
        // attempts.
        zip.delete();
        AlbumJobsTest.touch(btn, MotionEvent.ACTION_DOWN, 5, 5);
        idleFor(500);
        AlbumJobsTest.touch(btn, MotionEvent.ACTION_UP, 5, 5);
        // A 500 ms hold is under a second and gives only this hint toast.
        assertEquals("请注意:按下开始录音,抬起结束录音.", ShadowToast.getTextOfLatestToast());
        AlbumJobsTest.touch(btn, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(0xFF, box.getBackground().getAlpha());
        idleFor(2500);
        // Releasing at x = -20 is left of the button's edge, so it counts as a slide-off and
        // cancels the recording; the backdrop goes back to alpha 0x7F.
        AlbumJobsTest.touch(btn, MotionEvent.ACTION_UP, -20, 5);
        assertEquals(0x7F, box.getBackground().getAlpha());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(zip.exists());
    }

    ActivityController<MainActivity> page(String cm) throws Exception {
        final ActivityController<MainActivity> c = control(pageIntent(cm));
        // Waits only for the BOX background, not for rows; the caller waits for the rows itself.
        waitUntil(() -> byTag(c.get(), "BOX").getBackground() != null);
        layout(c.get());
        return c;
    }

    /** Player rules: a play asked while another page is current than the player's owner is ignored; the voice page stopping (VC_Stop) stops its playback. */
    @Test
    public void playsOnlyForItsOwnerAndStopsWithItsPage() throws Exception {
        playable(60000);
        ActivityController<MainActivity> other = page("TuLuAudio.Main.False&fn=/UploadFiles/demo/BigPic/p3.jpg");
        ActivityController<MainActivity> owner = page("TuLuAudio.Main.False&fn=" + P1);
        final MyListView list = byTag(owner.get(), "RecordList");
        waitUntil(() -> list.theList.getChildCount() == 1);
        // Resuming the other page makes it the current one, so the owner's tap that follows must
        // create no player.
        other.pause().resume();
        list.theList.performItemClick(list.theList.getChildAt(0), 0, 0);
        assertNull(TheApplication.mMP.player);
        // Once the owner is current again, the same tap plays.
        owner.pause().resume();
        list.theList.performItemClick(list.theList.getChildAt(0), 0, 0);
        waitUntil(VoiceJobsTest::playing);
        // The check comes right after the stop with no idling, so stopping the owner page must
        // clear the player at once.
        owner.pause().stop();
        assertNull(TheApplication.mMP.player);
    }
}
