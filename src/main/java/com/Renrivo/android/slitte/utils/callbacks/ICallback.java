/*
 * A no-argument hook; NewImageLoader calls it once an image is shown.
 */
package com.Renrivo.android.slitte.utils.callbacks;

public interface ICallback {
    void callback();
}
