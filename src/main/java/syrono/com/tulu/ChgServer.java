package syrono.com.tulu;

import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import syrono.com.abframe.MyJsonJob;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;

/**
 * Scans a server code "address\nname", writes it to siteurl.txt and ends the process, so the app
 * starts again on that server. A cancelled scan, or a code without a name line, just closes.
 */
public class ChgServer extends AppCompatActivity {

    /**
     * registerForActivityResult must be called before the activity starts; a field initializer
     * ensures that.
     */
    private final ActivityResultLauncher<ScanOptions> scan = registerForActivityResult(new ScanContract(), new ActivityResultCallback<ScanIntentResult>() {
        @Override
        public void onActivityResult(ScanIntentResult result) {
            String text = result.getContents();
            // getContents is null when the scan is cancelled.
            if (text != null && text.contains("\n")) {
                try {
                    String[] lines = text.split("\n");
                    // The second line is passed first, then the first line, both trimmed.
                    MyJsonJob.WriteServerFile(lines[1].trim(), lines[0].trim());
                    MyJsonJob.exit0();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Also reached on cancel or a failed write, so the screen never stays open empty.
            finish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated activity does not start a second scan; the
        // launcher still gets the result.
        if (savedInstanceState == null) scan.launch(new ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE));
    }
}
