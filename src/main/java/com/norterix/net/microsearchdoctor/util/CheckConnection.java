/*
 * Starts a thread that spins in an empty loop while isRunning is true. newInstance() keeps one
 * shared instance, but each direct call to the public constructor starts another thread.
 */
package com.norterix.net.microsearchdoctor.util;

public class CheckConnection extends Thread{
	public static CheckConnection instance;

	public boolean isRunning = true;

	public CheckConnection(){
		CheckConnection.this.start();
	}

	synchronized public static CheckConnection newInstance(){
		if(instance == null)
			instance = new CheckConnection();
		return instance;
	}

	@Override
	public void run(){
		while(isRunning){
		}
	}

}
