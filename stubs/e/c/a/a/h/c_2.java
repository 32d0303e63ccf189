/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: OnChartGestureListener. */
package e.c.a.a.h;

import android.view.MotionEvent;

public interface c_2 {
    /** onChartScale */
    void a(MotionEvent me, float scaleX, float scaleY);
    /** onChartLongPressed */
    void a(MotionEvent me);
    /** onChartFling */
    void a(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);
    /** onChartGestureStart */
    void a(MotionEvent me, e.c.a.a.h.b.a gesture);
    /** onChartDoubleTapped */
    void b(MotionEvent me);
    /** onChartTranslate */
    void b(MotionEvent me, float dX, float dY);
    /** onChartGestureEnd */
    void b(MotionEvent me, e.c.a.a.h.b.a gesture);
    /** onChartSingleTapped */
    void c(MotionEvent me);
}
