/*
 * Sends a BaseRequest through a NetworkRetryGate instance. After each failure it calls
 * onSendFailed and, up to two times, tries again 60 seconds later, so there are three attempts at
 * most.
 */
package com.obnorex.merge.task;

import com.obnorex.merge.http.NetworkRetryGate;
import com.obnorex.merge.http.base.BaseRequest;

import java.util.Timer;
import java.util.TimerTask;

public final class RetryTask extends ManagedTask {
	public BaseRequest request=null;
	public RetryTask(BaseRequest request) {
		this.request=request;
		retryCount=2;
	}
	
	public int retryCount=2;
	
	@Override
	public void runTask() {
		// true on every attempt after the first.
		NetworkRetryGate gate=new NetworkRetryGate(retryCount!=2);
		boolean result=gate.send(request);
		if(!result){
			// Called on every failed attempt, including the last one, which schedules no retry.
			NetworkRetryGate.onSendFailed();
			if(retryCount>0){
				retryCount--;
				Timer timer=new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						runTask();
					}
				}, 60000);
			}
		}
	}

}
