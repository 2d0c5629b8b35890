package com.quavarel.apm.android;

import android.content.Context;

/**
 * APM MOBILE领航操作类，暴露可供调用的Agent接口
 */
@SuppressWarnings("unused")
public class ApmAgent {

	// 应用上下文
	public static Context appContext;
	public static String appSecret = "";
	public static String appKey = "";
	// APM服务器地址
	public static String serverUrl = "https://api.apm.example";
	// 版本号
	public final static String VERSION = "1.0.0";

    // 返回当前Agent的版本
	public static String getVersion() {
		return VERSION;
	}

    /**
     * 启动Agent（同步调用）
     * @param context 上下文
     * @param appSecret 应用密钥
     * @param appKey   应用标识
     */
	public static void start(Context context,String appSecret,String appKey) {
		AgentLog.info("ApmAgent start ...");
        // 打印设备信息
        DeviceInfo.print(context);
		ApmAgent.appContext = context;
		ApmAgent.appSecret = appSecret;
		ApmAgent.appKey = appKey;
	}

}
