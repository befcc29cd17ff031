/*
 * Describes one selectable scene with a title, an icon resource id, a position, a description and
 * a selected flag. Equality is decided by title alone.
 */
package com.ixbevo.data;

import com.ixbevo.utils.AppUtils;

import java.util.HashMap;

public class SceneData {

	/**
	 * Package-private, so classes in com.ixbevo.data can set it without setId.
	 */
	int id;
	private String title;
	private int resId;
	private int pos;
	private String desc;
	private boolean selected;
	private static HashMap<String, Integer> titleIds = new HashMap<String, Integer>();

	public SceneData() {
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("SceneData{");
		sb.append("id=").append(id);
		sb.append(", title='").append(title).append('\'');
		sb.append(", resId=").append(resId);
		sb.append(", pos=").append(pos);
		sb.append(", desc='").append(desc).append('\'');
		sb.append(", isSelected=").append(selected);
		sb.append('}');
		return sb.toString();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	/**
	 * Stores whatever resource id AppUtils.getSceneIconRes returns for the given name.
	 */
	public void setResIdFromName(String name) {
		this.resId = AppUtils.getSceneIconRes(name);
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Two scenes with the same title are equal whatever their id, position or selection, so list
	 * lookups such as contains or indexOf match by title. The other scene's title must be
	 * non-null. Objects that are not scenes, including null, fall back to identity comparison.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof SceneData) {
			return ((SceneData) o).getTitle().equals(this.getTitle());
		} else
			return super.equals(o);
	}

}
