/*
 * A centred square dialog whose text shows a cycling run of dots while it is open. show starts a
 * background thread that posts the next dot string every 500 ms through a Handler, and
 * handleMessage appends that string to the progress_text resource. dismiss sets isStop so the
 * thread leaves its loop. worker records the newest thread, so showing the dialog again retires
 * the older thread.
 */
package syrono.com.abframe;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import syrono.com.abframe.util.ScreenTools;

public class MyProgressDialog extends Dialog implements Handler.Callback {
Context mContext;
    /**
     * new Handler(this) binds to the looper of the thread running the constructor, so
     * handleMessage updates textView on that thread and not on the worker.
     */
    Handler handler = new Handler(this);
    TextView textView;
    public MyProgressDialog(Context context) {
        super(context, R.style.Dialog);
        mContext = context;
        View v = LayoutInflater.from(context).inflate(R.layout.proress_dialog_layout, null);
        textView = (TextView)v.findViewById(R.id.proress);
        setContentView(v);
        setProperty();
    }

    private void setProperty(){
        int width = ScreenTools.GetIntScreenWidth(mContext);
        int height = ScreenTools.GetIntScreenHeight(mContext);
        // The side is three fifths of the shorter screen edge; for example, a 1080x1920 screen
        // gives 1080*3/5 = 648 px for both width and height.
        int px = height < width ? height : width;
        Window window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.width = px * 3 / 5;
        wl.height = wl.width;
        wl.alpha = 1.0f;
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);
    }
    /**
     * Written by show and dismiss and read in the worker loop on another thread, so it is
     * volatile.
     */
    volatile boolean isStop;
    /**
     * The thread of the latest show; an older one ends when it sees it is no longer this.
     */
    volatile Thread worker;
    private void progress(){
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String content = "";
                while(!isStop && worker == Thread.currentThread()){
                    try {
                        Thread.sleep(500);
                        // The text cycles ".", "..", then "", because "..." is reset to empty
                        // before it is posted.
                        content += ".";
                        if (content.equals("...")){
                            content = "";
                        }
                        Message message = handler.obtainMessage();
                        message.obj = content;
                        handler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        worker.start();
    }

    @Override
    public void show() {
        // Each show starts a new thread, which takes over from any earlier one.
        isStop = false;
        progress();
        super.show();
    }

    @Override
    public void dismiss() {
        isStop = true;
        super.dismiss();
    }

    @Override
    public boolean handleMessage(Message msg) {
        String target = mContext.getString(R.string.progress_text);
        textView.setText(target + msg.obj);
        // Returning false passes the message on to the Handler's own handleMessage, which is not
        // overridden here and does nothing.
        return false;
    }
}
