/*
 * Shows a centred dialog with a date picker and a 24-hour time picker, all set up in the
 * constructor: first the window attributes, then the inflated layout and the listener on its
 * button. Pressing the button writes the chosen date and time as text into the view passed to the
 * constructor when that view is a MyTextView, then closes the dialog.
 */
package syrono.com.abframe;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

public class MyDateTimeDialog extends Dialog {

    TimePicker timePicker;
    DatePicker datePicker;

    Context mContext;


    public MyDateTimeDialog(final Context mContext, final View root) {
        super(mContext, R.style.Dialog);

        this.mContext = mContext;

        setProperty();
        View view = LayoutInflater.from(mContext).inflate(R.layout.date_time_dialog, null);
        setContentView(view);

        //获取日期时间选择器
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        timePicker = (TimePicker) view.findViewById(R.id.time_picker);

        timePicker.setIs24HourView(true);

        Button btn_enter = (Button) view.findViewById(R.id.button);
        btn_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(root!=null)
                {
                    if(root instanceof MyTextView)
                    {
                        // DatePicker months count from zero, hence the +1. Hour and minute are
                        // written as plain integers with no padding, so hour 9 and minute 5 give
                        // 9:5.
                        String date_time = ""+datePicker.getYear()+"/"+(datePicker.getMonth()+1)+"/"+datePicker.getDayOfMonth()+" "+timePicker.getCurrentHour()+":"+timePicker.getCurrentMinute();

                        MyTextView mTV=(MyTextView) root;
                        mTV.setText(date_time);
                    }
                }
                // Dismisses on every press. When root is null or not a MyTextView, nothing is
                // written.
                MyDateTimeDialog.this.dismiss();
            }
        });
    }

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
