package syrono.com.tulu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;

/**
 * Launcher: opens the index page in MainActivity, which needs its "pagename" extra, and finishes.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // Built from SiteUrl each time the launcher runs.
        intent.putExtra("pagename", MyApplication.SiteUrl + "/common/call?cm=TuLu.Index");
        startActivity(intent);
        // Finished so Back from the index page does not return to this screen.
        finish();
    }
}
