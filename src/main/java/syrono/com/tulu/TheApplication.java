/*
 * Sets up the app at launch. It creates the shared media player and the r_records folder, and sets
 * the HTTP job and WeChat app id. It starts a thread that posts a keep-alive with device id and
 * version to the server every 11 minutes, ignoring the reply. It also counts started activities so
 * that a return to the foreground can be logged.
 */
package syrono.com.tulu;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;

import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyJsonJob;
import syrono.com.abframe.util.println;

import java.io.File;

public class TheApplication extends MyApplication {
    /**
     * Static so other components can reach the player created in onCreate.
     */
    public static MyMediaPlayer mMP;
    public static MediaRecorder mMR;

    public void onCreate() {
        super.onCreate();

        mMP = new MyMediaPlayer();
        // mkdir returns false without throwing when the folder already exists or its parent is
        // missing, and the result is not checked.
        new File(AppRootPath + "/r_records" ).mkdir();

        hisHttpJob = new tbpPort();

        WX_APP_ID="YOUR_WX_APP_ID";

        new Thread() {
            @Override
            public void run() {
                while (true) {
                    // 11*6*10*1000 = 660000 ms, i.e. 11 minutes; the sleep comes before the post,
                    // so the first report goes out 11 minutes after launch.
                    SystemClock.sleep(11*6 * 10 * 1000);

                    String deviceid = getIMEI();
                    String ver = null;
                    String vername = "";

                    try {
                        PackageManager pm = TheApplication.this.getPackageManager();
                        PackageInfo packageInfo = pm.getPackageInfo(TheApplication.this.getPackageName(), 0);
                        // If the package lookup throws, ver stays null and the URL carries the
                        // text "null" for it.
                        ver = "" + packageInfo.versionCode;
                        vername = MyJsonJob.escape("" + packageInfo.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String urlprefix = SiteUrl + "/common/call?cm=TuLu.KeepAlive&did=" + deviceid + "&ver=" + ver+"&vername="+vername;
                    new postor(urlprefix, null) {
                        @Override
                        public void postorOnDone(String r) {
                        }
                    };
                    println.i("app thread run per 11min." + SystemClock.uptimeMillis());
                }
            }
        }.start();


        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int activityCount = 0; //Activity启动的Activity数量

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Coming from the background, activity A starts (count 1) and then resumes, so the
                // log fires. When A opens B, B starts (count 2) before A stops, so B's resume is
                // not logged.
                if (activityCount > 1) return;
                //回到了前台
                println.i("app on_acc_resume");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
            }
        });
    }
}
