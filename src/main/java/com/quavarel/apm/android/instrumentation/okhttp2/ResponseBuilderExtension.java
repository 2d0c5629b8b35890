/*
 * Forwards body() and build() to the wrapped Response.Builder. body() returns the wrapper, so
 * calls chain before build() produces the Response.
 */
package com.quavarel.apm.android.instrumentation.okhttp2;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

/**
 * 包装 Response.Builder，把响应体交回应用
 */
public class ResponseBuilderExtension {
	private Response.Builder impl;

	public ResponseBuilderExtension(Response.Builder impl) {
		this.impl = impl;
	}

	public ResponseBuilderExtension body(ResponseBody body) {
		impl.body(body);
		return this;
	}

	public Response build() {
		return impl.build();
	}
}
