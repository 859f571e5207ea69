/*
 * Watches a running POST by sampling the entity's consumed byte count, sleeping five seconds, and
 * sampling it again. If the two samples compare as unchanged while still active, the request is
 * aborted and monitoring stops. deactivate clears the flag, so the loop ends after its current
 * sleep without aborting.
 */
package ba.makrosoft.mega.common;

import android.util.Log;

import org.apache.http.client.methods.HttpPost;

public class HTTPEntityStreamMonitor implements Runnable {
	
	private static final Long WAIT = 5000l;
	
	private CustomEntity entity;
	private HttpPost request;
	private Boolean active = true;

	public HTTPEntityStreamMonitor(CustomEntity entity, HttpPost request) {
		this.entity = entity;
		this.request = request;
	}
	
	public void deactivate() {
		this.active = false;
		Log.d("ENTITY_MONITOR","Monitor deactivated.");
	}

	@Override
	public void run() {
		Log.d("ENTITY_MONITOR","Monitor activated, monitoring entity for stale request...");
		while(active) {
			try {
				Long consumed = entity.consumedContent();
				Thread.sleep(WAIT);
				/* keep watching while the entity is still being written */
				if(consumed != entity.consumedContent() || !active) {
					continue;
				}
				Log.e("ENTITY_MONITOR","Aborting HTTP POST method due to inactivity timeout breach!");
				if(!request.isAborted()) {
					request.abort();
				}
			}
			catch (Exception e) {
				if(!request.isAborted()) {
					request.abort();
				}
				continue;
			}
			break;
		}
	}
}
