/*
 * Runnable that opens the scene picker from the home fragment's activity. The NEW_TASK flag lets
 * the start go ahead from a posted task.
 */
package com.ixbevo.weatheron;

import android.content.Intent;

class OpenScenePickTask implements Runnable {
    final HomeFragment homeFragment;

    OpenScenePickTask(HomeFragment homeFragment){
        this.homeFragment = homeFragment;
    }

    @Override
    public void run() {
        Intent intent = new Intent(homeFragment.getActivity(), ScenePickActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeFragment.startActivity(intent);
    }
    
}
