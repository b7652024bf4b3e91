/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM, converts it to u-law and streams it over a
 * TCP socket on a background thread started by the constructor. The thread first calls
 * connectSocket, which retries until connected, out of attempts or told to stop, then reads the
 * recorder in a loop with a 100 ms pause. Each sent chunk is a text header "audio,<n>\r\n", n
 * u-law bytes and a closing "\r\n". Setting the static isTerminate ends the loop, after which the
 * stream is closed and dispose releases recorder and socket. isEnable gates continuous sending,
 * and needFlush asks for a single chunk while disabled.
 */
package com.almevio.voiceSender;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.almevio.common.LogManager;
import com.almevio.deviceList.DeviceList;
import com.almevio.p2pData.P2pManager;
import org.tritonus.share.sampled.TConversionTool;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VoiceSender {
	AudioRecord recorder;
	String ip;
	String port;
	Socket socket;
	/**
	 * Static, so setting it stops every running sender and also aborts connection retries; each
	 * constructor clears it again before starting its thread.
	 */
	public static boolean isTerminate = false;
	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Read on every loop pass, so a change takes effect on the next read; while false, audio is
	 * still read but dropped unless needFlush is set.
	 */
	public boolean isEnable = false;
	public boolean needFlush = false;


	public VoiceSender(String ip,String port, boolean isEnable){
		this.ip = ip;
		this.port = port;
		this.isEnable = isEnable;
		VoiceSender.isTerminate = false;
		startStreaming();		
	}

	public void startStreaming() {
		Thread streamThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(!connectSocket(ip,port)){
					Log.d("VoiceSender","Connect socket failed");
				}else{
					OutputStream os = null;
					try {
						os = socket.getOutputStream();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					// The buffer is at least 16000 bytes, one second of audio at 8000 two-byte
					// samples per second; a larger platform minimum is kept as is.
					int minBuffer = AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat);
					if(minBuffer<16000){
						minBuffer = 16000;
					}
					byte[] pcmBuffer = new byte[minBuffer];
					// Sized like the PCM buffer although each 2-byte sample becomes one u-law
					// byte, so at most half of it is filled.
					byte[] ulawBuffer = new byte[minBuffer];

					Log.d("VoiceSender","Buffer created of size "+minBuffer);
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate, channelConfig, audioFormat, minBuffer);
					Log.d("VoiceSender","Recorder initialized");

					recorder.startRecording();
					
					//send an initial silent packet
					sendVoice(minBuffer,ulawBuffer,pcmBuffer,os);
				
					while (isTerminate == false) {

						// A zero or negative result, which carries an error code, is never sent.
						int read = recorder.read(pcmBuffer, 0, pcmBuffer.length);
						if (isEnable) {
							if (read > 0) {
								sendVoice(read,ulawBuffer,pcmBuffer,os);
							}
						} else {
							// While disabled, needFlush sends exactly one chunk from the next
							// successful read and is then cleared.
							if (read > 0 && needFlush) {
								sendVoice(read,ulawBuffer,pcmBuffer,os);
								needFlush = false;
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}

					if(os!=null)
						try {
							os.close();
						} catch (IOException e) {
						}
					Log.d("VoiceSender","Recorder finished");
					dispose();
				}
			}

			// pcmLength is in PCM bytes, so halving it gives both the sample count and the u-law
			// byte count. For example, a 3200-byte read becomes 1600 samples, sent as
			// "audio,1600\r\n" then 1600 bytes then "\r\n". A write error is only printed, and the
			// caller's loop keeps going.
			private void sendVoice(int pcmLength, byte[] ulawBuffer, byte[] pcmBuffer,OutputStream os) {
				TConversionTool.pcm162ulaw(pcmBuffer, 0, ulawBuffer, 0, pcmLength / 2, false);
				String audioData = "audio,"+(pcmLength / 2)+"\r\n";
				//send audio length
				try {	
					os.write(audioData.getBytes());
					//send data
					os.write(ulawBuffer,0,pcmLength / 2);
					os.write("\r\n".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
		});

		streamThread.start();
	}

	/**
	 * Makes up to DeviceList.liveConnectingTimeout/1000 attempts, e.g. 30 for 30000. Each failed
	 * pass can take up to the 10 s connect timeout plus a 3 s sleep. The loop stops early when
	 * either terminate flag is set. Returns true only when a connected socket is left in the field
	 * for the streaming thread.
	 */
	private boolean connectSocket(String ip,String port){

		boolean isConnected = false;
		int timeOut = DeviceList.liveConnectingTimeout/1000;
		int i=0;
		while(i<timeOut&&!VoiceSender.isTerminate){
			// A socket left from an earlier pass is reused; a failed connect resets the field to
			// null so the next pass opens a fresh one.
			if(socket == null &&!P2pManager.isTerminate)
			{				
				socket = new Socket();
				InetSocketAddress isa = new InetSocketAddress(ip, Integer.parseInt(port));
				try {
					socket.connect(isa,10000);
				} catch (IOException e) {
					e.printStackTrace();
					socket = null;
				}
			}
			else if(P2pManager.isTerminate)
				break;
			
			if(socket!=null && socket.isConnected()){
				isConnected = true;
				LogManager.addLog("VoiceSender, socket is connected");
				break;
			}else{
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			i++;
		}
		return isConnected;
	}


	/**
	 * Releases the recorder before closing the socket and nulls both fields so they are not used
	 * after this.
	 */
	private void dispose(){
		recorder.release();
		recorder = null;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		socket =null;
	}

}
