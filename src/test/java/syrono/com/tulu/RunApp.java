/*
 * Starts the app from its launcher and waits until the grid tagged ThePhotos holds server data. It
 * then lets the clock run on, lays the window out, prints its view tree and writes the screen to a
 * PNG file.
 */
package syrono.com.tulu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyGridView;

/**
 * Not a test: the README's way to start the app. Starts the server replacement and the app from its
 * launcher under Robolectric, prints the first page's view tree and saves a picture of the screen.
 */
public class RunApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        System.out.println("server replacement at " + server.url());
        final MainActivity main = startApp();
        final MyGridView grid = byTag(main, "ThePhotos");
        // The grid's data comes in asynchronously, so the tree is printed and drawn only after at
        // least one server item is in.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.ServerData.size() > 0;
            }
        });
        // Lets 1000 ms of clock time pass in 20 ms steps, so work posted after the data arrived
        // can run before the screen is measured.
        for (int i = 0; i < 50; i++) idleFor(20);
        layout(main);
        View screen = main.getWindow().getDecorView();
        print(screen, "");
        // The bitmap takes the decor view's size, so layout must come first; a zero width or
        // height would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        File png = new File("target/app-start.png");
        FileOutputStream out = new FileOutputStream(png);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, adding two spaces per level. A tagged TextView prints as, for
     * example, TextView [TAG] "text".
     */
    private static void print(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + (v.getTag() != null ? " [" + v.getTag() + "]" : "") + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
