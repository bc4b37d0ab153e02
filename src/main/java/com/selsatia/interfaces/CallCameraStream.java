package com.selsatia.interfaces;

// Holds the instruction to launch cam stream from Individual cell
public interface CallCameraStream {

	/**
	 * The argument is passed as a plain Object, so each implementer must cast it to the type it
	 * expects.
	 */
	public void onCallCamera(Object obj);
}
