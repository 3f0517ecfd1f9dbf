// Stand-in for the bracelet's audio-jack link (a device); nothing in the app opens this path.
package com.lannevel.pripheral;

/**
 * Carries frames over the audio jack. While listening, a write goes out and the bracelet's bytes
 * come back through the registered callback.
 */
public class AudioJackChannel {
	public interface DataCallback {
		void onData(byte[] data);
	}

	private DataCallback mCallback;
	private boolean mListening = false;

	public void registerDataCallback(DataCallback callback) {
		mCallback = callback;
	}

	public void startListening() {
		mListening = true;
	}

	public void stopListening() {
		mListening = false;
	}

	/** False when the channel is not listening, so nothing can go out. */
	public boolean write(byte[] data) {
		return mListening;
	}
}
