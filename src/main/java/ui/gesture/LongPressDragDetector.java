/*
 * Detects, for one gesture, either a swipe in allowed directions or a long press, driven by the
 * state kept in BaseGestureDetector. On the first event, handleDown records the raw start point
 * and schedules the long-press callback after longPressDelay milliseconds. While the gesture has
 * begun, each event is tested for a swipe, which cancels the pending callback and fires the swipe
 * callbacks, and the highest pointer count is tracked. On ACTION_UP, a non-swipe gesture fires the
 * long press directly, and cancel or reset drops any pending callback.
 */
package ui.gesture;

import android.os.Handler;
import android.view.MotionEvent;

/**
 * 长按拖动检测器
 *
 */
public class LongPressDragDetector extends BaseGestureDetector<LongPressDragDetector> {
    /**
     * 长按延时
     */
    private long longPressDelay = 800;
    /**
     * 滑动阈值
     */
    private long swipeThreshold = 160;
    /**
     * 滑动方向（位标志：1 右，2 左，4 上，8 下）
     */
    private int directions = 1;
    /**
     * 最大手指数
     */
    private int maxPointers;
    /**
     * 滑动需要达到的手指数
     */
    private int requiredPointers = 1;
    /**
     * Down事件坐标
     */
    private float startX, startY;
    /**
     * Created on the first down event; new Handler() binds to the calling thread's Looper, so
     * touches must arrive on a looper thread.
     */
    private Handler handler;
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            onLongPressTriggered();
        }
    };

    /**
     * Distances are in raw screen pixels and must strictly exceed swipeThreshold: a start x of 100
     * and a current x of 261 gives 161, a right swipe. Checks run right, left, up, down, so at
     * most one swipe fires per call.
     */
    private boolean isSwipe(MotionEvent event) {
        // Swipes count only when the most fingers seen equals requiredPointers. With
        // requiredPointers 1, a second finger raises maxPointers to 2 and disables swipes for the
        // rest of the gesture.
        if (this.maxPointers == this.requiredPointers) {
            // Right Swipe
            if (((this.directions & 1) != 0)
                    && (event.getRawX() - this.startX) > this.swipeThreshold) {
                // Clearing every message on the handler removes the pending long press, so it
                // cannot fire after a swipe.
                handler.removeCallbacksAndMessages(null);

                onSwipe();
                onSwipeEnd();
                return true;
            }
            // Left Swipe
            if (((this.directions & 2) != 0)
                    && (this.startX - event.getRawX()) > this.swipeThreshold) {
                handler.removeCallbacksAndMessages(null);

                onSwipe();
                onSwipeEnd();
                return true;
            }
            // Up Swipe
            if (((this.directions & 4) != 0)
                    && (this.startY - event.getRawY()) > this.swipeThreshold) {
                handler.removeCallbacksAndMessages(null);

                onSwipe();
                onSwipeEnd();
                return true;
            }
            // Down Swipe
            if (((this.directions & 8) != 0)
                    && (event.getRawY() - this.startY) > this.swipeThreshold) {
                handler.removeCallbacksAndMessages(null);

                onSwipe();
                onSwipeEnd();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void handleTouch(MotionEvent event) {
        int state = getState();
        // state is read before handleDown, so the down event itself is never tested for a swipe in
        // this call.
        if (state == STATE_UNDETERMINED) {
            handleDown(event);
        }
        /**
         * 抬起时若不是滑动则触发长按
         */
        if (state == STATE_BEGAN) {
            isSwipe(event);
            // maxPointers is updated after the swipe test, so a new finger affects swipe detection
            // only from the next event on.
            if (event.getPointerCount() > maxPointers) {
                maxPointers = event.getPointerCount();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                handleUp(event);
            }
        }
    }

    /**
     * directions is a bit mask (1 right, 2 left, 4 up, 8 down) combined with OR; for example, 3
     * allows only horizontal swipes.
     */
    public void setDirections(int directions) {
        this.directions = directions;
    }

    public void setRequiredPointers(int requiredPointers) {
        this.requiredPointers = requiredPointers;
    }

    /**
     * Cancel and reset both drop the pending long press; handler is null until the first down,
     * hence the check.
     */
    @Override
    protected void onCancel() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onReset() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void handleUp(MotionEvent event) {
        // The up event is tested for a swipe again; if it is not one, onLongPressTriggered runs at
        // lift.
        if (!isSwipe(event)) {
            onLongPressTriggered();
        }
    }

    /**
     * Starts a gesture: stores the raw start point, resets touch state, sets maxPointers to 1, and
     * replaces any earlier pending long press with a new one due after longPressDelay (800 ms by
     * default).
     */
    private void handleDown(MotionEvent event) {
        /**
         * 记录起始点位置
         */
        startX = event.getRawX();
        startY = event.getRawY();
        /**
         * 重置状态
         */
        resetTouch();
        /**
         * 长按事件初始化
         */
        maxPointers = 1;
        if (handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacksAndMessages(null);
        }
        handler.postDelayed(longPressRunnable, longPressDelay);
    }

}
