/*
 * Lets StreamCompleteListeners be registered with, and removed from, an event source.
 */
package com.quavarel.apm.android.instrumentation.io;

public interface StreamCompleteListenerSource {
	void addStreamCompleteListener(StreamCompleteListener listener);
	void removeStreamCompleteListener(StreamCompleteListener listener);
}
