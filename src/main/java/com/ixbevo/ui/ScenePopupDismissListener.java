/*
 * A dismiss listener attached by showWithScene; it keeps a reference to its controller and does
 * nothing when the popup closes.
 */
package com.ixbevo.ui;

import android.widget.PopupWindow;

class ScenePopupDismissListener
implements PopupWindow.OnDismissListener {
    final ScenePopupController scenePopup;

    ScenePopupDismissListener(ScenePopupController scenePopupController) {
        this.scenePopup = scenePopupController;
    }

    @Override
    public void onDismiss() {
    }
}
