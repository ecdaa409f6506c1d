package syrono.com.abframe.pic_ext;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * A GridView whose touched item is dragged once it was held for the drag response time (1000 ms
 * unless set). While dragging, passing another cell calls onChange(from, to) and the dragged
 * position becomes to; the release calls onFinish(start, end). A move beyond the touch slop
 * before that time leaves the touch to the grid (scroll, click).
 */
public class DragGridView extends GridView {

    public interface OnChangeListener {
        void onChange(int from, int to);

        void onFinish(int start, int end);
    }

    private OnChangeListener onChangeListener;
    private long dragResponseMS = 1000;
    private boolean isDrag;
    private int startPosition, dragPosition, downX, downY;
    private final int touchSlop;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            isDrag = true;
            // Stops a scrolling parent from taking over the moves of the drag.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // The grid and the touched cell forget this touch, so the release is no click.
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            // Calls super directly, so the cancel bypasses this class's own handling.
            DragGridView.super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
    };

    public DragGridView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragResponseMS(long dragResponseMS) {
        this.dragResponseMS = dragResponseMS;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                startPosition = dragPosition = pointToPosition(x, y);
                // A touch outside every cell never starts a drag.
                if (dragPosition != INVALID_POSITION) handler.postDelayed(longPress, dragResponseMS);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDrag) {
                    int to = pointToPosition(x, y);
                    if (to != INVALID_POSITION && to != dragPosition) {
                        if (onChangeListener != null) onChangeListener.onChange(dragPosition, to);
                        dragPosition = to;
                    }
                    // Moves are consumed while dragging, so the grid does not scroll.
                    return true;
                }
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) handler.removeCallbacks(longPress);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release or cancel before the delay drops the pending long press.
                handler.removeCallbacks(longPress);
                if (isDrag) {
                    isDrag = false;
                    if (onChangeListener != null) onChangeListener.onFinish(startPosition, dragPosition);
                    // The release is consumed, so it reaches neither the grid nor the cell.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
