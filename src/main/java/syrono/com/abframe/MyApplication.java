/*
 * Application-wide state held in static fields: page definition cache, storage root, server
 * address, density factor, sounds, font and the map from page object type names to type codes.
 * onCreate runs appInit, which reads device metrics, starts the shake listener, loads the key
 * sound and the optional font, and then abframeInit, which makes the storage folders, rotates the
 * image cache, works out the server URL and fills PageObjTypes. MainActivity reads and resets the
 * cache and currAct; updateAppFace drops the cache and re-renders whichever MainActivity is
 * current.
 */
package syrono.com.abframe;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import syrono.com.abframe.util.HisHttpJob;
import syrono.com.abframe.util.ShakeListenerUtils;
import syrono.com.abframe.util.println;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;

import org.json.JSONObject;

public class MyApplication extends Application {
    /**
     * Maps page name to its JSON definition; null means nothing is cached and the next REFRESH
     * fetches from the server.
     */
    public static JSONObject SettingsOfPages;

    public static File AppRootPath;//应用根目录
    public static String SiteUrl = "";

    public static double MultToPx;//分辨缩放倍数,px:dp
    public static String List_ID_Name = "id";//统一页面主键唯一名称

    public static MyTextView assignment;
    public static MyListView operator;

    /**
     * FIFO queue that MainActivity.onDestroy drains before ending the process.
     */
    public static Queue<String> httpLogStack = new ArrayDeque<>();

    public static HisHttpJob hisHttpJob;

    public static boolean DebugMode = false;
    public static String PackageName;//app包名称
    public static Point ScreenXYA, ScreenXYB;
    static private MyApplication singleton;//获取App自身

    public static MyApplication getInstance() {
        return singleton;
    }

    public static int sound01;

    public String getIMEI() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Up to 5 streams at once on the music stream.
     */
    public static SoundPool sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    public static int statusHeight = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        starting=true;

        appInit();
        abframeInit();
    }

    private void appInit() {

        Resources = getResources();
        PackageName = getPackageName();
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(outMetrics);
        // Pixels per dp: a densityDpi of 480 gives 480 / 160 = 3.0, so 10 dp becomes 30 px.
        MultToPx = (double) outMetrics.densityDpi / 160;//px,dp的比值,分辨率换算.

        shakeUtils = new ShakeListenerUtils(getApplicationContext());
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // The shake listener receives accelerometer events for as long as the app process lives;
        // no unregister is made here.
        mSensorManager.registerListener(shakeUtils,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);


        sound01 = sounds.load(this, R.raw.keypress_standard, 1);


        try {
            // The font is loaded only when the "fonts" asset folder is non-empty, and then always
            // from fonts/best.ttf; otherwise MyFont stays null and widgets keep the system font.
            if (getAssets().list("fonts").length > 0) {
                MyFont = Typeface.createFromAsset(getAssets(), "fonts/best.ttf");
            }
        } catch (IOException e) {
            println.i("没有 font 目录,或目录下没有文件.将使用手机自带字体...");
        }

    }

    private void abframeInit() {
        // The folder is named after the third dot-separated part of the package name, so a name
        // like a.b.c gives <external storage>/c; a name with fewer than three parts throws here.
        AppRootPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getApplicationContext().getPackageName().split("\\.")[2]);
        if (AppRootPath.mkdirs()) {
            println.i("creating dir DONE :" + AppRootPath);
        }
        if (new File(AppRootPath + "/ImgCache").mkdirs()) {
            println.i("creating dir DONE:" + AppRootPath + "/ImgCache");
        }
        if (new File(AppRootPath + "/ImgCache_e").mkdirs()) {
            println.i("creating dir DONE:" + AppRootPath + "/ImgCache_e");
        }

        File file = new File(AppRootPath + "/ImgCache/");
        String[] list = file.list();
        if (list != null) {
            // Once ImgCache holds more than 200 entries, ImgCache_e is emptied and every entry is
            // moved into it, leaving ImgCache empty; 200 or fewer entries are left alone.
            if (list.length > 200) {
                //把已经存在的档案移动
                File[] files = new File(AppRootPath + "/ImgCache_e/").listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
                for (int i = 0; i < list.length; i++) {
                    new File(file + "/" + list[i]).renameTo(new File(AppRootPath + "/ImgCache_e/" + list[i]));
                }

            }
        }

        // The built-in address comes from the string resource server_siteurl; a siteurl.txt in the
        // storage root overrides it with its first line, trimmed.
        int serverUrl = getResources().getIdentifier("server_siteurl", "string", getPackageName());
        SiteUrl = getResources().getString(serverUrl);

        File siteUrlFile = new File(AppRootPath + "/siteurl.txt");
        if (siteUrlFile.exists()) {
            try {
                SiteUrl = MyJsonJob.ReadFile(siteUrlFile);
                SiteUrl = SiteUrl.split("\n")[0].trim();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        println.i("App'S SERVER URL(BUILD IN):" + SiteUrl);


        // Maps the type names used in page JSON to the numeric codes the renderer switches on.
        PageObjTypes.put("表单", 1);
        PageObjTypes.put("表单行", 2);
        PageObjTypes.put("标签", 3);
        PageObjTypes.put("单行输入框", 4);
        PageObjTypes.put("按钮", 5);
        PageObjTypes.put("动态列表", 6);
        PageObjTypes.put("网页", 8);
        PageObjTypes.put("图片", 9);
        PageObjTypes.put("圆形图片", 901);
        PageObjTypes.put("控制点", 11);
        PageObjTypes.put("图片滚动板", 13);
        PageObjTypes.put("PAGERS", 16);
        PageObjTypes.put("九宫格", 17);
        PageObjTypes.put("图片Show", 18);
        PageObjTypes.put("二级菜单", 19);
    }


    public static Resources Resources;

    public static String WX_APP_ID = "";
    public static Typeface MyFont;
    public static HashMap<String, Integer> PageObjTypes = new HashMap<>();

    public static String NetStatus_online = "在线";
    public static String NetStatus_offline = "离线";
    public static String NetStatus = NetStatus_online;

    public static boolean starting = false;

    SensorManager mSensorManager;
    public int ImgThreadsCount = 0;
    public ShakeListenerUtils shakeUtils;
    /**
     * The activity that last called itself current, set by MainActivity on create, resume, refresh
     * and result.
     */
    public static AppCompatActivity currAct;

    /**
     * Drops the cached pages and rebuilds the current page from the server.
     */
    public static void updateAppFace(Context context) {
        SettingsOfPages = null;
        if (currAct instanceof MainActivity) ((MainActivity) currAct).REFRESH();
    }


}
