/*
 * A dismiss listener attached by ScenePopupController.show; it holds the controller but takes no
 * action when the popup is dismissed.
 */
package com.ixbevo.ui;

import android.widget.PopupWindow;

class SceneSecondaryDismissListener
implements PopupWindow.OnDismissListener {
    final ScenePopupController scenePopup;

    SceneSecondaryDismissListener(ScenePopupController scenePopupController) {
        this.scenePopup = scenePopupController;
    }

    @Override
    public void onDismiss() {
    }
}
