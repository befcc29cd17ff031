/*
 * Shows a scene-picking grid in a centered, focusable popup that is two thirds of the screen in
 * each dimension. The popup is built on the first show and reused after that. Picking an item
 * passes the scene, its position and the selected scene to the registered SceneSelectListener,
 * then closes the popup. The header back button also closes it. showWithScene and show build
 * different adapters and attach different dismiss listeners. Only the first call decides which,
 * because later calls reuse the same popup and adapter.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbevo.adapter.SceneAdapter;
import com.ixbevo.data.SceneData;
import com.ixbevo.data2.WeatherNotificationLoader;
import com.ixbevo.weatheron.R;

public class ScenePopupController implements
    View.OnClickListener, SceneAdapter.ItemClickCallback {
    
    private Context context;
    
    private PopupWindow popup;
    
    private SceneSelectListener listener;
    
    private WeatherNotificationLoader notificationLoader;
    
    private GridView grid;
    
    private SceneAdapter adapter;
    
    public ScenePopupController(Context context) {
        this.context = context;
        this.notificationLoader = WeatherNotificationLoader.getInstance();
    }
    
    /**
     * The selected scene is marked in the grid. On reuse the selection is replaced and the adapter
     * refreshed. A call while the popup is showing does nothing.
     */
    public void showWithScene(SceneData selected, View anchor) {
        if (popup == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.weather_scene_layout,
                null);
            contentView.findViewById(R.id.header_back).setOnClickListener(this);
            TextView title = (TextView) contentView.findViewById(R.id.header_title);
            title.setText("场景选择");
            grid = (GridView) contentView.findViewById(R.id.scene_grid);
            // Integer division comes first, so a 1080-pixel-wide display gives 360 × 2 = 720.
            int screenW = (context.getResources().getDisplayMetrics().widthPixels / 3) * 2;
            int screenH = (context.getResources().getDisplayMetrics().heightPixels / 3) * 2;
            popup = new PopupWindow(contentView, screenW, screenH, true);
            popup.setAnimationStyle(R.style.window_bottom_in_style);
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            // A background drawable, together with outside touch, lets a tap outside the popup
            // dismiss it.
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOnDismissListener(new ScenePopupDismissListener(this));
            adapter = new SceneAdapter(context, this, selected);
            grid.setAdapter(adapter);
            // Centered in the anchor's window; the anchor only supplies the window token.
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }else {
            if (!popup.isShowing()) {
                adapter.setSelected(selected);
                adapter.refresh();
                popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
            }     
        }
    }
    
    public void show(View anchor) {
        // Clears any selection on an existing adapter, so a popup first built by showWithScene
        // opens here with nothing marked.
        if (adapter != null) {
            adapter.setSelected(null);
        }
        if (popup == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.weather_scene_layout,
                null);
            contentView.findViewById(R.id.header_back).setOnClickListener(this);
            TextView title = (TextView) contentView.findViewById(R.id.header_title);
            title.setText("场景选择");
            grid = (GridView) contentView.findViewById(R.id.scene_grid);
            int screenW = (context.getResources().getDisplayMetrics().widthPixels / 3) * 2;
            int screenH = (context.getResources().getDisplayMetrics().heightPixels / 3) * 2;
            popup = new PopupWindow(contentView, screenW, screenH, true);
            popup.setAnimationStyle(R.style.window_bottom_in_style);
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOnDismissListener(new SceneSecondaryDismissListener(this));
            // Built without a selected scene.
            adapter = new SceneAdapter(context, this);
            grid.setAdapter(adapter);
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }else {
            if (!popup.isShowing()) {
                adapter.refresh();
                popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
            }     
        }
    }
    
    /**
     * Does nothing if the popup was never built or is already hidden.
     */
    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
    
    @Override
    public void onClick(View v) {
        // Only header_back is handled; clicks on any other id have no effect.
        switch (v.getId()) {
            case R.id.header_back: {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();   
                }
                break;
            }
        }
    }
    
    /**
     * Must be set before the user picks an item, because onItemClick calls it without a null
     * check.
     */
    public void setSceneSelectListener(SceneSelectListener listener) {
        this.listener = listener;
    }


    @Override
    public void onItemClick(SceneData scene, int position, SceneData selected) {
        // The listener is notified before the popup closes.
        listener.onSceneSelected(scene, position, selected);
        dismiss();
    }
    
    /**
     * Receives the tapped scene, its grid position and the selected scene reported by the adapter.
     */
    public interface SceneSelectListener {
        
        public void onSceneSelected(SceneData scene, int position, SceneData selected);
   
    }
}
