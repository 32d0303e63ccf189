/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: ChartTouchListener.ChartGesture. */
package e.c.a.a.h.b;

public enum a { NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }
