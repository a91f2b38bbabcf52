/*
 * Runs for 300 ms and reports to the given listener; build it just before starting, because the
 * start offset is read in the constructor.
 */
package com.Renrivo.android.slitte.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the view's translationY from where it is back to 0.
 */
public class ActionBarShowAnimation extends Animation {
    private static final int DURATION = 300;

    private final View  m_view;
    private final float m_startTranslationY;

    public ActionBarShowAnimation(View _view, AnimationListener _listener) {
        m_view = _view;
        m_startTranslationY = _view.getTranslationY();
        setDuration(DURATION);
        setAnimationListener(_listener);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in interpolated time: starting from -120, a value of 0.5 gives -60 and a value of
        // 1 gives 0.
        m_view.setTranslationY(m_startTranslationY * (1 - interpolatedTime));
    }
}
