package ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongPressDragDetectorTest {

    private final LongPressDragDetector detector = new LongPressDragDetector();

    @Test
    public void swipeRightEndsTheGestureAndCancelsTheLongPress() {
        // A down, then a 150 px move right, starts the gesture; the further move to 270 ends it.
        detector.handle(event(MotionEvent.ACTION_DOWN, 100, 100));
        detector.handle(event(MotionEvent.ACTION_MOVE, 250, 100));
        assertEquals(BaseGestureDetector.STATE_BEGAN, detector.getState());
        detector.handle(event(MotionEvent.ACTION_MOVE, 270, 110));
        assertEquals(BaseGestureDetector.STATE_END, detector.getState());
        // Idling a second after the end must not change END, so the long-press timer no longer
        // acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BaseGestureDetector.STATE_END, detector.getState());
    }

    @Test
    public void longPressFailsAndTheNextDownStartsOver() {
        detector.handle(event(MotionEvent.ACTION_DOWN, 100, 100));
        // A down held 800 ms without moving fails the long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(BaseGestureDetector.STATE_FAILED, detector.getState());

        // A new down starts over from FAILED.
        detector.handle(event(MotionEvent.ACTION_DOWN, 300, 100));
        detector.handle(event(MotionEvent.ACTION_MOVE, 100, 100));
        assertEquals(BaseGestureDetector.STATE_BEGAN, detector.getState());
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }
}
