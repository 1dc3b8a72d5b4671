package com.lanvatia.core;

/**
 * 
 * SDK常量
 */
public interface AiConstants {
	/**SDK版本号*/
	public static final String sdkVersion = "0.0.1";
	/**录音结束类型-自动*/  
	public static final int STOPTYPE_AUTO = 0;      
	/**录音结束类型-手动*/  
	public static final int STOPTYPE_MANUAL = 1;    
	/**录音结束类型-重置(调用reset(),重置所有状态)*/  
	public static final int STOPTYPE_RESET = 2;    
}
