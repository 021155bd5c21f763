/*
 * Repeats one Toast on a background Timer through a lazily created singleton: start schedules a
 * task, update swaps the toast that task shows, and stop cancels both the task and the timer.
 */
package com.elvanix.apps.bearing;

import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public final class ToastRepeater {
	private Timer timer = null;
	private ToastTask pendingToast = null;
	
	private ToastRepeater() {
	}
	
	private static ToastRepeater instance = null;
	
	public static final ToastRepeater getInstance() {
		if(instance == null) {
			instance = new ToastRepeater();
		}
		
		return instance;
	}
	
	// shows the toast right away and then again every 4 seconds
	public void start(Toast toast) {
		// A start call while a task is pending is ignored, even with a different toast; update
		// changes the shown toast instead.
		if(pendingToast == null) {
			pendingToast = new ToastTask(toast);
			if(timer == null) {
				timer = new Timer();
			}
			
			timer.schedule(pendingToast, 0, 4000);
		}
	}
	
	public void stop() {
		if(pendingToast != null) {
			// A cancelled TimerTask or Timer cannot be scheduled again, so both fields are cleared
			// and the next start builds new ones.
			pendingToast.cancel();
			pendingToast = null;
		}
		
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public void update(Toast toast) {
		if(pendingToast != null) {
			pendingToast.setToast(toast);
		}
	}
	
	class ToastTask extends TimerTask {
		Toast toast;
		
		public ToastTask(Toast newToast) {
			toast = newToast;
		}
		
		public void setToast(Toast newToast) {
			toast = newToast;
		}
		
		@Override
		public void run() {
			toast.show();
		}
	}
}
