package com.ixbevo.adapter;

import android.view.View;

import com.ixbevo.data.SceneData;

/**
 * Delete-tap handler. It passes the bound scene and its list position to the adapter's listener,
 * if one is set.
 */
class SceneClickListener2 implements View.OnClickListener {

	final SceneAdapter2 adapter;
	final SceneData scene;
	final int index;

	SceneClickListener2(SceneAdapter2 adpater, SceneData scene, int index) {
		this.adapter = adpater;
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
