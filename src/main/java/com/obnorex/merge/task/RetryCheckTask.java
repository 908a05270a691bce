/*
 * Sends one BaseRequest through NetworkGate. On failure it schedules itself again after 60
 * seconds, up to five retries, which makes six attempts at most.
 */
package com.obnorex.merge.task;

import com.obnorex.merge.http.NetworkGate;
import com.obnorex.merge.http.base.BaseRequest;

import java.util.Timer;
import java.util.TimerTask;

public final class RetryCheckTask extends ManagedTask {
	public BaseRequest request=null;
	public RetryCheckTask(BaseRequest request) {
		this.request=request;
		retryCount=5;
	}
	
	public int retryCount=5;
	
	@Override
	public void runTask() {
		// The flag is false only on the first attempt; once a retry starts, retryCount has dropped
		// below 5.
		new NetworkGate(retryCount!=5);
		boolean result=NetworkGate.send(request);
		if(!result&&retryCount>0){
			retryCount--;
			Timer timer=new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling the one-shot Timer ends its thread. The retry itself runs on that
					// timer thread, not on the executor.
					timer.cancel();
					runTask();
				}
			}, 60000);
		}
	}

}
