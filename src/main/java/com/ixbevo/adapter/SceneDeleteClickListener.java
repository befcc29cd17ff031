/*
 * Captures the adapter, scene and index at bind time. The adapter's listener field is read at each
 * click, so a listener set on the adapter later is still called.
 */
package com.ixbevo.adapter;

import android.view.View;

import com.ixbevo.data.SceneData;

/**
 * Delete-tap handler. It passes the bound scene and its list position to the adapter's listener,
 * if one is set.
 */
class SceneDeleteClickListener implements View.OnClickListener {

	final SwipeSceneAdapter adapter;
	final SceneData scene;
	final int index;

	SceneDeleteClickListener(SwipeSceneAdapter adapter, SceneData scene, int index) {
		this.adapter = adapter;
		this.scene = scene;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		if (adapter.listener != null) {
			adapter.listener.onItemClick(scene, index);
		}
	}

}
