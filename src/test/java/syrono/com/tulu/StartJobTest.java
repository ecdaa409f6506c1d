/*
 * Starts the app from its launcher and checks that the first page is the TuLu.Index call. It also
 * checks that the ThePhotos grid shows cells once server data arrives, and that the ADDIMG image
 * got its start state.
 */
package syrono.com.tulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyGridView;

public class StartJobTest extends AppTestBase {
    @Test
    public void launcherOpensIndexWhoseGridShowsTheServersPhotos() throws Exception {
        MainActivity main = startApp();
        assertTrue(main.getPageName().endsWith("/common/call?cm=TuLu.Index"));
        final MyGridView grid = byTag(main, "ThePhotos");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.ServerData.size() > 0;
            }
        });
        // Children exist only after measuring and layout, so the child count is checked after
        // layout.
        layout(main);
        assertTrue(grid.getChildCount() > 0);
        // VC_Start ran for the index: the add button got its rotation state
        assertEquals(0f, (Float) ((syrono.com.abframe.MyImageView) byTag(main, "ADDIMG")).getExtraData(), 0f);
    }
}
