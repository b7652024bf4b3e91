/*
 * Shows the camera's cached audio-detection state in a switch and a seek bar, and on Apply sends
 * the chosen values through the shared ChiconyOperation instance. The activity registers itself as
 * that instance's context, so the progress and result dialogs appear over this screen.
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

public class AudioDetectionSetting2 extends Activity {

	Switch switchEnable;
	SeekBar seekBarSensitivity;
	Button buttonApply;
	
	ChiconyOperation chiconyOperation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.detection);
		
		chiconyOperation = ChiconyOperation.getInstance();
		
		ChiconyOperation.setContext(this);
		
		switchEnable = (Switch)findViewById(R.id.switchEnable);
		
		switchEnable.setChecked(chiconyOperation.getAudioDetectionEnable());
		
		seekBarSensitivity = (SeekBar)findViewById(R.id.seekBarSensitivity);
		
		// The seek bar counts from 0 while the stored sensitivity counts from 1, so a sensitivity
		// of 3 shows as progress 2.
		seekBarSensitivity.setProgress(chiconyOperation.getAudioDetectionSensitivity()-1);
		
	    buttonApply = (Button)findViewById(R.id.buttonApply);
	    buttonApply.setOnClickListener(applyClickListener);
	}
	
	private OnOneOffClickListener applyClickListener = new OnOneOffClickListener(1000) {
		
        @Override
        public void onOneClick(View view) {
        	// Adds the 1 back, so progress 2 is sent as sensitivity 3; the cached values change
        	// only after the camera accepts them.
        	chiconyOperation.setAudioDetection(switchEnable.isChecked(),
        			                           seekBarSensitivity.getProgress()+1);
            
            this.reset();
        }
        
    };
	
}
