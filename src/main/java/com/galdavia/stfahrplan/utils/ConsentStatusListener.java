/*
 * Callbacks that deliver consent outcomes and lookup failures to the caller.
 */
package com.galdavia.stfahrplan.utils;

public interface ConsentStatusListener {
    void onYesSelected();

    void onNoSelected();

    void onUnknownSelected();

    void onFailure();
}
