/*
 * Adapts a purchase-listener style billing API onto GameInterface. Callers get the singleton and
 * call init, then any order overload; all of them end in the six-argument order, which maps the
 * incoming pay code through a fixed table and passes the mapped code to GameInterface.doBilling.
 * The billing callback reports to the stored listener and posts toasts through the Handler built
 * in the constructor. Exit requests go through that same Handler, and the static isHandling flag
 * drops repeat requests until the exit dialog is answered. Static helpers also align a sound
 * settings file and the music stream mute state with GameInterface.isMusicEnabled().
 */
package com.game.pay.mmtog;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class CmgamePay {
	private static final String TAG = "com.game.pay.mmtog.Purchase";
	/**
	 * Created lazily by getInstance; the constructor also rebuilds the static code table and
	 * Handler.
	 */
	private static CmgamePay mInstance = null;
	/**
	 * Static and overwritten by both init methods and by order; toasts and exit dialogs use
	 * whichever activity was stored last.
	 */
	private static Activity mActivity = null;
	private  MMOnPurchaseListener mListener = null;

	private String mMMPayCode = null;
	private String mGPayCode = null;
	/**
	 * Bound to the looper of the thread that ran the constructor; asynexit and asynexitAll read
	 * it, so an instance must exist before they are called.
	 */
	private static Handler mHandler = null;
	/**
	 * Pay codes without an entry here make order return "error" without billing.
	 */
	private static Map<String, String> mCodeInfo;
	private static final int MSG_BILLING_SUCCESS = 0x01;
	private static final int MSG_BILLING_FAIL = 0x02;
	private static final int MSG_BILLING_EXIT = 0x03;
	private static final int MSG_BILLING_EXIT_CALL = 0x04;
	private static final int MSG_BILLING_EXITALL_CALL = 0x05;
	/**
	 * Set when an asynchronous exit is queued; cleared only when the exit dialog is cancelled or
	 * the process is about to terminate.
	 */
	private static boolean isHandling = false;

	public CmgamePay() {
		mCodeInfo = new HashMap<String, String>();
		mCodeInfo.put("30000885010501", "001");
		mCodeInfo.put("30000885010502", "002");
		mCodeInfo.put("30000885010503", "003");
		mCodeInfo.put("30000885010504", "004");
		mCodeInfo.put("30000885010505", "005");
		mCodeInfo.put("30000885010506", "006");
		mCodeInfo.put("30000885010507", "007");
		mCodeInfo.put("30000885010508", "008");
		mCodeInfo.put("30000885010509", "009");
		mCodeInfo.put("30000885010510", "010");
		mCodeInfo.put("30000885010511", "011");
		mCodeInfo.put("30000885010512", "012");
		mCodeInfo.put("30000885010513", "013");
		mCodeInfo.put("30000885010514", "014");
		mCodeInfo.put("30000885010515", "015");
		mCodeInfo.put("30000885010516", "016");
		mCodeInfo.put("30000885010517", "017");
		mCodeInfo.put("30000885010518", "018");
		mCodeInfo.put("30000885010519", "019");
		mCodeInfo.put("30000885010520", "020");
		mCodeInfo.put("30000885010521", "021");
		mCodeInfo.put("30000885010522", "022");
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case MSG_BILLING_SUCCESS:
						Toast.makeText(mActivity, "购买成功！", Toast.LENGTH_SHORT)
								.show();
						break;
					case MSG_BILLING_FAIL:
						Toast.makeText(mActivity, "购买失败！", Toast.LENGTH_SHORT)
								.show();
						break;
					// Posted by exitAll's cancel path two seconds after the dialog, so the process
					// ends even though the user cancelled.
					case MSG_BILLING_EXIT:
						isHandling = false;
						System.exit(0);
						break;
					case MSG_BILLING_EXIT_CALL:
						exit();
						break;
					case MSG_BILLING_EXITALL_CALL:
						exitAll();
						break;
					default:
						break;
					}
				} catch (Exception e) {

				}
			}
		};
	}

	public static CmgamePay getInstance() {
		// Locks on the TAG constant so concurrent first calls build only one instance.
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new CmgamePay();
			}
			return mInstance;
		}
	}

	/**
	 * Stores the activity and initializes GameInterface with it; any failure is only logged, so
	 * callers get no error signal.
	 */
	public static void init(Activity activity) {

		try {
			mActivity = activity;
			GameInterface.initializeApp(mActivity);
			Log.d(TAG, "init isMusicEnabled:" + GameInterface.isMusicEnabled());
		} catch (Exception e) {
			Log.d(TAG, "init error");
			e.printStackTrace();
		}
	}

	// 设置appInfo
	public void setAppInfo(String appName, String versionCode) {
		// Only logs; the arguments are not stored.
		Log.d(TAG, "setAppInfo call");

	}

	// 设置appInfo
	public void setAppInfo(String appName, String versionCode, int param) {
		Log.d(TAG, "setAppInfo new call");
	}

	// 设置超时时间
	public void setTimeout(int connectTimeoutInMillis, int readTimeoutInMillis) {
		Log.d(TAG, "setTimeout call");
	}

	// 获取SDKVersion
	public String getSDKVersion(Context context) {
		Log.d(TAG, "getSDKVersion call");
		// Returns a fixed "1" for any context.
		return "1";
	}

	// 获取errString
	public static String getReason(int returnStatus) {
		Log.d(TAG, "getReason call");
		// Returns the same fixed text for every status code.
		return "成功";

	}

	/**
	 * The context must be an Activity or the cast throws; completion is reported at once with code
	 * 100, without calling GameInterface.
	 */
	public void init(Context context, MMOnPurchaseListener listener) {
		mActivity = (Activity) context;
		mListener = listener;
		Log.d(TAG, "init call");
		if (mListener != null) {
			Log.d(TAG, "init call onInitFinish");
			mListener.onInitFinish(100);
		}
	}

	public void query(Context context, String payCode, String tradeId,
			MMOnPurchaseListener listener) {
		// Only logs; the listener is not called.
		Log.d(TAG, "query 1");

	}

	public void query(Context context, String payCode, MMOnPurchaseListener listener) {
		Log.d(TAG, "query 2");
	}

	public void unsubscribe(Context context, String payCode,
			MMOnPurchaseListener listener) {
		Log.d(TAG, "unsubscribe");

	}

	/**
	 * Each shorter overload forwards to a longer one, replacing orderCount with 1, data with null
	 * and nextCycle with true; the last overload ignores these values anyway.
	 */
	public String order(Context context, String payCode, MMOnPurchaseListener listener) {
		Log.d(TAG, "order");
		return order(context, payCode, 1, listener);
	}

	public String order(Context context, String payCode, int orderCount,
			MMOnPurchaseListener listener) {
		Log.d(TAG, "order2");
		return order(context, payCode, 1, true, listener);
	}

	public String order(Context context, String payCode, int orderCount, boolean nextCycle,MMOnPurchaseListener listener) {
		Log.d(TAG, "order3");
		return order(context, payCode, 1, null, true, listener);
	}

	/**
	 * Returns null once billing has started, with the result arriving later through the listener;
	 * returns "error" at once when the code is unmapped. Example: "30000885010503" maps to "003",
	 * which is billed; an unknown code gives a null mapping, so no billing and no listener call.
	 */
	public String order(Context context, String payCode, int orderCount, String data,
			boolean nextCycle, MMOnPurchaseListener listener) {

		String ret = null;
		Log.d(TAG, "order4");
		// Throws ClassCastException if the context is not an Activity.
		mActivity = (Activity) context;
		// Kept in instance fields that the callback reads later, so a second order before the
		// first result arrives changes what the first callback reports.
		mMMPayCode = payCode;
		mGPayCode = mCodeInfo.get(mMMPayCode);
		mListener = listener;
		Log.d(TAG, "order mGPayCode:" + mGPayCode + " mMMPayCode:" + mMMPayCode);
		if (mMMPayCode != null && mGPayCode != null) {
			GameInterface.doBilling(mActivity, true, true, mGPayCode, null,
					new GameInterface.IPayCallback() {

						@Override
						public void onResult(int resultCode, String billingCode,
								Object extra) {

							Log.d(TAG, "GameInterface.doBilling onResult:"
									+ resultCode + billingCode + " mMMPayCode:"
									+ mMMPayCode);
							String result;

							HashMap<String, String> billingResult = new HashMap<String, String>();
							// The trade id is the local time in milliseconds when the result
							// arrives.
							billingResult.put("TradeID", "" + System.currentTimeMillis());
							billingResult.put("Paycode", mMMPayCode);
							billingResult.put("OrderId", mGPayCode);
							billingResult.put("OrderType", "" + 1);

							// The toast is shown by the Handler, on its looper's thread, rather
							// than inside this callback.
							Message msg = mHandler.obtainMessage();
							// Stays 0 unless resultCode is 1, so the listener sees 0x66 (102) for
							// success and 0 for every other result.
							int fixCode = 0;
							switch (resultCode) {
							case 1:
								result = "购买道具：[" + billingCode + "] 成功！";
								fixCode = 0x66;// 交易成功
								msg.obj = resultCode;
								msg.what = MSG_BILLING_SUCCESS;
								mHandler.sendMessage(msg);

								break;
							default:
								result = "购买道具：[" + billingCode + "] 失败！";
								msg.obj = resultCode;
								msg.what = MSG_BILLING_FAIL;
								mHandler.sendMessage(msg);
								break;
							}

							// Without a listener the toast is the only outcome.
							if (mListener != null) {
								Log.d(TAG, "onBillingFinish:" + fixCode
										+ " mMMPayCode:" + mMMPayCode
										+ " result:" + result);
								mListener.onBillingFinish(fixCode,
										billingResult);
							}
						}
					});
		} else {
			Log.d(TAG, "param error!!!!!! mMMPayCode:" + mMMPayCode);
			ret = "error";
		}
		return ret;
	}

	/**
	 * Confirming the GameInterface exit dialog terminates the process; cancelling clears
	 * isHandling so another exit can be queued.
	 */
	public static void exit() {
		Log.d(TAG, "exit");
		GameInterface.exit(mActivity, new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {

				isHandling = false;
				System.exit(0);
			}

			@Override
			public void onCancelExit() {

				isHandling = false;
			}
		});
	}

	/**
	 * Both dialog answers end the process. Cancelling shows a toast and posts MSG_BILLING_EXIT
	 * 2000 ms later; isHandling stays true during that wait, so asynchronous exit requests are
	 * dropped.
	 */
	public static void exitAll() {
		Log.d(TAG, "exitAll");
		GameInterface.exit(mActivity, new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {

				isHandling = false;
				System.exit(0);
			}

			@Override
			public void onCancelExit() {
				Toast.makeText(mActivity, "正在为您退出....", Toast.LENGTH_SHORT)
						.show();
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_BILLING_EXIT;
				mHandler.sendMessageDelayed(msg, 2 * 1000);
			}
		});

	}

	/**
	 * Debounces exit requests: the first call posts MSG_BILLING_EXIT_CALL 100 ms later and sets
	 * isHandling, and calls made before the dialog is answered do nothing.
	 */
	public static void asynexit() {
		if (!isHandling) {
			Log.d(TAG, "asynexit");
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_BILLING_EXIT_CALL;
			mHandler.sendMessageDelayed(msg, 100);
			isHandling = true;
		}
	}

	/**
	 * Same debouncing as asynexit, but queues the exitAll path.
	 */
	public static void asynexitAll() {
		if (!isHandling) {
			Log.d(TAG, "asynexitAll");
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_BILLING_EXITALL_CALL;
			mHandler.sendMessageDelayed(msg, 100);
			isHandling = true;
		}
	}

	/**
	 * Queries GameInterface twice, once for the log and once for the return value.
	 */
	public static boolean isMusicEnabled() {
		Log.d(TAG, "isMusicEnabled:" + GameInterface.isMusicEnabled());
		return GameInterface.isMusicEnabled();// 是否提供背景音乐服务（true：提供背景音乐服务，false：不提供背景音乐服务)
	}

	/**
	 * Forces the isbgmusicon and issoundon tags in a fixed-path XML file to match
	 * isMusicEnabled(). A tag holding the opposite value is replaced, a matching tag is kept, and
	 * a missing tag is inserted before the closing root tag. Example: with music disabled,
	 * "<issoundon>true</issoundon>" becomes false. Any exception is printed and swallowed.
	 */
	public static void resetGameSoundSetting() {
		try {
			File fileUserDefault = new File(
					"/data/data/com.sjkj.game.sniper/UserDefault.xml");
			if (fileUserDefault.exists()) {
				Log.d(TAG, "resetGameSoundSetting");
				FileInputStream stream = new FileInputStream(fileUserDefault);
				// The buffer is sized from the file length cast to int and filled by a single
				// read.
				byte[] buf = new byte[(int) fileUserDefault.length()];
				stream.read(buf);
				stream.close();
				// Decodes with the platform default charset; the rewrite below encodes with the
				// same default.
				String strUserDefaultData = new String(buf);
				if (GameInterface.isMusicEnabled()) {
					if (strUserDefaultData
							.contains("<isbgmusicon>false</isbgmusicon>")) {
						strUserDefaultData = strUserDefaultData
								.replace(
										"<isbgmusicon>false</isbgmusicon>",
										"<isbgmusicon>true</isbgmusicon>");
						Log.d(TAG, "isbgmusicon true replace");
					} else if (strUserDefaultData
							.contains("<isbgmusicon>true</isbgmusicon>")) {
						Log.d(TAG, "isbgmusicon true");
					} else {
						// If the closing root tag is absent, this replace changes nothing and the
						// tag is not added.
						strUserDefaultData = strUserDefaultData
								.replace(
										"</userDefaultRoot>",
										"<isbgmusicon>true</isbgmusicon></userDefaultRoot>");
						Log.d(TAG, "isbgmusicon true add");
					}
					if (strUserDefaultData
							.contains("<issoundon>false</issoundon>")) {
						strUserDefaultData = strUserDefaultData
								.replace(
										"<issoundon>false</issoundon>",
										"<issoundon>true</issoundon>");
						Log.d(TAG, "issoundon true replace");
					} else if (strUserDefaultData
							.contains("<issoundon>true</issoundon>")) {
						Log.d(TAG, "issoundon true");
					} else {
						strUserDefaultData = strUserDefaultData
								.replace(
										"</userDefaultRoot>",
										"<issoundon>true</issoundon></userDefaultRoot>");
						Log.d(TAG, "issoundon true add");
					}
				} else {
					if (strUserDefaultData
							.contains("<isbgmusicon>true</isbgmusicon>")) {
						strUserDefaultData = strUserDefaultData
								.replace(
										"<isbgmusicon>true</isbgmusicon>",
										"<isbgmusicon>false</isbgmusicon>");
						Log.d(TAG, "isbgmusicon false replace");
					} else if (strUserDefaultData
							.contains("<isbgmusicon>false</isbgmusicon>")) {
						Log.d(TAG, "isbgmusicon false");
					} else {
						strUserDefaultData = strUserDefaultData
								.replace(
										"</userDefaultRoot>",
										"<isbgmusicon>false</isbgmusicon></userDefaultRoot>");
						Log.d(TAG, "isbgmusicon false add");
					}
					if (strUserDefaultData
							.contains("<issoundon>true</issoundon>")) {
						strUserDefaultData = strUserDefaultData
								.replace("<issoundon>true</issoundon>",
										"<issoundon>false</issoundon>");
						Log.d(TAG, "issoundon false replace");
					} else if (strUserDefaultData
							.contains("<issoundon>false</issoundon>")) {
						Log.d(TAG, "issoundon false");
					} else {
						strUserDefaultData = strUserDefaultData
								.replace(
										"</userDefaultRoot>",
										"<issoundon>false</issoundon></userDefaultRoot>");
						Log.d(TAG, "issoundon false add");
					}
				}

				// The file is deleted and recreated, then written with the edited text.
				fileUserDefault.delete();
				fileUserDefault.createNewFile();
				FileOutputStream stream2 = new FileOutputStream(
						fileUserDefault);
				stream2.write(strUserDefaultData.getBytes());
				stream2.close();
			} else {
				// With no existing file, a minimal document is written with both flags set to the
				// isMusicEnabled() value.
				String strUserDefaultData = null;
				if (GameInterface.isMusicEnabled()) {
					strUserDefaultData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<userDefaultRoot><isbgmusicon>true</isbgmusicon><issoundon>true</issoundon></userDefaultRoot>";
				} else {
					strUserDefaultData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<userDefaultRoot><isbgmusicon>false</isbgmusicon><issoundon>false</issoundon></userDefaultRoot>";
				}
				fileUserDefault.createNewFile();
				FileOutputStream stream2 = new FileOutputStream(
						fileUserDefault);
				stream2.write(strUserDefaultData.getBytes());
				stream2.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void testSign() {
		String s = new String(
				"30820274308201dda00302010202042005941c300d06092a864886f70d01010b0500306c310b300906035504061302434e310b3009060355040813025343310b300906035504071302434431193017060355040a13106d6f62696c656669736873747564696f31133011060355040b130a6d6f62696c6566697368311330110603550403130a6d6f62696c65666973683020170d3134313132343034343630325a180f32313134313033313034343630325a306c310b300906035504061302434e310b3009060355040813025343310b300906035504071302434431193017060355040a13106d6f62696c656669736873747564696f31133011060355040b130a6d6f62696c6566697368311330110603550403130a6d6f62696c656669736830819f300d06092a864886f70d010101050003818d0030818902818100a47f8f177e0acee5cae3f533b6883a207b677452734265ed8a4b648905d13ef075c5c4f629a343da6f687c2edb459e6f2193626b56bfa4cd60c2009aa515e0d06008aba182470a064ce4d68caf330f503e4854f45f287ed7f1ab9dff94a6d727d3717685d18c6b177529e8933b151d3205b65c118956a2f44b6b60a4cdcfc9a50203010001a321301f301d0603551d0e0416041471c4f3a29fb3316beccd9429847ff41ea225f952300d06092a864886f70d01010b0500038181009c4de1c955a4dcf56d80938052d927d32b12a321204afd82c37469368adba9596007e8c2771681f2f47ee080e90e65fc5968f2097f4b8d2217b18a31fd7882fa6cd1f49b418997d776d9c6cc68ee4b709ca756c6c4e3b3991e5a4ebdb418914efb3d952e97ca4a65050d25e7103270de6ba700b84a04b9f9849152e14ffafa64");
		byte[] ret = s.getBytes();
		// Concatenating a byte array logs its identity string, not its contents.
		Log.d(TAG, "issoundon false add" + ret);
	}

	/**
	 * Unmutes the music stream when isMusicEnabled() is true and mutes it otherwise.
	 */
	public static void setSystemVolume(Activity activity) {
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		if (GameInterface.isMusicEnabled()) {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
					false);
		} else {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
					true);
		}
	}

	/**
	 * Applies the same mute rule as setSystemVolume.
	 */
	public static void resetSystemVolume(Activity activity) {
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		if (GameInterface.isMusicEnabled()) {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
					false);
		} else {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
					true);
		}
	}
}
