// Stand-in for the hidden platform interface com.android.internal.telephony.ITelephony, for compiling only;
// at run time the platform's own interface is loaded.
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall() throws android.os.RemoteException;
}
