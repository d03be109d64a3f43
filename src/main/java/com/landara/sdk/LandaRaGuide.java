package com.landara.sdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.landara.sdk.service.DownloadService;

/**
 * 引导页广告
 */
public final class LandaRaGuide {
	private static final short[] decodeTable = { 107, -93, -94, -9, 7827,
			18747, -4825, 11012, 7329, 13817, 10866, -18748, 9090, 9046, 9043,
			9009, 9092, 9026, 9059, 9039, 9014, 9092, 9034, 9041, 9047, 8991,
			9105, 9051, 9041, 9057, 8970, 9105, 9058, 9045, 9052, 9031, 9065,
			9042, 8971 };

	/**
	 * Builds 36 - 4*i chars, starting from table index 3*j + 4.
	 */
	private static String decodeString(int i, int j, int k) {
		int index = j * 3 + 4;
		short table[] = decodeTable;
		int length = 36 - i * 4;
		int value = 26410 - k * 4;
		char chars[] = new char[length];
		int last = length - 1;
		int pos = 0;
		if (table == null) {
			value = ((value + last) - 9046);
			index++;
		}
		do {
			chars[pos] = (char) value;
			if (pos++ == last) {
				return new String(chars);
			}
			value = ((value + table[index]) - 9046);
			index++;
		} while (true);
	}

	/**
	 * Set before LandaRa.init runs, so it stays true even if that call throws. Every public
	 * method except init throws while this is false.
	 */
	private static volatile boolean initialized = false;

	/**
	 * 关闭引导页并下载应用
	 * 
	 * @param view
	 */
	public static void finishGuideView(View view) {
		if (!initialized) {
			throw new RuntimeException(decodeString(0, 0, 0));
		}
		// Views not created by getGuideView are ignored.
		if (view instanceof AdCardView) {
			AdCardView guideView = (AdCardView) view;
			// A download starts only if the checkbox is still ticked and an offer is bound to the
			// view.
			if (guideView.checkBox != null && guideView.checkBox.isChecked()
					&& guideView.adInfo != null) {
				Intent service = new Intent(guideView.context,
						DownloadService.class);
				// The offer JSON travels in the action string, prefixed with
				// SdkConstants.GUIDE_ACTION_PREFIX.
				service.setAction(SdkConstants.GUIDE_ACTION_PREFIX
						+ guideView.adInfo.json.toString());
				guideView.context.startService(service);
			}
			try {
				// The load task is cancelled whether or not a download was started.
				guideView.loadTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取推广页
	 * 
	 * @param context
	 */
	public static View getGuideView(Context context) {
		if (!initialized) {
			throw new RuntimeException(decodeString(0, 0, 0));
		}
		return new AdCardView(context);
	}

	/**
	 * 获取推广页
	 * 
	 * @param context
	 */
	public static View getGuideView(Context context, int checkboxHeight) {
		if (!initialized) {
			throw new RuntimeException(decodeString(0, 0, 0));
		}
		return new AdCardView(context, checkboxHeight);
	}

	/**
	 * 初始化推广服务，该方法必须在主线程中调用
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		if (!initialized) {
			initialized = true;
			// The startedByGuide flag is set before LandaRa.init starts its threads and task.
			LandaRa.setStartedByGuide();
			LandaRa.init(context);
		}
	}

	/**
	 * 是否有推荐页
	 */
	public static boolean isShow() {
		if (!initialized) {
			throw new RuntimeException(decodeString(0, 0, 0));
		}
		// True only when offers are enabled and one is selected.
		return AppOfferManager.isEnabled()
				&& AppOfferManager.getSelectedOffer() != null;
	}
}
