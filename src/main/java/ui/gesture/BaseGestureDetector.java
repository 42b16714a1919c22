package ui.gesture;

import android.view.MotionEvent;

/**
 * Base of the gesture detectors, after react-native-gesture-handler's GestureHandler: a state machine fed
 * with MotionEvents through handle(). A down event after the gesture ended, failed or was cancelled resets
 * it to UNDETERMINED first; a cancel event cancels it.
 */
public abstract class BaseGestureDetector<T extends BaseGestureDetector<T>> {
    public static final int STATE_UNDETERMINED = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_BEGAN = 2;
    public static final int STATE_CANCELLED = 3;
    public static final int STATE_ACTIVE = 4;
    public static final int STATE_END = 5;

    private int state = STATE_UNDETERMINED;

    public int getState() {
        return state;
    }

    public void handle(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN
                && (state == STATE_END || state == STATE_FAILED || state == STATE_CANCELLED)) {
            onReset();
            state = STATE_UNDETERMINED;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            if (state == STATE_BEGAN || state == STATE_ACTIVE) {
                state = STATE_CANCELLED;
                onCancel();
            }
            return;
        }
        handleTouch(event);
    }

    protected abstract void handleTouch(MotionEvent event);

    protected void onCancel() {
    }

    protected void onReset() {
    }

    protected void resetTouch() {
        state = STATE_BEGAN;
    }

    protected void onLongPressTriggered() {
        if (state == STATE_BEGAN || state == STATE_ACTIVE) {
            state = STATE_FAILED;
        }
    }

    protected void onSwipe() {
        if (state == STATE_BEGAN) {
            state = STATE_ACTIVE;
        }
    }

    protected void onSwipeEnd() {
        if (state == STATE_ACTIVE) {
            state = STATE_END;
        }
    }
}
