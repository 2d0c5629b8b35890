/*
 * Sends real requests through the instrumentation by hand. Each URL from the urls property is
 * executed in turn, and its status and body size are printed. The first URL is then enqueued once
 * more to exercise the callback path. Records go to the collector named by apm.server.
 */
package com.quavarel.apm.android;

import com.quavarel.apm.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例：Robolectric 充当 Android 宿主，OkHttp2Instrumentation.newCall 代替调用点改写器的替换。
 * mvn -q test -Dtest=Example -Dapm.server=http://localhost:8081 -Durls=URL1,URL2
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ApmAgent.start(RuntimeEnvironment.getApplication(), "example-secret", "example-key");
        // Set after start() so the agent posts to the collector given on the command line.
        ApmAgent.serverUrl = System.getProperty("apm.server");
        OkHttpClient client = new OkHttpClient();
        // A list such as A,B gives two synchronous calls; urls[0] is reused for the async call
        // below.
        String[] urls = System.getProperty("urls").split(",");
        for (String url : urls) {
            Response response = OkHttp2Instrumentation.newCall(client, new Request.Builder().url(url).build()).execute();
            // Reading bytes() after instrumentation shows the app still receives the full body.
            System.out.println("execute " + url + ": " + response.code() + ", " + response.body().bytes().length + " bytes");
        }
        // enqueue returns at once, and the callback runs later on another thread.
        OkHttp2Instrumentation.newCall(client, new Request.Builder().url(urls[0]).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                System.out.println("enqueue " + request.urlString() + ": " + e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                System.out.println("enqueue " + response.request().urlString() + ": " + response.code() + ", "
                        + response.body().bytes().length + " bytes");
            }
        });
        // 等后台上报结束
        Thread.sleep(3000);
    }
}
