/*
 * Holds the measurements of one network transaction and uploads them to the APM server. The stored
 * data is the URL, carrier, time, status and error codes, byte counts, headers and the received
 * body. Calling toString starts the upload: the first call on a record launches a thread that runs
 * saveRecord. saveRecord reads the static settings in ApmAgent and the device details from
 * DeviceInfo, form-encodes them and POSTs them to the record/save.json path on the server.
 * ApmAgent.start should therefore have set the context, key and secret before any record is
 * printed.
 */
package com.quavarel.apm.android.instrumentation;

import com.quavarel.apm.android.AgentLog;
import com.quavarel.apm.android.ApmAgent;
import com.quavarel.apm.android.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 统计数据
 */
public class TransactionData {
	private long timestamp; // 自己在构造函数赋值的
	private String url;
	private String carrier;
	private long time;
	private int statusCode;

	// errorCode的读写需要加锁
	private Object errorCodeLock = new Object();
	/**
	 * Read and written under errorCodeLock by getErrorCode and setErrorCode.
	 */
	private int errorCode;
	private long bytesSent; // 发送的数据
	private long bytesReceived; // 收到的数据
	private String appData;
	private Map<String , String> headers;
	private String dataReceived;
	/**
	 * compareAndSet in toString flips this flag from false to true once, so only the first caller
	 * starts an upload, even when threads race.
	 */
	private final AtomicBoolean saved = new AtomicBoolean(); // 每条记录只上报一次

	public TransactionData(String url, String carrier, long time, int statusCode, int errorCode, long bytesSent, long bytesReceived, String appData,
	            Map<String , String> headers,String dataReceived) {
	        super();
	        this.url = url;
	        this.carrier = carrier;
	        this.time = time;
	        this.statusCode = statusCode;
	        this.errorCode = errorCode;
	        this.bytesSent = bytesSent;
	        this.bytesReceived = bytesReceived;
	        this.appData = appData;
	        this.headers=headers;
	        this.dataReceived=dataReceived;
	        // Creation time in epoch milliseconds. It is not sent by saveRecord and is not part of
	        // asList.
	        this.timestamp = System.currentTimeMillis();
	    }
	
	public Map<String, String> getHeaders() {
	    return headers;
	}
		public String getUrl() {
		return url;
	}

