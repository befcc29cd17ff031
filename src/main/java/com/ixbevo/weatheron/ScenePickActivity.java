/*
 * Builds the grid from the loader's full model list, marking each scene selected when the scene
 * store already holds an equal one, and passes the count of those picks to the adapter. Each cell
 * gets a ScenePickClickListener with the adapter, scene and position, and the adapter can forward
 * what/arg1/arg2 messages to this activity's ScenePickHandler. The adapter holds the same list
 * object as the activity, so selection flags changed through it are what onPause reads when it
 * writes the store. The header back view finishes the activity, which leads to that save.
 */
package com.ixbevo.weatheron;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevo.data.SceneData;
import com.ixbevo.data2.WeatherNotificationLoader;
import com.ixbevo.database.SceneDataStore;
import com.ixbevo.model.SceneChangedEvent;
import com.ixbevo.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of all scenes from the rules; the selected ones are those on the home list. A click toggles
 * a scene (ScenePickClickListener, ScenePickHandler). On leaving, the picks go to the scene store
 * and the home list is told to reload.
 */
public class ScenePickActivity extends BaseActivity implements View.OnClickListener {

    List<SceneData> scenes;
    ScenePickAdapter adapter;
    /**
     * Created with the instance, before onCreate, so adapter messages always have a target.
     */
    final ScenePickHandler handler = new ScenePickHandler(this, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_scene_layout);
        findViewById(R.id.header_back).setOnClickListener(this);

        // These SceneData objects are the ones the grid shows and onPause saves; their selected
        // flags are overwritten just below.
        scenes = WeatherNotificationLoader.getInstance().getModelItems();
        List<SceneData> stored = SceneDataStore.getInstance(this).queryAll();
        int selection = 0;
        for (SceneData scene : scenes) {
            // List.contains compares with SceneData.equals, so a scene counts as picked only when
            // the store holds an equal object; for example, 3 of 10 model scenes found in the
            // store gives a selection of 3.
            scene.setSelected(stored.contains(scene));
            selection += scene.isSelected() ? 1 : 0;
        }
        adapter = new ScenePickAdapter(this);
        // resetData keeps this list reference rather than a copy, so the adapter and the activity
        // see the same flags.
        adapter.resetData(scenes, selection);
        ((GridView) findViewById(R.id.scene_grid)).setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Only the header back view is registered with this listener, so any click here leaves the
        // screen.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SceneDataStore store = SceneDataStore.getInstance(this);
        // Every scene is written on each pause: selected ones are inserted and unselected ones are
        // deleted by title, so the store follows the grid's current flags.
        for (SceneData scene : scenes) {
            if (scene.isSelected()) {
                store.insertData(scene);
            } else {
                store.deleteByTitle(scene.getTitle());
            }
        }
        // Posted after the store writes, so a subscriber that reloads from the store sees the new
        // picks.
        WeatherOn.getEventBus().post(new SceneChangedEvent());
    }

    static class ScenePickAdapter extends BaseAdapter {

        final ScenePickActivity activity;
        List<SceneData> scenes = new ArrayList<>();
        /**
         * Count of selected scenes as given to resetData; nothing in the adapter recomputes it.
         */
        int curSelection;

        ScenePickAdapter(ScenePickActivity activity) {
            this.activity = activity;
        }

        void resetData(List<SceneData> scenes, int curSelection) {
            this.scenes = scenes;
            this.curSelection = curSelection;
        }

        void sendMessageWithArgs(int what, int arg1, int arg2) {
            // obtainMessage ties the message to the activity's handler, and sendToTarget queues it
            // there, so it is handled on that handler's looper.
            activity.handler.obtainMessage(what, arg1, arg2).sendToTarget();
        }

        @Override
        public int getCount() {
            return scenes.size();
        }

        @Override
        public Object getItem(int position) {
            return scenes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id stays stable only while the list order is
            // unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView keeps its old content, so every property below must be set on
            // every call.
            View item = convertView;
            if (item == null) {
                item = LayoutInflater.from(activity).inflate(R.layout.weatherscene_item, parent, false);
            }
            SceneData scene = scenes.get(position);
            ImageView icon = (ImageView) item.findViewById(R.id.scene_img);
            TextView title = (TextView) item.findViewById(R.id.scene_title);
            // Selected scenes show their own resId; unselected ones show the disabled icon that
            // AppUtils picks from the title.
            icon.setImageResource(scene.isSelected() ? scene.getResId() : AppUtils.getSceneDisabledIconRes(scene.getTitle()));
            title.setText(scene.getTitle());
            title.setTextColor(activity.getResources().getColor(scene.isSelected() ? R.color.bm_status_selected : R.color.bm_status_nonsel));
            // A new listener is made on every bind, so a recycled view's listener refers to the
            // current scene and position, not the previous ones.
            item.setOnClickListener(new ScenePickClickListener(this, scene, position));
            return item;
        }
    }
}
