/*
 * Checks the OkHttp 2 instrumentation end to end under Robolectric. One MockWebServer plays the
 * app's backend and a second plays the collector, so finished exchanges arrive there as form
 * POSTs. The tests compare what the app receives with the decoded record, and check error-code
 * mapping and cancellation.
 */
package com.quavarel.apm.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavarel.apm.android.ApmAgent;
import com.quavarel.apm.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OkHttp2InstrumentationTest {
	private final MockWebServer app = new MockWebServer();
	private final MockWebServer collector = new MockWebServer();

	@Before
	public void setUp() throws IOException {
		app.start();
		collector.start();
		// Each test queues one collector reply; its text, saved, is what record() later looks for
		// in the agent's log.
		collector.enqueue(new MockResponse().setBody("saved"));
		// The secret and key contain +, = and /, so the assertions prove they survive form
		// encoding; URLDecoder would turn an unencoded + into a space.
		ApmAgent.start(RuntimeEnvironment.getApplication(), "s3cr+t=", "k/y+");
		ApmAgent.serverUrl = "http://" + collector.getHostName() + ":" + collector.getPort();
	}

	@After
	public void tearDown() throws IOException {
		app.shutdown();
		collector.shutdown();
	}

	private Call newCall(String path) {
		// Each call goes through OkHttp2Instrumentation.newCall, so it is wrapped as rewritten app
		// code would be.
		return OkHttp2Instrumentation.newCall(new OkHttpClient(), new Request.Builder().url(app.url(path)).build());
	}

	// 收集端收到的一条记录；Agent 记下收集端的回复
	private Map<String, String> record() throws Exception {
		// Waits up to 10 seconds for the POST sent from the agent's background thread.
		RecordedRequest post = collector.takeRequest(10, TimeUnit.SECONDS);
		assertEquals("POST /record/save.json HTTP/1.1", post.getRequestLine());
		// The POST can arrive before the agent has logged the collector's reply. This loop polls
		// the log up to 500 times at 10 ms, about 5 seconds.
		for (int i = 0; i < 500 && !ShadowLog.getLogsForTag("APM_AGENT").toString().contains("保存记录：saved"); i++) {
			Thread.sleep(10);
		}
		assertTrue(ShadowLog.getLogsForTag("APM_AGENT").toString().contains("保存记录：saved"));
		Map<String, String> fields = new HashMap<>();
		for (String pair : post.getBody().readUtf8().split("&")) {
			// Splitting at the first = only keeps any later = in the value; URLDecoder then turns
			// %2B back into +.
			String[] field = pair.split("=", 2);
			fields.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
		}
		return fields;
	}

	@Test
	public void executeGivesWholeBodyAndPostsRecord() throws Exception {
		app.enqueue(new MockResponse().setResponseCode(201).setBody("x=1&y=2"));
		Response response = newCall("/list?a=1&b=2").execute();
		assertEquals(201, response.code());
		// The body is still whole, although the instrumentation already read it to count its size.
		assertEquals("x=1&y=2", response.body().string());
		Map<String, String> record = record();
		assertEquals("s3cr+t=", record.get("appSecret"));
		assertEquals("k/y+", record.get("appKey"));
		// The query string stays in the URL. The body x=1&y=2 gives responseSize 7 and arrives
		// intact, though it contains & and =.
		assertEquals(app.url("/list?a=1&b=2").toString(), record.get("record.url"));
		assertEquals("201", record.get("record.statusCode"));
		assertEquals("7", record.get("record.responseSize"));
		assertEquals("x=1&y=2", record.get("record.result"));
	}

	@Test
	public void recordIsPostedOnceHoweverOftenLogged() throws Exception {
		// TransactionData is built directly with null headers; logging it twice must still produce
		// exactly one POST.
		TransactionData data = new TransactionData("http://a/", null, 1, 200, 0, 0, 2, null, null, "ok");
		data.toString();
		data.toString();
		assertEquals("ok", record().get("record.result"));
		// Any second POST would be taken within 1 second; null means none came.
		assertNull(collector.takeRequest(1, TimeUnit.SECONDS));
	}

	@Test
	public void enqueueGivesWholeBodyToCallback() throws Exception {
		app.enqueue(new MockResponse().setBody("async body"));
		final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
		newCall("/async").enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// Failures go into the same queue, so a failing call shows up as exception text
				// instead of a timeout.
				bodies.add(e.toString());
			}

			@Override
			public void onResponse(Response response) throws IOException {
				bodies.add(response.body().string());
			}
		});
		assertEquals("async body", bodies.poll(10, TimeUnit.SECONDS));
		// The app's callback and the record see the same full body.
		assertEquals("async body", record().get("record.result"));
	}

	@Test
	public void failureReachesAppAndErrorCodeFollowsKind() throws Exception {
		// With the backend shut down, execute fails to connect and throws to the app; with no
		// response, the record's status stays 0.
		app.shutdown();
		IOException failure = null;
		try {
			newCall("/").execute();
			fail();
		} catch (IOException e) {
			failure = e;
		}
		assertEquals("0", record().get("record.statusCode"));
		// The exception the app received is mapped again here. The other kinds are built directly,
		// and SSLHandshakeException maps like its parent SSLException.
		assertEquals(TransactionStateUtil.CANNOT_CONNECT, errorCode(failure));
		assertEquals(TransactionStateUtil.UNKNOWN_HOST, errorCode(new UnknownHostException()));
		assertEquals(TransactionStateUtil.TIMED_OUT, errorCode(new SocketTimeoutException()));
		assertEquals(TransactionStateUtil.SECURE_CONNECTION_FAILED, errorCode(new SSLHandshakeException("")));
		assertEquals(TransactionStateUtil.UNKNOWN, errorCode(new IOException()));
	}

	private int errorCode(Exception e) {
		// A fresh state starts with errorCode 0, so the result comes only from the mapping.
		TransactionState state = new TransactionState();
		TransactionStateUtil.setErrorCodeFromException(state, e);
		return state.errorCode;
	}

	@Test
	public void cancelReachesRealCall() {
		Call call = newCall("/");
		// Cancelling before execute must show on the wrapper, so the cancel reaches the call it
		// wraps.
		call.cancel();
		assertTrue(call.isCanceled());
	}
}
