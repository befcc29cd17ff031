/*
 * Main-thread task that hands a stored exception to a ParsedCallback's onFailure.
 */
package com.ixbevo.net;

final class ErrorTask implements Runnable {
    final ParsedCallback callback;
    final Exception error;
    
    ErrorTask(ParsedCallback callback, Exception error) {
		this.callback = callback;
		this.error = error;
	}

	@Override
	public void run() {
		callback.onFailure(error);
	}
    
}
