/*
 * An empty PopupWindow subclass that adds no behavior of its own.
 */
package com.ixbevo.ui;

import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow{
}
