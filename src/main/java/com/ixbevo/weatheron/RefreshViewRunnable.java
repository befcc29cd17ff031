/*
 * Delayed step after a scene is deleted. It invalidates the activity's scene list view and
 * rebuilds the list, reaching the activity through the listener's owner.
 */
package com.ixbevo.weatheron;

class RefreshViewRunnable implements Runnable {
    final SceneRightClickListener owner;
    RefreshViewRunnable(SceneRightClickListener owner)
    {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.owner.sceneList.invalidate();
        owner.owner.refreshSceneList();
    }
}
