/*
 * Sends an HTTP POST in the background and hands the reply to a subclass callback. The constructor
 * starts an AsyncTask at once, which runs postnow off the main thread and passes its result to
 * postorOnDone.
 */
package syrono.com.tulu;

import android.os.AsyncTask;
import android.util.Log;

import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyJsonJob;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public abstract class postor {

    public postor(final String url, final LinkedList<BasicNameValuePair> params) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // onPostExecute runs on the main thread, so postorOnDone may touch the UI.
                postorOnDone(s);
            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return postnow(url, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure yields an empty string, so the callback cannot tell an error
                    // from an empty reply.
                    return "";
                }
            }
        }.execute();
    }

    private String postnow(String urlprefix, LinkedList<BasicNameValuePair> param) throws IOException {
        // With null params the body is an empty form, and only the URL's query string carries
        // data.
        if (param == null) param = new LinkedList<BasicNameValuePair>();
        String url = urlprefix;
        HttpPost hp = new HttpPost(url);
        hp.setEntity(new UrlEncodedFormEntity(param, "utf-8"));
        Log.i("HTTP_POST NOW:", "URL = " + url + " params:" + param);
        // Timeouts are set on the shared client, so they apply to every later request made through
        // it.
        MyJsonJob.client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000); //联接10秒超时
        MyJsonJob.client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 10000); //读取10秒超时
        HttpResponse response = MyJsonJob.client.execute(hp);
        HttpEntity entity = response.getEntity();
        String data = EntityUtils.toString(entity, "utf-8");
        Log.i("DATA OF H_P NOW:", "内容= " + data.substring(0, Math.min(data.length(), 123)));

        MyApplication.httpLogStack.add(data);
        // Trims back to ten by polling one entry whenever an add pushes the size to 11.
        if (MyApplication.httpLogStack.size() > 10) MyApplication.httpLogStack.poll();

        return data;
    }

    public abstract void postorOnDone(String s);
}
