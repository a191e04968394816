/*
 * Static helpers for an Android app's screens. They open the app's activities and dialogs through
 * Intents, gate many of those screens on the permission flags held in UserData, build and parse QR
 * codes, start dialer, SMS, gallery and camera intents, load images and convert map coordinates.
 * Permission-gated launchers call hasPermissionsShowToask, which reads UserData through
 * hasPermissions and throttles its own toast. Launchers that wait for a reply use fixed request
 * codes (901, 902, 904, 1111 to 1113), so the calling Activity's onActivityResult has to match on
 * them. Three static fields keep state across calls: the exit-press time, the permission-toast
 * time and one shared ImageLoader.
 */
package com.bralavik.biz.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.bralavik.biz.Activity_Capture;
import com.bralavik.biz.Activity_ConversationList_;
import com.bralavik.biz.Activity_ConvesationGroupChat_;
import com.bralavik.biz.Activity_ConvesationInfo_;
import com.bralavik.biz.Activity_EmployeeInfo_;
import com.bralavik.biz.Activity_EmployeeList_;
import com.bralavik.biz.Activity_ImageBrowser;
import com.bralavik.biz.Activity_Login;
import com.bralavik.biz.Activity_Main_;
import com.bralavik.biz.Activity_MySetting_;
import com.bralavik.biz.Activity_OrderInfo_;
import com.bralavik.biz.Activity_OrderList_;
import com.bralavik.biz.Activity_OrderStoreInfo_;
import com.bralavik.biz.Activity_ServiceAdd_;
import com.bralavik.biz.Activity_ServiceSet_;
import com.bralavik.biz.Activity_StoreInfo_;
import com.bralavik.biz.Activity_UserInfo_;
import com.bralavik.biz.Activity_UserList_;
import com.bralavik.biz.Activity_Wallet_;
import com.bralavik.biz.Dialog_MaintenanceInfo;
import com.bralavik.biz.Dialog_Network;
import com.bralavik.biz.Dialog_Prompt;
import com.bralavik.biz.Dialog_QRCodeGenerate;
import com.bralavik.biz.Dialog_ReplaceStore;
import com.bralavik.biz.Dialog_ServiceAdd;
import com.bralavik.biz.Dialog_UploadingPhoto;
import com.bralavik.biz.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import koc.common.cache.ImageLoader;
import koc.common.utils.CommonUtils;
import koc.common.utils.StringUtils;

import org.json.JSONArray;

/**
 * Every member is static, so the two time stamps and the image loader are shared by every caller
 * in the process, and all calls are expected on the UI thread because they touch views and
 * activities.
 */
public class APPUtils {

	/**
	 * These five values are the only types hasPermissions recognises, and each maps to one
	 * UserData flag; any other int is treated as no permission for non-master users.
	 */
	public final static int USER01_TYPE = 1;// 用户(查看)
	public final static int ORDER01_TYPE = 2;// 订单(查看)
	public final static int STORE01_TYPE = 3;// 门店(查看)
	public final static int STORE02_TYPE = 4;// 门店(设置)
	public final static int STORE03_TYPE = 5;// 员工(管理)

