/*
 * onTappScroll takes the change, old minus new, followed by the new position.
 */
package com.Renrivo.android.slitte.fragments.base;

public interface OnTappScrollInterface {
    void onTappScroll(int _scrollY, int _currentScrollY);

    void showActionBar();

    float getScrollY();
}
