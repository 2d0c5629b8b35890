/*
 * Wraps the app's Callback so the shared TransactionState is finished before the app sees the
 * outcome. A failure records its error code and a response is inspected. Then the app's own method
 * gets the same arguments.
 */
package com.quavarel.apm.android.instrumentation.okhttp2;

import com.quavarel.apm.android.instrumentation.TransactionState;
import com.quavarel.apm.android.instrumentation.TransactionStateUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * 包装应用的 Callback：先结束统计，再交给应用
 */
public class CallbackExtension implements Callback {
	private Callback impl;
	private TransactionState transactionState;

	public CallbackExtension(Callback impl, TransactionState transactionState) {
		this.impl = impl;
		this.transactionState = transactionState;
	}

	@Override
	public void onFailure(Request request, IOException e) {
		// The error code is set even if the state is already complete; only end() is guarded.
		TransactionStateUtil.setErrorCodeFromException(transactionState, e);
		if (!transactionState.isComplete()) {
			transactionState.end();
		}
		impl.onFailure(request, e);
	}

	@Override
	public void onResponse(Response response) throws IOException {
		if (!transactionState.isComplete()) {
			// The body is buffered here before impl reads it, so the app still receives it whole.
			TransactionStateUtil.inspectAndInstrumentResponse(transactionState, response);
			transactionState.end();
		}
		impl.onResponse(response);
	}
}
