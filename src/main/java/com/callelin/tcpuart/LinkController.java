package com.callelin.tcpuart;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import app.state.StateSink;
import app.tcp.StatusListener;
import app.usb.RemoteListener;

/**
 * Joins the TCP link (the right side) and the USB link (the left side) through one StreamPump and
 * reports their states to two sinks.
 */
class LinkController {
	
	private Settings prefs;
	private StatusListener listener;
	private RemoteListener counter;
	private StateSink sink;
	private StateSink outputSink;	
	private StreamPump pump;
	private Thread refreshThread;
	private String errorText;
	private String statusText;
	
	LinkController(SharedPreferences sp){
		
		prefs = new Settings(sp);
		
		listener = new StatusListener() {
			@Override
			public void onMessage(String msg) {
				statusText = msg;
			}
			@Override
			public void onStateChanged(int state) {
				onLocalState(state);
			}
		};
		
		counter = new RemoteListener() {
			
			@Override
			public void onMessage(String msg) {
				errorText = msg;
			}
			
			@Override
			public void onStateChanged(int state) {
				onRemoteState(state);
			}
		};
		
		pump = new StreamPump() {
			
			@Override
			public void onRightEnded() {
				listener.onStreamClosed();				
			}
			
			@Override
			public void onLeftEnded() {
				counter.onStreamClosed();
			}
		};
		
	}
	
	/**
	 * States 3 and 7 start the right side of the pump; 1, 4 and 6 stop it. The sink is notified
	 * after every state, so setSink must have been called before the listener changes state.
	 */
	private void onLocalState(int state){
						
		switch(state){
			
		case 1:
			pump.stopRight();
			break;
			
		case 3:
			pump.startRight(listener.getInputStream(), listener.getOutputStream());
			break;
			
		case 4:
		case 6:
			pump.stopRight();
			break;
			
		case 7:
			pump.startRight(listener.getInputStream(), listener.getOutputStream());
			break;
			
		}
		
		sink.onStateChanged(state);
		
	}
	
	/**
	 * Only states 1 and 3 touch the pump; other states just reach outputSink.
	 */
	private void onRemoteState(int state){
		
		switch(state){
		case 1:
			pump.stopLeft();
			break;
		case 3:	
			pump.startLeft(counter.getInputStream(), counter.getOutputStream());
			break;
		}
		

		
		outputSink.onStateChanged(state);
	}
	
	
	StatusListener getListener() {
		
		if(prefs.getTcpSettings().isClientChecked()){
			listener.setClientMode();
		}else{
			listener.setServerMode();
		}
		
		return listener;
	}
	
	void setSink(StateSink sink){
		this.sink = sink;
		sink.onStateChanged(listener.getState());
	}
	
	/**
	 * Replaces any earlier refresher; the counters on screen update every 500 ms until the thread
	 * is interrupted.
	 */
	void startRefresh(final Activity activity, final TextView tv_output_left, final TextView tv_output_right){
			
		if(refreshThread != null)refreshThread.interrupt();
		
		refreshThread = new Thread(){
			
			public void run(){
						
				
				
				while(true){
					if(pump == null)break;
					
					try{
						
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {						
								try{
									
									String sLeft = pump.getLeftBytes() + " Bytes";
									String sRight = pump.getRightBytes() + " Bytes";
									
									tv_output_left.setText(sLeft);
									tv_output_right.setText(sRight);
									
									
								}catch(Exception e){
									e.printStackTrace(System.err);
								}
							}
						});

						// Interruption during the sleep ends the loop; other errors are ignored
						// and the loop goes on.
						Thread.sleep(500);
						
					}catch(InterruptedException e){
						break;
					}catch(Exception e){}
					
				}
			}
			
		};
		
		refreshThread.start();
		
		
	}
	
	void start2(Context c) {
		errorText = null;
		
		counter.setContext(c);
		counter.setBaudRate(prefs.getUsbSettings().getUsbBaud());
		counter.start();
		
	}
	
	String getStatusText(){
		return statusText;
	}
	
	void setOutputSink(StateSink sink){		
		outputSink = sink;
		sink.onStateChanged(counter.getState());
	}
	
	RemoteListener getCounter(){
		return counter;
	}
	
	String getErrorText() {		
		return errorText;
	}
	
	
	UsbSettings getConnectionInfo(){
		return prefs.getUsbSettings();
	}
	
	TcpSettings getSettings(){
		return prefs.getTcpSettings();
	}
	
	
	/**
	 * Throws if startRefresh was never called, since refreshThread is then null.
	 */
	void stop() {
		refreshThread.interrupt();
		pump.stop();
		counter.stop();
		listener.stop();		
	}
	
	/**
	 * Reads the mode, address and port from the settings each time, so changes there take effect
	 * on the next start.
	 */
	void reset(){
		statusText = null;
		
		if(prefs.getTcpSettings().isClientChecked()){
			listener.setClientMode();
		}else{
			listener.setServerMode();
		}
		listener.setAddress(prefs.getTcpSettings().getTcpAddress());
		listener.setPort(prefs.getTcpSettings().getTcpPort());		
		listener.start();
	}
	
}
