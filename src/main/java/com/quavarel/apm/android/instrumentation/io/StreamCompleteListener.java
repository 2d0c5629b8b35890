/*
 * Callback pair receiving a StreamCompleteEvent on normal completion or on error.
 */
package com.quavarel.apm.android.instrumentation.io;

public interface StreamCompleteListener {
	void streamComplete(StreamCompleteEvent e);

	void streamError(StreamCompleteEvent e);
}
