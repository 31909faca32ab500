/*
 * Shows or hides a dialog chosen by a string type id such as ALERT, CONFIRM or LOADING. show also
 * takes a title, a message and a result listener.
 */
package calsator.client.core.interfaces;

import calsator.client.core.listener.OnResultListener;

public interface IDialogDelegate {
    String ALERT = "alert";
    String CONFIRM = "confirm";
    String LOADING = "loading";

    void show(String dialogTypeId, String title, String message, OnResultListener resultListener);

    void hide(String dialogTypeId);
}
