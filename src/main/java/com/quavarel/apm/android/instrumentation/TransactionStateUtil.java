/*
 * Copies what the instrumentation records from OkHttp 2 objects into a TransactionState. Before
 * sending it takes the URL, headers and body length; after, the status and full body; on an
 * IOException, a negative error code. Both inspect methods catch their own IOException and record
 * it instead of rethrowing.
 */
package com.quavarel.apm.android.instrumentation;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLException;

import okio.BufferedSource;

/**
 * 从请求和响应中取统计数据
 */
public class TransactionStateUtil {
	public static final int UNKNOWN_HOST = -1006;
	public static final int TIMED_OUT = -1001;
	public static final int CANNOT_CONNECT = -1004;
	public static final int SECURE_CONNECTION_FAILED = -1200;
	public static final int UNKNOWN = -1;

	public static void inspectAndInstrument(TransactionState state, Request request) {
		state.url = request.urlString();
		Headers headers = request.headers();
		for (String name : headers.names()) {
			// Headers.get returns the last value for a name, so a header sent twice keeps only its
			// later value.
			state.headers.put(name, headers.get(name));
		}
		try {
			if (request.body() != null) {
				state.bytesSent = request.body().contentLength();
			}
		} catch (IOException e) {
			setErrorCodeFromException(state, e);
		}
	}

	// 读出整个响应体的副本，不消费应用要读的 body
	public static void inspectAndInstrumentResponse(TransactionState state, Response response) {
		state.statusCode = response.code();
		try {
			BufferedSource source = response.body().source();
			// Requesting Long.MAX_VALUE bytes reads the stream to its end into the source's
			// buffer, which the app later reads from, so it still gets the whole body.
			source.request(Long.MAX_VALUE);
			state.bytesReceived = source.buffer().size();
			// clone() copies the buffer, so readUtf8 drains only the copy; a body x=1&y=2 gives
			// bytesReceived 7.
			state.dataReceived = source.buffer().clone().readUtf8();
		} catch (IOException e) {
			setErrorCodeFromException(state, e);
		}
	}

	public static void setErrorCodeFromException(TransactionState state, Exception exception) {
		// Subclasses match as their parent, so SSLHandshakeException gives
		// SECURE_CONNECTION_FAILED; any other exception, or null, gives UNKNOWN.
		if (exception instanceof UnknownHostException) {
			state.errorCode = UNKNOWN_HOST;
		} else if (exception instanceof SocketTimeoutException) {
			state.errorCode = TIMED_OUT;
		} else if (exception instanceof ConnectException) {
			state.errorCode = CANNOT_CONNECT;
		} else if (exception instanceof SSLException) {
			state.errorCode = SECURE_CONNECTION_FAILED;
		} else {
			state.errorCode = UNKNOWN;
		}
	}
}
