/*
 * Makes the real OkHttp call first, then wraps it, with the client and request, in a CallExtension
 * that the app receives in place of the plain Call.
 */
package com.quavarel.apm.android.instrumentation.okhttp2;

import com.quavarel.apm.android.instrumentation.ReplaceCallSite;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * 编译期调用点改写器用它替换 OkHttpClient.newCall(Request)
 */
public class OkHttp2Instrumentation {
	@ReplaceCallSite
	public static Call newCall(OkHttpClient client, Request request) {
		return new CallExtension(client, request, client.newCall(request));
	}
}
