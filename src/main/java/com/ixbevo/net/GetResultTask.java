/*
 * Runs on the main thread and passes the raw GET ApiResult to the owning GetCallback's
 * ResultCallback.
 */
package com.ixbevo.net;

class GetResultTask implements Runnable {

    final GetCallback owner;
    final ApiResult result;
    

    GetResultTask(GetCallback onwer, ApiResult result) {
        this.owner = onwer;
        this.result = result;
    }
    
    @Override
    public void run() {
        owner.callback.onResult(result);
    };
}
