/*
 * Holds one HTTP exchange's statistics. TransactionStateUtil fills the package-private fields from
 * the request, response or exception, and end() turns them into a logged TransactionData.
 */
package com.quavarel.apm.android.instrumentation;

import com.quavarel.apm.android.AgentLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次请求的统计状态，从创建计时到 end()
 */
public class TransactionState {
	private final long startTime = System.currentTimeMillis();
	private boolean complete;
	String url;
	int statusCode;
	int errorCode;
	long bytesSent;
	long bytesReceived;
	Map<String, String> headers = new HashMap<>();
	String dataReceived;

	public boolean isComplete() {
		return complete;
	}

	// 结束统计；TransactionData.toString() 在后台线程上报记录
	public void end() {
		// end() itself does not check complete; CallbackExtension calls isComplete() first.
		complete = true;
		// Duration runs from construction: created at 1000 ms and ended at 1250 ms gives 250.
		TransactionData data = new TransactionData(url, null, System.currentTimeMillis() - startTime, statusCode, errorCode,
				bytesSent, bytesReceived, null, headers, dataReceived);
		AgentLog.debug("transaction end: " + data);
	}
}
