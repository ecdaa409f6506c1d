/*
 * Runs a QR-only scan and turns its outcome into this activity's result. The launcher is
 * registered as a field initializer, before onCreate, as the result API requires. onCreate
 * launches it only on a fresh start, so a recreated activity opens no second scanner.
 */
package syrono.com.tulu;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Scans a team code (an action JSON) and returns it as CMD4Parent, which the calling page runs;
 * a cancelled scan returns RESULT_CANCELED.
 */
public class QRTeam extends AppCompatActivity {

    private final ActivityResultLauncher<ScanOptions> scan = registerForActivityResult(new ScanContract(), new ActivityResultCallback<ScanIntentResult>() {
        @Override
        public void onActivityResult(ScanIntentResult result) {
            // getContents is null for a cancelled scan, so only a real code reaches the parent.
            if (result.getContents() == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra("CMD4Parent", result.getContents()));
            }
            finish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) scan.launch(new ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE));
    }
}
