/*
 * Drives an ad's dismissal callback by a mode the subclass returns from getState: show stores the
 * callback and runs it at once, after showing, or when canShow fails, while onFailure and
 * onSuccess run it only in the modes that allow it, each also requesting the next ad from
 * AdLoader. Static fields separately follow playback through one shared broadcast receiver that
 * records the current item on a Paused state.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase{
	
	boolean isEnabled=true;
	
	static AudioItem currentItem;
	static boolean awaitingCurrentItem;
	private Runnable pendingCallback;
	static boolean serviceConnected;
	static Context appContext;
	
	private static AudioServiceReceiver stateReceiver;
	
	/**
	 * The null check keeps one receiver registered; repeat calls do nothing until
	 * unregisterStateReceiver clears the field.
	 */
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlelin.suaraburungjagalpapua.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register the state receiver
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}
	
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			// A receiver not registered with this context throws here; the field is cleared either
			// way so a later register starts fresh.
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}
	
	private void runPendingCallback(){
		// Clearing after running means a callback fires at most once, even when several paths
		// reach here.
		if(pendingCallback!=null){
			pendingCallback.run();
			pendingCallback=null;
		}
	}
	
	public final boolean show(Activity activity,Runnable onDismissedCallback){
		pendingCallback=onDismissedCallback;
		if(getState()==AdState.IMMEDIATE){
			runPendingCallback();
			AdLoader.loadNext();
		}
		boolean canShow=canShow(activity);
		// The callback also fires here when nothing can be shown, so the caller is not left
		// waiting on a dismissal that cannot come.
		if(!canShow||getState()==AdState.AFTER_SHOW){
			runPendingCallback();
			AdLoader.loadNext();
		}
		return canShow;
	}
	
	protected void onDismissed(){}
	protected final void onFailure(){
		if(getState()==AdState.ON_FAILURE||getState()==AdState.ON_FAILURE_OR_SUCCESS){
			runPendingCallback();
		}
		AdLoader.loadNext();
	}
	protected final void onSuccess(){
		if(getState()==AdState.ON_FAILURE_OR_SUCCESS){
			runPendingCallback();
		}
		AdLoader.loadNext();
	}
	
	protected abstract boolean isReadyToShow(Activity activity);
	protected abstract boolean isLoaded();
	protected abstract boolean canShow(Activity activity);
	protected abstract void load();
	protected abstract int getState();
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !"com.torlelin.suaraburungjagalpapua.broadcast.STATE_CHANGED".equals(intent.getAction())) return;
			
			String stateName = intent.getStringExtra("com.torlelin.suaraburungjagalpapua.extra.STATE");
			AudioService.PlaybackState state;
			try {
				state = AudioService.PlaybackState.valueOf(stateName);
			} catch (IllegalArgumentException | NullPointerException e) {
				// No state, or a name that is not a PlaybackState: nothing to follow.
				return;
			}
			switch (state) {
				case Paused:
					// Only the first Paused broadcast after the flag is set updates currentItem;
					// later ones leave it alone until the flag is set again.
					if (InterstitialHelperBase.awaitingCurrentItem) {
						InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.torlelin.suaraburungjagalpapua.extra.CURRENT_ITEM");
						InterstitialHelperBase.awaitingCurrentItem = false;
					}
					break;
			}
		}
	}
	
}
