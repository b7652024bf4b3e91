/*
 * Turns clicks into at most one onOneClick call until reset is called, and also ignores clicks
 * that come within clickInterval milliseconds of the last accepted one. The flag is claimed
 * atomically, so two overlapping clicks cannot both pass; a subclass calls reset when its action
 * is done so that clicks are accepted again.
 */
package com.almevio.common;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OnOneOffClickListener implements View.OnClickListener {
	
	private AtomicBoolean isClickable = new AtomicBoolean(true);
	/**
	 * Starts one second in the past, so a first click is accepted at once when clickInterval is
	 * under 1000 ms; with 1500 ms, a click within 500 ms of construction is ignored.
	 */
	private Long tsLong = System.currentTimeMillis()-1000;
	private int clickInterval;
	
	//clickInterval, millisecond
	public OnOneOffClickListener(int clickInterval) {
		this.clickInterval = clickInterval;
	}
	
	@Override
	public final void onClick(View v) {
		if (isClickable.compareAndSet(true, false)) {
			Long tempTsLong = System.currentTimeMillis();
			if (tempTsLong - tsLong > clickInterval) {
				tsLong = tempTsLong;
				onOneClick(v);
			} else {
				// A click rejected for coming too soon gives the flag back, so only an accepted
				// click keeps the listener locked.
				isClickable.set(true);
			}
		}
	}
	
	public void reset() {
		isClickable.set(true);
	}
	
	public abstract void onOneClick(View v);
}
