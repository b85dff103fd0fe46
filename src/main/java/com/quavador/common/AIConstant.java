/*
 * Collects constants for the speech SDK: the server package and bind action that
 * SpeechEngineClient uses to build its explicit service intent, configuration key names, and
 * integer codes for TTS language, result URL inclusion, operation status, speaker-verification
 * modes, message types, result keys, a voice-input action and request code, UI styles and
 * custom-grammar modes. None of them holds state, and every field except the two message-type ints
 * is final.
 */
package com.quavador.common;

/**
 * 开发者可以根据Constant里面的提供的一些常用的键值来设置相关的定制化参数。
 * 这一部分参数可以在AIEngineConfig中进行设置使用
 */
public class AIConstant {

	public static final String APK_NICK_NAME = "quavador_aiservice.imy";
	/**
	 * 远程aidl服务端包名
	 */
	public static final String AISERVER_PACKAGE = "com.quavador.aiserver";
	/**
	 * 绑定远程服务
	 **/
	public static final String INTENT_ACTION_BIND_AIENGINE_SERVICE = "quavador.intent.action.bindQuavaDorService";

	/**
	 * 在cloud mode或hybrid 模式中设置appkey
	 * 
	 * @see com.quavador.AIEngineConfig
	 * */
	public static final String APP_KEY = "appkey";

	/**
	 * 在cloud mode或hybrid 模式中设置secrectkey
	 * 
	 * @see com.quavador.AIEngineConfig
	 * */
	public static final String SECRECT_KEY = "secrectkey";

	/**
	 * 中文语音合成
	 */
	public static final int CN_TTS = 0;

	/**
	 * 英文语音合成
	 */
	public static final int EN_TTS = 1;

	/**
	 * TTS中，返回的结果中不包含完整发音信息的URL地址
	 */
	public static final int EXCLUDE_ATTACH_URL = 0;
	/**
	 * TTS中，返回的结果中包含XML完整发音信息的URL地址
	 */
	public static final int INCLUDE_ATTACH_URL = 1;

	/**
	 * 操作成功
	 */
	public static final int OPT_SUCCESS = 0;
	/**
	 * 操作失败
	 */
	public static final int OPT_FAILED = -1;

	/**
	 * 生成模式：用于声纹注册
	 */
	public static final int SV_MODE_TRAIN = 0;
	/**
	 * 说话人校验模式： 识别为某人
	 */
	public static final int SV_MODE_GENERATE = 1;
	/**
	 * 说话人校验模式： 声音与某人匹配
	 */
	public static final int SV_MODE_DETECT = 2;

	/**
	 * This and the next field are static but not final, so unlike the other constants they can be
	 * reassigned at run time, and every reader sees the change.
	 */
	public static int AIENGINE_MESSAGE_TYPE_JSON = 1;// json协议数据类型
	public static int AIENGINE_MESSAGE_TYPE_BIN = 2;// 二进制数据类型

	/**
	 * 云端类型
	 */
	public static final String TYPE_CLOUD = "cloud";
	/**
	 * 本地类型
	 */
	public static final String TYPE_NATIVE = "native";

	/**
	 * 回调的结果 参考 onResult.data
	 * */
	public static final String RESULT_KEY = "result";

	/****
	 * 语音识别的本地语义关键词 在onResult 中获取
	 ***/
	/**
	 * 本地打车
	 **/
	public static final String RES_KEY_ASSIST = "assist";
	/**
	 * 本地发短信
	 **/
	public static final String RES_KEY_SMS = "sms";
	/**
	 * 本地获取天气
	 **/
	public static final String RES_KEY_WEATHER = "weather";
	/**
	 * 通用结果关键字
	 * **/
	public static final String RES_KEY = "res";

	/**
	 * 启动帮助类
	 */
	public static final String ACTION_VOICE_INPUT = "com.quavador.action.voiceinput";

	/**
	 * 帮助类代码
	 **/
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	/**
	 * 白色背景
	 */
	public static final int STYLE_LIGHT = 1;
	/**
	 * 黑色背景
	 */
	public static final int STYLE_DARK = 0;

	/**
	 * 构建定制语法命令
	 */
	public static final int CUSTOMASR_MODE_GENERATE = 0;

	/**
	 * 返回定义语法模型的识别结果
	 */
	public static final int CUSTOMASR_MODE_ASR = 1;

}
