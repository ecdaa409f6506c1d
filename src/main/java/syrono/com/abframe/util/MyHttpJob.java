package syrono.com.abframe.util;

import android.os.AsyncTask;

import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyJsonJob;

import java.io.File;
import java.util.LinkedList;

import org.apache.http.message.BasicNameValuePair;

abstract public class MyHttpJob {


    public MyHttpJob(final String url, final LinkedList<BasicNameValuePair> itemListMap) {
        MyApplication.httpLogStack.add(url);
        //-------------------------------------
        if (url.startsWith("tbp://")) {
            // OnDone runs here, inside the constructor, so an anonymous subclass's own field
            // initializers have not yet run when it is called.
            String result = MyApplication.hisHttpJob.tbp_post(url, itemListMap);
            OnDone(result);
            return;
        }
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                OnDone(s);
            }//onPostExecute

            @Override
            protected String doInBackground(Void... params) {
                String reString = "";
                // An empty URL skips the network and delivers "" to OnDone.
                if (url.equals("")) return "";
                try {
                    reString = MyJsonJob.postToUrl(url, itemListMap);//表单提交模式
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return reString;
            }//doInBackground
        };//task-AsyncTask
        task.execute();
    }




    public MyHttpJob(final String url, final String targetFileName, int mode){
        // mode takes no part in the work; it is only logged.
        println.i(""+mode+" is dummy");
        //-------------------------------------
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                OnDone(s);
            }//onPostExecute

            @Override
            protected String doInBackground(Void... params) {
                try {
                    String stdUrl = MyJsonJob.stdUrl(url);
                    File theCacheFile = new File(MyApplication.AppRootPath + "/ImgCache/" + stdUrl);//normal cache
                    // A file missing from ImgCache is moved in from ImgCache_e if one exists
                    // there, so the exists check below sees the moved file through the same path.
                    if (!theCacheFile.exists()) {
                        //try load from exp cache
                        new File(MyApplication.AppRootPath + "/ImgCache_e/" + stdUrl)
                                .renameTo(new File(MyApplication.AppRootPath + "/ImgCache/" + stdUrl));
                    }
                    if (theCacheFile.exists()) {
                        // The old target is removed before the cached copy is written over it.
                        new File(targetFileName).delete();
                        MyJsonJob.copyFile(theCacheFile.toString(), targetFileName);
                    }//if(theCacheFile.exists())
                    else {
                        NetHelper.loadAnyFile(url, targetFileName);
                        // The download is copied into ImgCache, so the next request for the same
                        // URL is served from the cache.
                        MyJsonJob.copyFile(targetFileName, theCacheFile.toString());
                    }
                }catch (Exception e){e.printStackTrace();}
                return "";
            }//doInBackground
        };//task-AsyncTask
        task.execute();
    }//MyHttpJob



    abstract public void OnDone(String result);

}
