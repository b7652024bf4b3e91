/*
 * Shows a motion-detection settings screen. The switch and seek bar start from the values held by
 * the shared ChiconyOperation instance. Apply sends the switch state and a sensitivity back
 * through that same instance.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;

import com.almevio.common.OnOneOffClickListener;
import com.almevio.sva201.R;

public class MotionDetectionSetting2 extends Activity {
	ChiconyOperation chiconyOperation;
	Switch switchEnable;
	SeekBar seekBarSensitivity;
	Button buttonApply;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detection);
		chiconyOperation = ChiconyOperation.getInstance();
		ChiconyOperation.setContext(this);
		
		switchEnable = (Switch)findViewById(R.id.switchEnable);
		switchEnable.setChecked(chiconyOperation.getMotionDetectionEnable());
		seekBarSensitivity = (SeekBar)findViewById(R.id.seekBarSensitivity);
		// Sensitivity counts from 1 and SeekBar progress counts from 0, so 1 is subtracted here
		// and added back on apply. A sensitivity of 3 shows as progress 2.
		seekBarSensitivity.setProgress(chiconyOperation.getMotionDetectionSensitivity() - 1);
		buttonApply = (Button)findViewById(R.id.buttonApply);
		buttonApply.setOnClickListener(applyClickListener);
	}

	private OnOneOffClickListener applyClickListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View v) {
			// The +1 undoes the shift made in onCreate, so progress 0 is sent as sensitivity 1.
			chiconyOperation.setMotionDetection(switchEnable.isChecked(), seekBarSensitivity.getProgress() + 1);
			this.reset();
		}
    };
}
