/*
 * Callbacks CustomizeDialog fires from its buttons; onSendButtonClick receives the result field's
 * current text.
 */
package com.quavador.assistant.wx.ui;

public interface CustomizeDialogListener {
    public void onEndButtonClick();

    public void onAgainButtonClick();

    public void onCancelButtonClick();

    public void onSendButtonClick(String text);

    public void onConfigButtonClick();
}
