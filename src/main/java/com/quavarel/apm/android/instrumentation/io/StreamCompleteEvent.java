/*
 * Reports the end of a stream: the bytes transferred, optionally the data read, and the exception
 * if the stream failed. The shorter constructors fill in what is missing. Data is an empty string
 * when only an exception is given, and null when neither data nor an exception is given.
 */
package com.quavarel.apm.android.instrumentation.io;

import java.util.EventObject;

public final class StreamCompleteEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final long bytes;
	private final Exception exception;
	private String data;
	public StreamCompleteEvent(Object source, long bytes, String data, Exception exception) {
		super(source);

		this.data = data;
		this.bytes = bytes;
		this.exception = exception;
	}

	public StreamCompleteEvent(Object source, long bytes, Exception exception) {
		this(source, bytes,"", exception);
	}

	public StreamCompleteEvent(Object source, long bytes, String data) {
		this(source, bytes, data, null);
	}

	public StreamCompleteEvent(Object source, long bytes) {
		this(source, bytes, null, null);
	}

	public String getData() {
		return data;
	}
	
	public long getBytes() {
		return bytes;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * The result depends only on whether an exception was supplied.
	 */
	public boolean isError() {
		if (exception != null) {
			return true;
		}

		return false;
	}
}
