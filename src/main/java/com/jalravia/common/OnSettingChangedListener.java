/*
 * Callback with one no-argument method that signals a setting changed, without saying which one.
 */
package com.jalravia.common;

public interface OnSettingChangedListener {

    void onSettingChanged();
}
