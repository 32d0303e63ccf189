/*
 * Animates a CircleView's angle by linear interpolation from a start to an end angle, setting each
 * interpolated value on the view and requesting layout on every frame. The start is either given,
 * and applied to the view at once, or read from the view's current angle.
 */
package com.lorsatec.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AngleAnimation extends Animation {
    private CircleView circle;

    private float startAngle;
    private float endAngle;

    public AngleAnimation(CircleView circle, int startAngle, int endAngle) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.circle = circle;
        this.circle.setAngle(this.startAngle);
    }

    public AngleAnimation(CircleView circle, int endAngle) {
        this.startAngle = circle.getAngle();
        this.endAngle = endAngle;
        this.circle=circle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // With start 0, end 90 and interpolatedTime 0.5 this gives 45; the interpolator shapes
        // time, but the mapping from time to angle is linear.
        float angle = startAngle + ((endAngle - startAngle) * interpolatedTime);
        circle.setAngle(angle);
        circle.requestLayout();
    }
}
