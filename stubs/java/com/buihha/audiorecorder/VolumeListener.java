// Plain stand-in for the buihha audiorecorder library's VolumeListener (served by no registry).
package com.buihha.audiorecorder;

public interface VolumeListener {
	void getVolume(int volume);
}
