package syrono.com.abframe;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The small count bubble a MyTextView may carry (MyTextView.badgeView).
 */
public class MyBadge extends AppCompatTextView {
    /**
     * Only the Context constructor exists, so this view is built in code and cannot be inflated
     * from layout XML.
     */
    public MyBadge(Context context) {
        super(context);
    }
}
