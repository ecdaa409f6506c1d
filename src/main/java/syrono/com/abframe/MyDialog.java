/*
 * Wraps a caller-built view in a cancelable dialog centred on screen at its content size. The view
 * stays reachable through rootView, and extraData is a free slot for whatever the caller wants to
 * attach.
 */
package syrono.com.abframe;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MyDialog extends Dialog {

    public View rootView;
    Context mContext;

    public MyDialog(Context mContext,View v) {
        super(mContext, R.style.Dialog);
        this.rootView=v;
        this.mContext=mContext;

        this.setCancelable(true);
        setProperty();
        setContentView(this.rootView);

    }

    /**
     * Not read anywhere in this class; it only carries data for code that holds the dialog.
     */
    public Object extraData;

    private void setProperty() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0; // 新位置X坐标
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        lp.alpha = 1.0f; // 透明度
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        dialogWindow.setAttributes(lp);
    }
}
