/*
 * Wraps an OkHttp 2 Call so each request is measured. The first execute or enqueue creates a
 * TransactionState from the request. A synchronous call ends that state here, either after
 * inspecting the response or on an IOException. An asynchronous call hands the state to
 * CallbackExtension, and cancel and isCanceled pass straight to the wrapped call.
 */
package com.quavarel.apm.android.instrumentation.okhttp2;

import com.quavarel.apm.android.instrumentation.TransactionState;
import com.quavarel.apm.android.instrumentation.TransactionStateUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class CallExtension extends Call {
	private Call impl;
	private Request request;
	private TransactionState transactionState;

	CallExtension(OkHttpClient client, Request request, Call impl) {
		super(client, request);
		this.request = request;
		this.impl = impl;
	}

	@Override
	public Response execute() throws IOException {
		getTransactionState();

		Response response = null;
		try {
			response = impl.execute();
		} catch (IOException e) {
			// The error is recorded and the state ended before rethrowing, so the caller still
			// gets the original IOException.
			error(e);
			throw e;
		}

		checkResponse(response);

		// The response is rebuilt through ResponseBuilderExtension with the same body.
		return new ResponseBuilderExtension(response.newBuilder()).body(response.body()).build();
	}

	@Override
	public void enqueue(Callback responseCallback) {

		getTransactionState();

		impl.enqueue(new CallbackExtension(responseCallback,transactionState));
	}

	@Override
	public void cancel() {
		impl.cancel();
	}

	@Override
	public boolean isCanceled() {
		return impl.isCanceled();
	}

	private void checkResponse(Response response) {
		// The completeness check stops a state that has already ended from being inspected and
		// ended a second time.
		if (!getTransactionState().isComplete()) {
			TransactionStateUtil.inspectAndInstrumentResponse(getTransactionState(), response);
			getTransactionState().end();
		}
	}

	/**
	 * Because of lazy creation, the request is inspected once, however many of execute, enqueue or
	 * error run on this call.
	 */
	private TransactionState getTransactionState() {
		if (transactionState == null) {
			transactionState = new TransactionState();
			TransactionStateUtil.inspectAndInstrument(transactionState, request);
		}

		return transactionState;
	}

	private void error(Exception exception) {
		TransactionState state = getTransactionState();
		TransactionStateUtil.setErrorCodeFromException(state, exception);

		if (!state.isComplete()) {
			state.end();
		}
	}
}
