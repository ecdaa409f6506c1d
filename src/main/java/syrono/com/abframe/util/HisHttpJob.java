package syrono.com.abframe.util;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import java.util.LinkedList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The app's side of the framework (MyApplication.hisHttpJob): runs the "tbp://" commands and
 * dresses every list and grid cell after it is drawn.
 */
public abstract class HisHttpJob {

    public abstract String tbp_post(String u, LinkedList<BasicNameValuePair> params);

    public abstract void onCreateEveryAbsListViewCell(ViewGroup curr_layout, JSONObject data, JSONObject settings, int item_i);

    public abstract Bitmap getBitMap(String theUrl);
}
