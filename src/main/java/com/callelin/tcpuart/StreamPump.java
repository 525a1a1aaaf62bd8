/*
 * Copies bytes both ways on two threads. The left thread reads leftIn into rightOut and counts
 * leftBytes; the right thread reads rightIn into leftOut and counts rightBytes. Threads fetch
 * streams through the getters on each call, so start calls can swap streams while a thread runs. A
 * side's ended callback fires when its read returns -1 or throws, or when it is stopped.
 */
package com.callelin.tcpuart;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamPump {
	
	private Thread leftThread;
	private Thread rightThread;
	private InputStream leftIn;
	private InputStream rightIn;
	private OutputStream leftOut;
	private OutputStream rightOut;
	private long leftBytes;
	private long rightBytes;
	
	public abstract void onLeftEnded();
	public abstract void onRightEnded();

	private synchronized void addLeftBytes(int s){
		leftBytes += s;
	}

	private void setLeftIn(InputStream stream){
		leftIn = stream;
	}

	private void setLeftOut(OutputStream stream){
		leftOut = stream;
	}

	private synchronized void addRightBytes(int s){
		rightBytes += s;
	}

	private void setRightIn(InputStream stream){
		rightIn = stream;
	}

	private void setRightOut(OutputStream stream){
		rightOut = stream;
	}

	private InputStream getLeftIn(){
		return leftIn;
	}

	private InputStream getRightIn(){
		return rightIn;
	}

	private OutputStream getLeftOut(){
		return leftOut;
	}

	private OutputStream getRightOut(){
		return rightOut;
	}

	private synchronized void resetLeftBytes(){
		leftBytes = 0;
	}

	private synchronized void resetRightBytes(){
		rightBytes = 0;
	}



	void stop(){
		stopLeft();
		stopRight();
	}


	/**
	 * Streams are always replaced, but a thread is created only when none is running; a running
	 * one uses the new streams on its next read or write.
	 */
	void startLeft(InputStream in, OutputStream out){

		setLeftIn(in);
		setLeftOut(out);

		if(leftThread == null){
			leftThread = new Thread(){

				public void run(){

					byte[] b = new byte[8192];
					int s;

					try{

						while( (s = getLeftIn().read(b, 0, b.length)) != -1){

							// A zero-length read is skipped. A failed write is ignored and those
							// bytes are not counted.
							if(s > 0){
								try{
									getRightOut().write(b, 0, s);
									getRightOut().flush();
									addLeftBytes(s);
								}catch(Exception e){}
							}

						}

						// Only the thread still registered clears itself and fires onLeftEnded, so
						// a replaced thread cannot clear its successor.
						if(leftThread == this){
							leftThread = null;
							onLeftEnded();
						}

					}catch(Exception e){
						if(leftThread == this){
							leftThread = null;
							onLeftEnded();
						}

					}

				}

			};

			// Both counters are zeroed, so restarting one side also resets the other side's count.
			resetLeftBytes();
			resetRightBytes();
			leftThread.start();
		}

	}


	/**
	 * Interrupt does not unblock a blocking read, so the thread may outlive this call; it then ends
	 * without firing its ended callback again, since only the current thread clears itself.
	 */
	void stopLeft(){

		Thread t = leftThread;
		if(t == null)return;
		t.interrupt();

		// Gives the interrupted thread 20 ms to exit before the slot is cleared.
		try{Thread.sleep(20);}catch(Exception e){}
		leftThread = null;

		onLeftEnded();
	}


	/**
	 * Mirror of startLeft for the right side; it also resets both counters when it creates a
	 * thread.
	 */
	void startRight(InputStream in, OutputStream out){

		setRightIn(in);
		setRightOut(out);

		if(rightThread == null){

			rightThread = new Thread(){

				public void run(){

					byte[] b = new byte[8192];
					int s;

					try{

						while( (s = getRightIn().read(b, 0, b.length)) != -1){

							if(s > 0){

								try{
									getLeftOut().write(b, 0, s);
									getLeftOut().flush();
									addRightBytes(s);
								}catch(Exception e){}
							}

						}

						if(rightThread == this){
							rightThread = null;
							onRightEnded();
						}


					}catch(Exception e){

						if(rightThread == this){
							rightThread = null;
							onRightEnded();
						}

					}

				}

			};

			resetLeftBytes();
			resetRightBytes();
			rightThread.start();
		}

	}


	/**
	 * Fires onRightEnded only when a thread was registered.
	 */
	void stopRight(){

		Thread t = rightThread;
		if(t == null)return;
		t.interrupt();

		try{Thread.sleep(20);}catch(Exception e){}
		rightThread = null;

		onRightEnded();
	}

	/**
	 * Synchronized with the add and reset methods so a long count is never read half-updated.
	 */
	synchronized long getLeftBytes(){
		return leftBytes;
	}
	

	synchronized long getRightBytes(){
		return rightBytes;
	}


}