	/****** APPUtils默认控件事件，START ******/
	public static View.OnClickListener CallPhone_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A view without a tag passes an empty string, and CallPhone then substitutes its
			// built-in number, so this listener works on buttons that carry no number.
			CallPhone(v.getContext(), (v.getTag() == null ? "" : v.getTag()
					.toString()));
		}
	};

	/****** APPUtils默认控件事件，END ******/

	/**
	 * 权限检测
	 * 
	 * @param RightCode
	 * @return
	 */
	public static int RightCode_Check(String RightCode) {
		// Result codes are 0 for allowed, 1 for not logged in and 2 for logged in but lacking the
		// code. The login check comes first, so a logged-out master still gets 1. RightCode is
		// matched as a substring of UserData.RightCode.
		int iResult = 0;

		if (!UserData.Login) {// 未登陆
			iResult = 1;
		} else if (!UserData.IsMaster && !UserData.RightCode.contains(RightCode)) {// 非管理员且不包含该操作code
			iResult = 2;
		}

		return iResult;
	}

	/**
	 * 权限检测
	 * 
	 * @param activity
	 * @param RightCode
	 * @return
	 */
	public static boolean RightCode_Check(Activity activity, String RightCode) {
		boolean boolResult = false;

		// Only case 0 returns true. The other cases act and return false, case 1 by opening the
		// login screen and case 2 by finishing the calling activity, so callers should stop their
		// own setup when this is false.
		switch (RightCode_Check(RightCode)) {
		case 0:
			boolResult = true;
			break;
		case 1:
			Login_To(activity);
			break;
		case 2:
			activity.finish();
			break;
		}

		return boolResult;
	}

	/**
	 * 权限检测
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean RightCode_Check(Activity activity) {
		// An empty code is contained in any string, so this overload only tests that the user is
		// logged in, provided UserData.RightCode is set.
		return RightCode_Check(activity, "");
	}

	/**
	 * 关闭APP
	 * 
	 * @param activity
	 */
	private static long longExitTime;

	/**
	 * A back press within 2000 ms of the previous one finishes the activity. Any other press shows
	 * the toast and restarts the window. On the first call longExitTime is 0, so the difference is
	 * huge and the toast is shown.
	 */
	public static void APPExit(Activity activity) {
		if ((System.currentTimeMillis() - longExitTime) <= 2000) {
			try {
				activity.finish();
				// Returning here leaves longExitTime unchanged, so the time is only recorded by a
				// press that shows the toast.
				return;
			} catch (Exception e) {
				// Kills the process only if finish itself threw.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

		CommonUtils.showToask(activity, "再按一次退出"
				+ activity.getResources().getString(R.string.app_name));
		longExitTime = System.currentTimeMillis();
	}

	/**
	 * 网络监测
	 * 
	 * @param context
	 * @return
	 */
	public static boolean Network_Check(Context context) {
		boolean boolResult = false;

		// When there is no network this opens Dialog_Network as a side effect and returns false,
		// so callers only need to skip their request.
		if (!CommonUtils.checkNetState(context)) {
			Network_Tips(context);
		} else {
			boolResult = true;
		}

		return boolResult;
	}

	/**
	 * 用户未打开网络的提醒
	 * 
	 * @param context
	 */
	public static void Network_Tips(Context context) {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity, such as
		// an application context, which Android requires for such starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, Dialog_Network.class);

		context.startActivity(intent);
	}

	/**
	 * 打开维修记录录入窗口
	 * 
	 * @param context
	 */
	public static void Dialog_ServiceAdd_To(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, Dialog_ServiceAdd.class);

		context.startActivity(intent);
	}

	/**
	 * 打开更换门店请求提交
	 * 
	 * @param context
	 */
	public static void Dialog_ReplaceStore_To(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, Dialog_ReplaceStore.class);

		context.startActivity(intent);
	}

	/**
	 * 二维码生成器
	 * 
	 * @param context
	 */
	public static void Dialog_QRCodeGenerate_To(Context context, int Type,
			int tag) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, Dialog_QRCodeGenerate.class);
		intent.putExtra("Type", Type);
		intent.putExtra("Tag_ID", tag);

		context.startActivity(intent);
	}

	/**
	 * 打开照片上传控件
	 * 
	 * @param activity
	 * @param url
	 * @param key
	 * @param id
	 */
	public static void UploadPhoto_To(Activity activity, String url,
			String key, int id) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", url);
		intent.putExtra("key", key);
		// The key is sent twice: as the value of the "key" extra and as the name of the id extra.
		// The receiver reads "key" first and then looks up the id under that name; for example key
		// "StoreID" with id 5 gives key="StoreID" and StoreID=5.
		intent.putExtra(key, id);
		intent.setClass(activity, Dialog_UploadingPhoto.class);

		activity.startActivity(intent);
	}

	/**
	 * 设置
	 * 
	 * @param activity
	 */
	public static void ServiceSet_To(Activity activity) {
		// If the check fails, hasPermissionsShowToask has already shown its throttled toast and
		// nothing is started; every gated launcher below follows this pattern.
		if (APPUtils.hasPermissionsShowToask(activity, STORE02_TYPE)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(activity, Activity_ServiceSet_.class);

			activity.startActivity(intent);
			// overridePendingTransition has to come right after startActivity for the slide-in
			// animation to apply to this transition.
			activity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 打开登陆窗口
	 * 
	 * @param activity
	 */
	public static void Login_To(Activity activity) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(activity, Activity_Login.class);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	/**
	 * 主界面
	 * 
	 * @param activity
	 */
	public static void Main_To(Activity activity) {
		Main_To(activity, 0, false);
	}

	public static void Main_To(Activity activity, int ToPage) {
		Main_To(activity, ToPage, false);
	}

	public static void Main_To(Activity activity, boolean Help) {
		Main_To(activity, 0, Help);
	}

	/**
	 * Every Main_To overload ends here; missing arguments default to ToPage 0 and Help false.
	 */
	public static void Main_To(Activity activity, int ToPage, boolean Help) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("ToPage", ToPage);
		intent.putExtra("Help", Help);
		intent.setClass(activity, Activity_Main_.class);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	/**
	 * 订单车辆信息
	 * 
	 * @param activity
	 * @param OrderID
	 */
	public static void OrderStoreInfo_To(Activity activity, String OrderID) {
		if (APPUtils.hasPermissionsShowToask(activity, ORDER01_TYPE)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("OrderID", OrderID);
			intent.setClass(activity, Activity_OrderStoreInfo_.class);

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 订单列表
	 * 
	 * @param activity
	 */
	public static void OrderList_To(Activity activity) {
		// An empty day is passed through as both StartDay and EndDay, leaving the range to the
		// list screen's own handling of empty values.
		OrderList_To(activity, "");
	}

	/**
	 * 订单列表
	 * 
	 * @param activity
	 * @param ReportDay
	 */
	public static void OrderList_To(Activity activity, String ReportDay) {
		if (APPUtils.hasPermissionsShowToask(activity, ORDER01_TYPE)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(activity, Activity_OrderList_.class);
			// The same day is used for both ends, so a given ReportDay opens a list limited to
			// that single day.
			intent.putExtra("StartDay", ReportDay);
			intent.putExtra("EndDay", ReportDay);

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 会员列表
	 * 
	 * @param activity
	 */
	public static void UserList_To(Activity activity) {
		// -1 is sent as Brand_ID when no brand is chosen.
		UserList_To(activity, -1);
	}

	/**
	 * 会员列表
	 * 
	 * @param activity
	 * @param Brand_ID
	 */
	public static void UserList_To(Activity activity, int Brand_ID) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(activity, Activity_UserList_.class);
		intent.putExtra("Brand_ID", Brand_ID);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	/**
	 * 个人资料
	 * 
	 * @param activity
	 */
	public static void MySetting_To(Activity activity) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(activity, Activity_MySetting_.class);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	/**
	 * 会员信息
	 * 
	 * @param activity
	 * @param UserID
	 */
	public static void MemberInfo_To(Activity activity, String UserID) {
		// Unlike OrderInfo_To there is no permission check and no slide animation; the QR path
		// with the USERINFO keyword reaches this directly.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(activity, Activity_UserInfo_.class);
		intent.putExtra("User_ID", UserID);

		activity.startActivity(intent);
	}

	/**
	 * 门店资料
	 * 
	 * @param activity
	 */
	public static void StoreInfo_To(Activity activity) {
		if (APPUtils.hasPermissionsShowToask(activity, STORE01_TYPE)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(activity, Activity_StoreInfo_.class);

			activity.startActivity(intent);
		}
	}

	/**
	 * This overload sends service_id and service_grade. The no-argument overload below sends
	 * neither, so the screen then falls back to whatever defaults it uses for missing extras.
	 */
	public static void ServiceAdd_To(Activity activity, int service_id,
			int service_grade) {
		if (APPUtils.hasPermissionsShowToask(activity, STORE02_TYPE)) {
			Intent intent;
			intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(activity, Activity_ServiceAdd_.class);
			intent.putExtra("service_id", service_id);
			intent.putExtra("service_grade", service_grade);

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 维修录入
	 * 
	 * @param activity
	 */
	public static void ServiceAdd_To(Activity activity) {
		if (APPUtils.hasPermissionsShowToask(activity, STORE02_TYPE)) {
			Intent intent;
			intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(activity, Activity_ServiceAdd_.class);

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 相机可用检查
	 * 
	 * @return
	 */
	public static boolean isCameraCanUse() {
		// Probes the camera by opening it and releasing it at once. If open throws, for example
		// when the camera is in use or the permission is denied, the result is false. Camera.open
		// returns null on a device without a back camera, and the release call then throws, which
		// also yields false.
		boolean canUse = true;
		android.hardware.Camera mCamera = null;
		try {
			mCamera = android.hardware.Camera.open();
		} catch (Exception e) {
			canUse = false;
		}
		if (canUse) {
			try {
				mCamera.release();
			} catch (Exception e) {
				canUse = false;
			}
		}
		return canUse;
	}

	/**
	 * 扫描二维码
	 * 
	 * @param activity
	 */
	public static void Capture_To(Activity activity) {
		// The probe runs first, so a blocked camera shows the permission toast instead of opening
		// the scanner. The scanner is started for result with code 901, and the decoded text comes
		// back to the caller's onActivityResult.
		if (isCameraCanUse()) {
			try {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(activity.getBaseContext(), Activity_Capture.class);

				activity.startActivityForResult(intent, 901);
				activity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);

			} catch (Exception e) {
				CommonUtils.showToask(activity, "未检测到可用设备");
			}
		} else {
			CommonUtils.showToask(activity, "请打开照相机权限");
		}
	}

	/**
	 * 二维码去白
	 * 
	 * @param srcMatrix
	 * @return
	 */
	public static BitMatrix deleteWhite(BitMatrix srcMatrix) {
		// getEnclosingRectangle gives left, top, width and height of the set bits. The copy shifts
		// them so the rectangle's top-left lands at (0,0); for example [4, 4, 21, 21] gives a 22
		// by 22 matrix read from source rows and columns 4 to 25.
		int[] rec = srcMatrix.getEnclosingRectangle();

		int resWidth = rec[2] + 1;

		int resHeight = rec[3] + 1;

		BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);

		resMatrix.clear();

		for (int i = 0; i < resWidth; i++) {
			for (int j = 0; j < resHeight; j++) {
				if (srcMatrix.get(i + rec[0], j + rec[1]))
					resMatrix.set(i, j);
			}
		}

		return resMatrix;

	}

	/**
	 * 二维码生成
	 * 
	 * @param Result
	 * @param QR_WIDTH
	 * @param QR_HEIGHT
	 * @return
	 */
	public static Bitmap CreateBitmap(String Result, int QR_WIDTH, int QR_HEIGHT) {
		// Returns null when either size is zero or negative, when the text is null or empty, or
		// when encoding throws WriterException.
		Bitmap mBitmap = null;

		if (QR_WIDTH <= 0 || QR_HEIGHT <= 0) {
			return mBitmap;
		}

		try {
			if (!TextUtils.isEmpty(Result)) {
				// 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
				BitMatrix matrix = new QRCodeWriter().encode(Result,
						BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT);

				// 二维矩阵转为一维像素数
				boolean isFirstBlackPoint = false;
				int startX = 0;
				int startY = 0;

				Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
				// The UTF-8 character-set hint makes non-ASCII text, such as Chinese, encode as
				// UTF-8 bytes in the symbol.
				hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
				BitMatrix bitMatrix = new QRCodeWriter().encode(Result,
						BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);

				// Pixels are row-major at index y * width + x; with width 200, the point x=3, y=2
				// lands at 403. Set bits become opaque black and all others opaque white.
				int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
				for (int y = 0; y < QR_HEIGHT; y++) {
					for (int x = 0; x < QR_WIDTH; x++) {
						if (bitMatrix.get(x, y)) {
							// Scanning row by row, the first dark pixel is the top-left corner of
							// the top-left finder pattern, so startX and startY measure the white
							// margin the encoder added on the left and top.
							if (!isFirstBlackPoint) {
								isFirstBlackPoint = true;
								startX = x;
								startY = y;
							}
							pixels[y * QR_WIDTH + x] = 0xff000000;
						} else {
							pixels[y * QR_WIDTH + x] = 0xffffffff;
						}
					}
				}

				// 生成二维码图片的格式，使用ARGB_8888
				mBitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
						Bitmap.Config.ARGB_8888);
				mBitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH,
						QR_HEIGHT);

				// 计算系统左右边退
				int PADDING_SIZE_MIN = 10;
				if (startX > PADDING_SIZE_MIN) {
					int padding_x = startX - PADDING_SIZE_MIN;
					int padding_y = startY - PADDING_SIZE_MIN;

					// Guards against a top margin under 10 px while the left margin is larger,
					// which would give a negative crop origin.
					if (padding_x >= 0 && padding_y >= 0) {
						// Subtracting the padding twice assumes the right and bottom margins equal
						// the left and top ones, which holds for the centred symbol the writer
						// produces.
						int padding_w = QR_WIDTH - padding_x * 2;
						int padding_h = QR_HEIGHT - padding_y * 2;

						mBitmap = Bitmap.createBitmap(mBitmap,
								padding_x, padding_y, padding_w, padding_h);
					}
				}
			}
		} catch (WriterException e) {
			// Encoding throws before any bitmap is assigned, so this path returns null.
			e.printStackTrace();
		}

		return mBitmap;

	}

	/**
	 * 二维码解析
	 * 
	 * @param activity
	 * @param QRCode
	 */
	public static boolean QRCode_Result(Activity activity, String QRCode) {
		boolean boolResult = false;

		// Accepts tokens shaped like #WORD#digits#, with optional '&' and '-' runs before more
		// digits, e.g. "#ORDERINFO#123#" splits into "", "ORDERINFO", "123", "".
		Pattern p = Pattern.compile("#[A-Z]+#[0-9]*[&]*[-]*[0-9]*#");
		// find() collects every matching token in the text, but only the first one is dispatched
		// below.
		Matcher matcher = p.matcher(QRCode);
		List<String> list = new ArrayList<String>();

		while (matcher.find()) {
			list.add(matcher.group());
		}

		String[] rs = list.toArray(new String[0]);

		// toArray never returns null, so in practice the empty case is the one taken, and text
		// with no matching token returns false, leaving the caller to handle it.
		if (rs == null) { // 数组没有元素
		} else if (rs.length <= 0) { // 数组没有长度
		} else { // 进行解析对应的功能
			// The leading '#' makes arr[0] empty, so arr[1] is the keyword and arr[2] the id; an
			// id with no digits, as in "#USERINFO##", keeps its empty entry because the limit of -1
			// keeps trailing empties.
			String[] arr = rs[0].split("#", -1);

			// A keyword that matches the pattern but is not listed only shows the invalid-format
			// toast, yet the method still returns true. True therefore means that a token was
			// found, not that it opened a screen.
			switch (arr[1]) {
			case "USERINFO":
				APPUtils.MemberInfo_To(activity, arr[2]);
				break;
			case "ORDERINFO":
				APPUtils.OrderInfo_To(activity, arr[2]);
				break;
			case "ORDERSTOREINFO":
				APPUtils.OrderStoreInfo_To(activity, arr[2]);
				break;
			default:
				CommonUtils.showToask(activity, "无效的二维码格式");
				break;
			}

			boolResult = true;
		}

		return boolResult;
	}

	/**
	 * 友盟推送数据解析
	 * 
	 * @param UmengCode
	 */
	public static int UmengCode_Result(String UmengCode) {
		// Returns 2 only for "USER" and 0 otherwise, and any unknown code is handled like "ORDER".
		// A null code throws NullPointerException from the string switch.
		int iResult = 0;

		switch (UmengCode) {
		case "ORDER": // 有订单发生变化
			// Sets the Activity_OrderStoreList flag on UserData.Reload; nothing is reloaded here.
			UserData.Reload.Activity_OrderStoreList = true;
			break;
		case "USER": // 有会员发生变化
			iResult = 2;
			UserData.Reload.Fragment_Main_Member = true;
			break;
		default:
			UserData.Reload.Activity_OrderStoreList = true;
			break;
		}

		return iResult;
	}

	/**
	 * 
	 * @param type
	 *            1：用户(查看) 2：订单(查看) 3：门店(查看) 4：门店(设置) 5：员工(管理)
	 * @return true:有此权限 false:无此权限
	 */
	private static boolean hasPermissions(int type) {
		// A master user passes every type without looking at the per-type flags; for other users
		// an unknown type falls through to false.
		boolean boolResult = false;

		if (!UserData.IsMaster) {
			switch (type) {
			case USER01_TYPE:
				boolResult = UserData.IsUSER01;
				break;
			case ORDER01_TYPE:
				boolResult = UserData.IsORDER01;
				break;
			case STORE01_TYPE:
				boolResult = UserData.IsSTORE01;
				break;
			case STORE02_TYPE:
				boolResult = UserData.IsSTORE02;
				break;
			case STORE03_TYPE:
				boolResult = UserData.IsSTORE03;
				break;
			default:
				break;
			}
		} else {
			boolResult = true;
		}

		return boolResult;
	}

	/**
	 * Time of the last permission toast, kept apart from longExitTime.
	 */
	private static long longToaskTime;

	/**
	 * 权限检测，无权限时提示
	 * 
	 * @param activity
	 * @param type
	 *            1：用户(查看) 2：订单(查看) 3：门店(查看) 4：门店(设置) 5：员工(管理)
	 * @return true:有此权限 false:无此权限
	 */

	public static boolean hasPermissionsShowToask(Activity activity, int type) {
		boolean boolResult = false;

		boolResult = hasPermissions(type);

		if (!boolResult) {
			// A denied-permission toast shows at most once in 2 s; its own time stamp, apart from
			// APPExit's, so it neither hides behind a back press nor turns the next one into an exit.
			if ((System.currentTimeMillis() - longToaskTime) > 2000) {
				CommonUtils.showToask(activity, "您无此权限");
				longToaskTime = System.currentTimeMillis();
			}
		}

		return boolResult;
	}

	/**
	 * 员工管理
	 * 
	 * @param activity
	 */
	public static void EmployeeList_To(Activity activity) {
		if (APPUtils.hasPermissionsShowToask(activity, STORE03_TYPE)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(activity, Activity_EmployeeList_.class);

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 员工信息
	 * 
	 * @param activity
	 * @param EmployeeID
	 */
	public static void EmployeeInfo_To(Activity activity, int EmployeeID) {
		if (APPUtils.hasPermissionsShowToask(activity, STORE03_TYPE)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("Employee_ID", EmployeeID);
			intent.setClass(activity, Activity_EmployeeInfo_.class);

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	public static void MaintenanceInfo_To(Activity activity,
			int intMaintenanceID, double dServiceAmt) {
		// Opens the info dialog for a service amount alone. It sends empty name and photo, -1 for
		// the merchandise amount, no stock, an empty unit and editing off, so the dialog is
		// started without waiting for a result.
		MaintenanceInfo_To(activity, intMaintenanceID, "", "", -1, dServiceAmt,
				null, "", false);
	}

	/**
	 * 打开维修项目信息窗口
	 * 
	 * @param activity
	 * @param intMaintenanceID
	 * @param strMerchandiseName
	 * @param strMerchandisePhoto
	 * @param dMerchandiseAmt
	 * @param dServiceAmt
	 * @param jsonarrMerchandiseStock
	 * @param strMerchandiseStockUnit
	 */
	public static void MaintenanceInfo_To(Activity activity,
			int intMaintenanceID, String strMerchandiseName,
			String strMerchandisePhoto, double dMerchandiseAmt,
			double dServiceAmt, JSONArray jsonarrMerchandiseStock,
			String strMerchandiseStockUnit) {
		MaintenanceInfo_To(activity, intMaintenanceID, strMerchandiseName,
				strMerchandisePhoto, dMerchandiseAmt, dServiceAmt,
				jsonarrMerchandiseStock, strMerchandiseStockUnit, false);
	}

	/**
	 * 打开维修项目信息窗口，可编辑库存时等待返回结果
	 * 
	 * @param activity
	 * @param intMaintenanceID
	 * @param strMerchandiseName
	 * @param strMerchandisePhoto
	 * @param dMerchandiseAmt
	 * @param dServiceAmt
	 * @param jsonarrMerchandiseStock
	 * @param strMerchandiseStockUnit
	 * @param boolMerchandiseStockEdit
	 */
	public static void MaintenanceInfo_To(Activity activity,
			int intMaintenanceID, String strMerchandiseName,
			String strMerchandisePhoto, double dMerchandiseAmt,
			double dServiceAmt, JSONArray jsonarrMerchandiseStock,
			String strMerchandiseStockUnit, boolean boolMerchandiseStockEdit) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("MaintenanceID", intMaintenanceID);
		intent.putExtra("MerchandiseName", strMerchandiseName);
		intent.putExtra("MerchandiseAmt", dMerchandiseAmt);
		intent.putExtra("MerchandisePhoto", strMerchandisePhoto);
		// A null stock array is sent as an empty string, so the receiver always finds a String
		// extra.
		intent.putExtra("MerchandiseStock",
				jsonarrMerchandiseStock == null ? "" : jsonarrMerchandiseStock
						.toString());
		intent.putExtra("MerchandiseStockUnit", strMerchandiseStockUnit);
		intent.putExtra("MerchandiseStockEdit", boolMerchandiseStockEdit);
		intent.putExtra("ServiceAmt", dServiceAmt);
		intent.setClass(activity.getBaseContext(), Dialog_MaintenanceInfo.class);

		// Only the editable mode waits for a reply, with request code 902; the read-only mode
		// starts the dialog and returns no result.
		if (boolMerchandiseStockEdit) {
			activity.startActivityForResult(intent, 902);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * 订单信息
	 * 
	 * @param activity
	 * @param OrderID
	 */
	public static void OrderInfo_To(Activity activity, String OrderID) {
		// This launcher is also reached from QRCode_Result for the ORDERINFO keyword, so a scanned
		// order code is checked against the order-viewing permission.
		if (hasPermissionsShowToask(activity, ORDER01_TYPE)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("OrderID", OrderID);
			intent.setClass(activity.getBaseContext(), Activity_OrderInfo_.class);

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 打开钱包
	 * 
	 * @param activity
	 */
	public static void Wallet_To(Activity activity) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(activity.getBaseContext(), Activity_Wallet_.class);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	/**
	 * 拨打电话
	 * 
	 * @param context
	 */
	public static void CallPhone(Context context) {
		CallPhone(context, "");
	}

	/**
	 * 拨打电话，号码为空时拨打默认号码
	 * 
	 * @param context
	 * @param Number
	 */
	public static void CallPhone(Context context, String Number) {
		// A null number does nothing, and an empty one is replaced by the built-in number. The
		// number is used only if StringUtils.isMobileNO accepts it; otherwise the call silently
		// does nothing.
		if (Number != null) {
			if (Number.equals("")) {
				Number = "4001234567";
			}

			if (StringUtils.isMobileNO(Number)) {
				// ACTION_DIAL only opens the dialer with the number filled in and places no call.
				// NEW_TASK allows any Context, including the view's context from
				// CallPhone_OnClickListener.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ Number));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intent);
			}
		}
	}

	/**
	 * 会话列表
	 * 
	 * @param activity
	 */
	public static void ConversationList_To(Activity activity) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(activity, Activity_ConversationList_.class);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	/**
	 * 会话信息
	 * 
	 * @param activity
	 * @param Type
	 * @param Objectid
	 */
	public static void ConversationInfo_To(Activity activity, int Type,
			String Objectid) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(activity, Activity_ConvesationInfo_.class);
		intent.putExtra("Type", Type);
		intent.putExtra("Objectid", Objectid);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	/**
	 * 群组聊天
	 * 
	 * @param activity
	 * @param Type
	 * @param Objectid
	 */
	public static void ConversationGroup_To(Activity activity, int Type,
			String Objectid) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(activity, Activity_ConvesationGroupChat_.class);
		intent.putExtra("Type", 1);
		intent.putExtra("Objectid", Objectid);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	/**
	 * 打开相册
	 * 
	 * @param activity
	 */
	public static void SystemPhoto_To(Activity activity) {
		// Before KitKat the gallery is picked through a chooser with request code 1111, and from
		// KitKat on through the document picker with 1112. The two codes let onActivityResult tell
		// which kind of Uri it received.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// 非4.4及4.4以上版本（包括4.4）
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			activity.startActivityForResult(
					Intent.createChooser(intent, "请选图片"), 1111);
		} else {
			// 4.4及以上版本
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			activity.startActivityForResult(intent, 1112);
		}
	}

	public static void SystemCamera_To(Activity activity, String localCameraPath) {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the full-size photo to localCameraPath instead of returning a
		// thumbnail, so the caller reads the file after request 1113 completes.
		Uri imageUri = Uri.fromFile(new File(localCameraPath));
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// If no app can handle image capture, nothing is started and nothing is shown.
		if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivityForResult(takePictureIntent, 1113);
		}
	}

	public static void Dialog_Prompt_Open(Activity activity, String Text) {
		Dialog_Prompt_Open(activity, null, Text);
	}

	public static void ImageBrowser_To(Activity activity, String path, String url) {
		Intent intent = new Intent(activity, Activity_ImageBrowser.class);
		intent.putExtra("path", path);
		intent.putExtra("url", url);

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	public static void ImageBrowser_To(Activity activity, String url) {
		ImageBrowser_To(activity, "", url);
	}

	public static void Dialog_Prompt_Open(Activity activity, String Title,
			String Text) {
		// Uses request code 904 and sends null button texts, which leaves the button labels to
		// Dialog_Prompt's own handling of missing extras.
		Dialog_Prompt_Open(activity, Title, Text, null, null, 904);
	}

	public static void Dialog_Prompt_Open(Activity activity, String Title,
			String Text, String EnterText, String CancelText, int Request_Code) {

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Text", Text);
		intent.putExtra("Title", Title);
		intent.putExtra("EnterText", EnterText);
		intent.putExtra("CancelText", CancelText);
		intent.setClass(activity, Dialog_Prompt.class);

		// The prompt is always started for result, so the caller learns the choice through
		// onActivityResult with the given Request_Code.
		activity.startActivityForResult(intent, Request_Code);

	}

	/** 新的URL **/

	public static String CreateNewUrl() {
		// Returns a query string of "?" followed by the current milliseconds, so calls made in
		// different milliseconds give different URLs when the string is appended.
		return "?" + System.currentTimeMillis();

	}

	public static void SendMessage(Context context, String Number) {

		// A null or empty number does nothing; otherwise the SMS app opens addressed to the
		// number, and NEW_TASK allows a non-Activity context.
		if (!TextUtils.isEmpty(Number)) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
					+ Number));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(intent);
		}
	}

	/**
	 * Sets the ListView's height to the sum of its items and dividers. Every item is built through
	 * getView with no recycled view, so the cost grows with the item count. The adapter must
	 * already be set, and the list must already have layout params, since their height is
	 * overwritten.
	 */
	public static void setListViewHeight(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// A measure spec of 0 is UNSPECIFIED, so each item reports its natural height without
			// any parent limit.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between items, hence count minus one; an empty adapter has none.
		params.height = totalHeight
				+ (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * 屏蔽手机号
	 * 
	 * @param phone
	 * @return
	 */
	public static String HidePhone(String phone) {
		// 是手机号再修改。截取[3,6]这四个位置字符串，使用 **** 替换
		return !TextUtils.isEmpty(phone) && phone.length() == 11 ? phone
				.substring(0, 3) + "****" + phone.substring(7) : phone;
	}

	/**
	 * 车辆描述组建
	 * 
	 * @param Brand
	 * @param Make
	 * @param Line
	 * @param Model
	 * @param Year
	 * @param Displacement
	 * @param Turbocharge
	 * @param Structure
	 * @param Gearbox
	 * @return
	 */
	public static String CarName(String Brand, String Make, String Line,
			String Model, String Year, String Displacement, String Turbocharge,
			String Structure, String Gearbox) {
		// Parts are joined by single spaces in the fixed order year, brand, make, line, model,
		// displacement, gearbox and body structure, skipping null or empty parts. For example
		// brand "A", model "B", displacement "1.6" and turbocharge "T" give "A B 1.6T".
		String strName = "";

		if (Year != null && !Year.equals("")) {// 年款
			strName += " " + Year + "款";
		}

		if (Brand != null && !Brand.equals("")) {// 品牌
			strName += " " + Brand;
		}

		if (Make != null && !Make.equals("")) {// 厂家
			strName += " " + Make;
		}

		if (Line != null && !Line.equals("")) {// 车系
			strName += " " + Line;
		}

		if (Model != null && !Model.equals("")) {// 车型
			strName += " " + Model;
		}

		if (Displacement != null && !Displacement.equals("")) {// 排量
			strName += " " + Displacement;

			// The turbo suffix is added with no space and only when a displacement exists; on its
			// own it is dropped.
			if (Turbocharge != null && !Turbocharge.equals("")) {// 涡轮
				strName += Turbocharge;
			}
		}

		if (Gearbox != null && !Gearbox.equals("")) {// 变速箱
			strName += " " + Gearbox;
		}

		if (Structure != null && !Structure.equals("")) {// 车身构造
			strName += " " + Structure;
		}

		// Each part adds a leading space, so the first character is cut off; if no part was
		// present the result is the empty string.
		return strName.equals("") ? "" : strName.substring(1);
	}

	/****** 图片加载器，START ******/
	private static ImageLoader mImageLoader = null;

	/**
	 * Hides the image while loading, passes no progress bar, uses cache-only loading set to false
	 * and sends -1 as screenWidth.
	 */
	public static void ImageLoad(boolean Cache, boolean FadeIn, String Value,
			ImageView imageView, int minWidth, int minHeight,
			boolean minSampleSize) {
		// 不显示progressbar
		ImageLoad(Cache, FadeIn, Value, imageView, View.INVISIBLE, null, false,
				minWidth, minHeight, minSampleSize, -1);
	}

	public static void ImageLoad(boolean Cache, boolean FadeIn, String Value,
			ImageView imageView, int ImageVisibility, ProgressBar progressBar,
			int minWidth, int minHeight, boolean minSampleSize, int screenWidth) {
		// Same as the full overload with cache-only loading turned off.
		ImageLoad(Cache, FadeIn, Value, imageView, ImageVisibility,
				progressBar, false, minWidth, minHeight, minSampleSize,
				screenWidth);
	}

	public static void ImageLoad(boolean Cache, boolean FadeIn, String Value,
			ImageView imageView, int ImageVisibility, ProgressBar progressBar,
			boolean isLoadOnlyFromCache, int minWidth, int minHeight,
			boolean minSampleSize, int screenWidth) {
		// One ImageLoader is built lazily from the first ImageView's context and reused by every
		// later call, whatever view or screen they come from; the lazy creation has no locking, so
		// calls are expected on the UI thread.
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(imageView.getContext());
		}

		mImageLoader.DisplayImage(Cache, FadeIn, Value, imageView,
				ImageVisibility, progressBar, isLoadOnlyFromCache, minWidth,
				minHeight, minSampleSize, screenWidth);
	}

	/****** 图片加载器，END ******/

	/**
	 * 原坐标系转百度坐标系
	 * 
	 * @param lat
	 *            原坐标系纬度
	 * @param lon
	 *            原坐标系经度
	 * @return LatLng 百度坐标
	 */
	public static LatLng LocationInfoSourceToBaidu(double lat, double lon) {
		CoordinateConverter converter = new CoordinateConverter();
		// The input is declared as CoordType.COMMON, and the converter returns the point in
		// Baidu's coordinate system.
		converter.from(CoordinateConverter.CoordType.COMMON);
		// sourceLatLng待转换坐标
		LatLng sourceLatLng = new LatLng(lat, lon);
		// from and coord must both be set before convert is called; the LatLng takes latitude
		// first and longitude second.
		converter.coord(sourceLatLng);
		return converter.convert();
	}
}
