/*
 * Lets JSON-built widgets expose their data, settings, extra object and backing View, and
 * re-render from a rule.
 */
package syrono.com.abframe;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public interface MyViewInterface {
    void RendBy(JSONObject data_Or_Rule) throws JSONException;

    JSONObject getData();

    JSONObject getSettings();

    Object getExtraData();

    void setExtraData(Object data);

    View getView();
}