	public String getCarrier() {
		return carrier;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getErrorCode() {
		synchronized (errorCodeLock) {
			return errorCode;
		}
	}

	public void setErrorCode(int errorCode) {
		synchronized (errorCodeLock) {
			this.errorCode = errorCode;
		}
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	public String getAppData() {
		return appData;
	}

	/**
	 * The list order is fixed: url, carrier, time, statusCode, errorCode, bytesSent,
	 * bytesReceived, appData. Numbers are boxed as Long or Integer, and headers, dataReceived and
	 * timestamp are left out.
	 */
	public List<Object> asList() {
		ArrayList<Object> r = new ArrayList<>();
		r.add(url);
		r.add(carrier);
		r.add(time);
		r.add(statusCode);
		r.add(errorCode);
		r.add(bytesSent);
		r.add(bytesReceived);
		r.add(appData);
		return r;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getTime() {
		return time;
	}
	
	public String getDataReceived() {
	    return dataReceived;
	}

	/**
	 * The copy is built through the constructor rather than super.clone. It has the same field
	 * values and headers map, but it gets a new timestamp and its own unsaved flag, so it can
	 * upload again.
	 */
	@Override
	public TransactionData clone() {
		return new TransactionData(url, carrier, time, statusCode, errorCode, bytesSent, bytesReceived, appData,headers,dataReceived);
	}

	@Override
	public String toString() {
	    // 第一次调用时在后台线程中把记录上报到服务器
	    if (saved.compareAndSet(false, true)) new Thread(){
	        @Override
	        public void run() {
	            // The upload runs off the caller's thread so toString does not wait on the
	            // network. An IOException is only logged, and there is no retry because saved is
	            // already true.
	            try {
	                saveRecord();
	            } catch (IOException e) {
	                e.printStackTrace();
	                AgentLog.debug("保存记录报错");
	            }
	        }
	    }.start();
	    
	    AgentLog.debug("保存记录toString");
	    // Each header becomes "key= k and value= v&". For example, {a=1} gives "key= a and value=
	    // 1&", and a null map gives an empty string.
	    String params="";
	    if(headers != null){
	        for(String s : headers.keySet()){
	            params+= "key= "+ s + " and value= " + headers.get(s)+"&";
	        }
	    }
		// The result lists url, time, statusCode and dataReceived in braces, then the header pairs
		// after "params:".
		return "{" + "url='" + url + '\'' + ", time=" + time + ", statusCode=" + statusCode   +", getData = "+ dataReceived+" }"+"params:"+params;
	}
	
    private void saveRecord() throws IOException {
        AgentLog.debug("saveRecord");
        // Values are UTF-8 URL-encoded, except network, version code, OS name and OS version,
        // which go in as they are. String.valueOf turns a null secret, key, version name or result
        // into the text "null" before encoding.
        String recordAppSecret=URLEncoder.encode(String.valueOf(ApmAgent.appSecret), "UTF-8");
        String recordAppKey=URLEncoder.encode(String.valueOf(ApmAgent.appKey), "UTF-8");
        String recordUrl=URLEncoder.encode(url, "UTF-8");
        String recordNetwork=DeviceInfo.getNetWorkType(ApmAgent.appContext);
        String recordAppVersion=URLEncoder.encode(String.valueOf(DeviceInfo.getVersionName(ApmAgent.appContext)), "UTF-8");//name
        String recordVersionCode=DeviceInfo.getVersionCode(ApmAgent.appContext);//code
        String recordModel=URLEncoder.encode(DeviceInfo.getMobileType(), "UTF-8");
        String recordOsName="Android";
        String recordOsVersion= DeviceInfo.getAndroidVersion();
        String recordResponseTime=String.valueOf(time);
        String recordResponseSize=String.valueOf(bytesReceived);
        String recordStatusCode=String.valueOf(statusCode);
        String recordCrash="false";
        String recordResult=URLEncoder.encode(String.valueOf(dataReceived), "UTF-8");
        
        URL saveUrl = new URL(ApmAgent.serverUrl + "/record/save.json");
        HttpURLConnection conn=(HttpURLConnection) saveUrl.openConnection();  
        conn.setRequestMethod("POST");      
        conn.setConnectTimeout(10 * 1000);//设置超时连接时间，单位毫秒
        conn.setReadTimeout(2000);//设置读取数据的超时  
        conn.setDoOutput(true);  
  
        AgentLog.verbose("recordAppVersion:"+recordAppVersion);
        AgentLog.verbose("recordVersionCode:"+recordVersionCode);
        
        // Name=value pairs are joined by & in a fixed order that ends with record.versionCode.
        StringBuffer params = new StringBuffer();  
        params.append("appSecret").append("=").append(recordAppSecret)  
            .append("&").append("appKey")  
            .append("=").append(recordAppKey)
            .append("&").append("record.url")
            .append("=").append(recordUrl)
            .append("&").append("record.network")
            .append("=").append(recordNetwork)
            .append("&").append("record.versionName")
            .append("=").append(recordAppVersion)
            .append("&").append("record.model")
            .append("=").append(recordModel)
            .append("&").append("record.osName")
            .append("=").append(recordOsName)
            .append("&").append("record.osVersion")
            .append("=").append(recordOsVersion)
            .append("&").append("record.responseTime")
            .append("=").append(recordResponseTime)
            .append("&").append("record.responseSize")
            .append("=").append(recordResponseSize)
            .append("&").append("record.statusCode")
            .append("=").append(recordStatusCode)
            .append("&").append("record.crash")
            .append("=").append(recordCrash)
            .append("&").append("record.result")
            .append("=").append(recordResult)
            .append("&").append("record.versionCode")
            .append("=").append(recordVersionCode)
            ;
        // getBytes with no argument uses the platform default charset.
        byte[] bytes = params.toString().getBytes();   
        try {
            conn.getOutputStream().write(bytes);  
            // getInputStream sends the request and waits for the reply. It throws on an HTTP error
            // status, and that exception reaches the thread's catch. The reply is decoded as GBK
            // only for the log line.
            InputStream inStream=conn.getInputStream();  
            AgentLog.debug("保存记录："+(new String(readInputStream(inStream), "gbk")));
        } finally {
            // This runs whether writing or reading succeeded or threw.
            conn.disconnect(); // 关闭输出、输入和错误流及连接
        }
    }
 
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. An
     * empty stream yields an empty array.
     */
    private  byte[] readInputStream(InputStream inStream) throws IOException {   
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();   
        byte[] buffer = new byte[1024];   
        int len = 0;   
        while( (len=inStream.read(buffer)) !=-1 ){   
            outStream.write(buffer, 0, len);   
        }   
        byte[] data = outStream.toByteArray();   
        outStream.close();   
        inStream.close();   
        return data;   
    }
    
}
