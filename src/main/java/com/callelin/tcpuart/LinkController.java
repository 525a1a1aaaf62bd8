/*
 * Bridges a TCP link and a USB serial link through a StreamPump, with UART as the pump's left side
 * and TCP as its right. State changes from either link start or stop that side of the pump and are
 * then passed to the matching sink. The last message from each link is kept as error text. An
 * optional refresh thread shows both byte counts twice a second. Both sinks must be set before the
 * links change state.
 */
package com.callelin.tcpuart;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import app.state.StateSink;
import app.tcp.TcpLink;
import app.usb.UsbSerialLink;

class LinkController {
	
	private Settings settings;
	private TcpLink tcpLink;
	private UsbSerialLink uartLink;
	private StateSink tcpSink;
	private StateSink uartSink;	
	private StreamPump pump;
	private Thread refreshThread;
	private String uartErrorText;
	private String tcpErrorText;
	
	LinkController(SharedPreferences sp){
		
		settings = new Settings(sp);
		
		tcpLink = new TcpLink() {
			@Override
			public void onMessage(String msg) {
				tcpErrorText = msg;
			}
			@Override
			public void onStateChanged(int state) {
				onTcpState(state);
			}
		};
		
		uartLink = new UsbSerialLink() {
			
			@Override
			public void onMessage(String msg) {
				uartErrorText = msg;
			}
			
			@Override
			public void onStateChanged(int state) {
				onUartState(state);
			}
		};
		
		// When a pump side ends, the owning link is told its stream closed: right means TCP, left
		// means UART.
		pump = new StreamPump() {
			
			@Override
			public void onRightEnded() {
				tcpLink.onStreamClosed();				
			}
			
			@Override
			public void onLeftEnded() {
				uartLink.onStreamClosed();
			}
		};
		
	}
	
	/**
	 * States 3 and 7 start the right side of the pump; 1, 4 and 6 stop it. The sink is notified
	 * after every state, so setTcpSink must have been called before the TCP link changes state.
	 */
	private void onTcpState(int state){
						
		switch(state){
			
		case 1:
			pump.stopRight();
			break;
			
		case 3:
			pump.startRight(tcpLink.getInputStream(), tcpLink.getOutputStream());
			break;
			
		case 4:
		case 6:
			pump.stopRight();
			break;
			
		case 7:
			pump.startRight(tcpLink.getInputStream(), tcpLink.getOutputStream());
			break;
			
		}
		
		tcpSink.onStateChanged(state);
		
	}
	
	/**
	 * Only states 1 and 3 touch the pump; other states just reach uartSink.
	 */
	private void onUartState(int state){
		
		switch(state){
		case 1:
			pump.stopLeft();
			break;
		case 3:	
			pump.startLeft(uartLink.getInputStream(), uartLink.getOutputStream());
			break;
		}
		

		
		uartSink.onStateChanged(state);
	}
	
	
	/**
	 * Re-applies client or server mode from the stored settings on every call.
	 */
	TcpLink getTcpLink() {
		
		if(settings.getTcpSettings().isClientChecked()){
			tcpLink.setClientMode();
		}else{
			tcpLink.setServerMode();
		}
		
		return tcpLink;
	}
	
	/**
	 * Pushes the current state at once so a new sink starts in step with the link.
	 */
	void setTcpSink(StateSink sink){
		tcpSink = sink;
		sink.onStateChanged(tcpLink.getState());
	}
	
	/**
	 * Any earlier refresh thread is interrupted first. Each pass posts a UI update and sleeps 500
	 * ms. An interrupt during the sleep ends the loop, while other exceptions are ignored and the
	 * loop goes on.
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
									
									// Left is bytes read from UART and written to TCP; right is
									// bytes going the other way.
									String sLeft = pump.getLeftBytes() + " Bytes";
									String sRight = pump.getRightBytes() + " Bytes";
									
									tv_output_left.setText(sLeft);
									tv_output_right.setText(sRight);
									
									
								}catch(Exception e){
									e.printStackTrace(System.err);
								}
							}
						});

						Thread.sleep(500);
						
					}catch(InterruptedException e){
						break;
					}catch(Exception e){}
					
				}
			}
			
		};
		
		refreshThread.start();
		
		
	}
	
	/**
	 * Clears the old error and applies the context and stored baud rate before starting.
	 */
	void startUart(Context c) {
		uartErrorText = null;
		
		uartLink.setContext(c);
		uartLink.setBaudRate(settings.getUsbSettings().getUsbBaud());
		uartLink.start();
		
	}
	
	String getTcpErrorText(){
		return tcpErrorText;
	}
	
	void setUartSink(StateSink sink){		
		uartSink = sink;
		sink.onStateChanged(uartLink.getState());
	}
	
	UsbSerialLink getUartLink(){
		return uartLink;
	}
	
	String getUartErrorText() {		
		return uartErrorText;
	}
	
	
	UsbSettings getUsbSettings(){
		return settings.getUsbSettings();
	}
	
	TcpSettings getTcpSettings(){
		return settings.getTcpSettings();
	}
	
	
	void stop() {
		refreshThread.interrupt();
		// Stopping the pump first fires its ended callbacks, so each link sees onStreamClosed
		// before its own stop.
		pump.stop();
		uartLink.stop();
		tcpLink.stop();		
	}
	
	/**
	 * Mode, address and port are all read from settings before the link starts.
	 */
	void startTcp(){
		tcpErrorText = null;
		
		if(settings.getTcpSettings().isClientChecked()){
			tcpLink.setClientMode();
		}else{
			tcpLink.setServerMode();
		}
		tcpLink.setAddress(settings.getTcpSettings().getTcpAddress());
		tcpLink.setPort(settings.getTcpSettings().getTcpPort());		
		tcpLink.start();
	}
	
}
