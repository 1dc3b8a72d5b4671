/*
 * Exposes two actions to JavaScript. "init" answers success at once; "share" sends a title, text
 * and base64 image to QQ, Qzone, WeChat or WeChat Moments. share validates the arguments, strips
 * any header before the first comma of the image and maps the platform name to a SHARE_MEDIA
 * value; shareTo then hands off to ShareManager and the social service. Results arrive through the
 * postShare listener or through a broadcast registered in initialize, and both map a status code
 * onto the callback in cb_share. The lifecycle overrides forward resume and pause to
 * MobclickAgent, so the statistics session follows the activity.
 */
package com.lanvatia.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lanvatia.thirdparty.ShareManager;
import com.lanvatia.thirdparty.ThirdPartyUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 友盟统计插件
 */
public class UmengAnalyticsPlugin extends CordovaPlugin{

	private static final String TAG = UmengAnalyticsPlugin.class.getName();

	private static final String INIT = "init";
	private static final String SHARE = "share";

	/** js回调通道（初始化） */
	private CallbackContext cb_init;
	/** js回调通道（分享） */
	private CallbackContext cb_share;

	private IntentFilter intentFilter;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
		super.execute(action, args, cb);
		if(action.equals(INIT)) {	// 初始化
			cb_init = cb;
			cb_init.success();
		} else if(action.equals(SHARE)){	// 分享
			// cb_share is replaced on each share; both result paths read the field when they fire,
			// so a result from an earlier share goes to the latest callback.
			cb_share = cb;
			share(args);
		} else {
			return false;
		}
		return true;
	}

	/** 分享 */
	private void share(JSONArray args){
		try {
			if (args != null && args.getJSONObject(0) != null) {
				final JSONObject obj = args.getJSONObject(0);
				if (!obj.isNull("platformType") && !TextUtils.isEmpty(obj.getString("platformType"))) {

					// optString returns "" for an absent title, content or img, so those fields
					// are optional and reach shareTo as empty strings.
					String platformType = obj.optString("platformType");
					// 分享信息
					String title = obj.optString("title");
					String content = obj.optString("content");
					String img = obj.optString("img");// base64编码
					// base64编码，去除头部信息
					if (img.contains(",")) {
						if (img.indexOf(",") >= img.length() - 1) {
							cb_share.error("无效的图片资源（invalid base64）");
							return;
						}
						img = img.substring(img.indexOf(",") + 1);
					}
					SHARE_MEDIA platform = null;
					// Platform names are compared case-sensitively; for example, "QQ" or "Wechat"
					// reaches the unsupported branch.
					if ("qq".equals(platformType)){
						platform = SHARE_MEDIA.QQ;
					}
					else if ("qqZone".equals(platformType)){
						platform = SHARE_MEDIA.QZONE;
					}
					else if ("wechat".equals(platformType)){
						platform = SHARE_MEDIA.WEIXIN;
					}
					else if("wechatCircle".equals(platformType)){
						platform = SHARE_MEDIA.WEIXIN_CIRCLE;
					}
					else {
						cb_share.error("不支持的平台");
						return;
					}
					shareTo(platform, title, content, img);
				} else {
					cb_share.error("缺少必要参数");
				}
			} else {
				cb_share.error("缺少必要参数");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			cb_share.error("缺少必要参数");
		}
	}

	/** 分享至指定平台 */
	private void shareTo(SHARE_MEDIA sharePlatform, String shareTitle,String shareFeatures, String shareImgBase64) {
		ThirdPartyUtil.createSocialService().getConfig().closeToast();

		ShareManager.share(cordova.getActivity(), sharePlatform, shareTitle,shareFeatures,shareImgBase64);
		// The listener maps eCode the same way the broadcast receiver maps stCode. A Cordova
		// callback sent without keepCallback finishes after its first result, so if both paths
		// report, only the first reaches JavaScript.
		ThirdPartyUtil.createSocialService().postShare(cordova.getActivity(), sharePlatform,new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				if (eCode == 200) {
					cb_share.success("分享成功");
				} else if(eCode == -101) {
					cb_share.error("分享失败，该平台没有授权");
				} else {
					cb_share.error("分享失败或取消");
				}
			}
		});
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The filter holds this one action; the receiver is attached to the activity here and
		// detached in onDestroy.
		intentFilter = new IntentFilter();
		// 微信结果回调广播
		intentFilter.addAction("com.lanvatia.thirdparty.wechatCallback");
		//注册广播
		if(broadcastReceiver != null)
			cordova.getActivity().registerReceiver(broadcastReceiver, intentFilter);
		//开启应用时调用
		MobclickAgent.onResume(cordova.getActivity());
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		//关闭应用时调用
		MobclickAgent.onPause(cordova.getActivity());
	}
	
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		//开启应用时调用
		MobclickAgent.onResume(cordova.getActivity());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//反注册广播
		if(broadcastReceiver != null)
			cordova.getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 *  广播接收器
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(cb_share != null){
				// A missing stCode defaults to 0, which lands in the failure-or-cancel branch.
				int stCode  = intent.getIntExtra("stCode", 0);
				// 反馈分享结果
				if(stCode == 200) {
					cb_share.success("分享成功");
				} else if(stCode == -101) {
					cb_share.error("分享失败，该平台没有授权");
				} else {
					cb_share.error("分享失败或取消");
				}
			}
		}
	};
	
}
