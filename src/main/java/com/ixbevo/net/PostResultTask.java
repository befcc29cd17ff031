/*
 * Runs on the main thread and hands a POST's ApiResult to the ResultCallback, but only while the
 * caller's Context is still reachable.
 */
package com.ixbevo.net;

import android.content.Context;

class PostResultTask implements Runnable {
    final PostCallback owner;
    final ApiResult result;
    

    PostResultTask(PostCallback onwer, ApiResult result) {
        this.owner = onwer;
        this.result = result;
    }
    
    @Override
    public void run() {
    	if (!HttpUtils.isContextAlive(owner.contextRef)) {
            return;
        }
    	
    	Context context = owner.contextRef.get();
    	owner.callback.onResult(result);
    }
}
