/*
 * Public entry point of the ad SDK. init checks that an asset file can be read and that an app key
 * and a channel id are set, then starts a config loader thread, an init thread and a launch task.
 * The ready flag gates createShortcutAd and showListAd, which throw until an init has passed its
 * checks. release cancels the launch task, resets the report flags, clears the offer cache, shuts
 * down HTTP and lets init run again. List ad views are created here and released with
 * releaseListAdView.
 */
package com.landara.sdk;

import java.io.InputStream;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.landara.sdk.activity.LandaRaActivity;

/**
 * 通用广告接口
 */
public final class LandaRa {
	/**
	 * Holds the LaunchTask started by the latest init so that release can cancel it.
	 */
	private static volatile AsyncTask initTask;
	private static int seed = 102;
	private static final short[] decodeTable = { 18, 28, -58, -124, -1109,
			-1122, -1113, -1041, -1164, -1115, -1157, -1102, -1126, -1109,
			-1106, -1107, -1089, -1132, -1125, -1107, -1109, -1111, -1126,
			-1113, -1042, -1186, -1101, -1111, -26995, 4665, -911, -7509,
			-11899, 3463, 31443, -1124, -1112, -1109, -1103, -1117, -1125,
			-1092, -1125, -1129, -1084, -1117, -1105, -1125, -1112, -1103,
			-1119, 11936, -13085, 6748, 1201, 4665, 19068, -1177, -1124, -1112,
			-1109, -1107, -1126, -1092, -1125, -1105, -1055, -1166, -1109,
			-1131, -1030, -28887, 320, -653, -7816, 10470, 19831, -1130, -1112,
			-1098, -1127, -1111, -31443, 4929, 3314, 107, -10813, 12759, -3078,
			605, -5883, -2932, 26682, -1156, -1112, -1109, -1075, -1158, -1092,
			-1125, -1105, -1055, -1171, -1117, -1107, -1123, -1036, -1171,
			-1124, -1111, -1118, -1097, -1131, -1108, -1037, -1124, -1112,
			-1109, -1107, -1126, -1092, -1125, -1105, -1055, -1166, -1109,
			-1131, -1109, -1122, -1113, -1117, -1103, -1101, -1157, -1102,
			-1126, -1109, -1106, -1107, -1089, -1132, -1125, -1107, -1109,
			-1111, -1126, -1113, -1042, -1186, -1101, -1111, -26995, 4665,
			-911, -7509, -11899, 3463, 31443, -1124, -1112, -1109, -1103,
			-1117, -1125, -1092, -1125, -1129, -1082, -1127, -1112, -1107,
			-1106, -1132 };

	/**
	 * Builds a string of 42 - i chars. The first char is -28297 - k, and each later char is the
	 * previous one minus the next table entry, from index 133 - j onward, minus 1112.
	 */
	private static String decodeString(int i, int j, int k) {
		int index = 132 - j;
		int length = 42 - i;
		short table[] = decodeTable;
		int value = -28297 - k;
		char chars[] = new char[length];
		int last = length - 1;
		int pos = 0;
		if (table == null) {
			value = ((value - last) - 1112);
		}
		do {
			chars[pos] = (char) value;
			if (pos++ == last) {
				return new String(chars);
			}
			index++;
			value = ((value - table[index]) - 1112);
		} while (true);
	}

	/**
	 * release resets only initStarted, so ready stays true once any init has passed its checks.
	 */
	private static volatile boolean ready = false;
	private static volatile boolean initStarted = false;
	
	/**
	 * Set only through setStartedByGuide, which LandaRaGuide.init calls before init.
	 */
	static volatile boolean startedByGuide = false;

	/**
	 * 获取ListAdView
	 * 
	 * @param context
	 */
	public static View createListAdView(Context context) {
		return new AdListView(context, decodeString(35, 129, -28405));
	}

	/**
	 * 获取ListAdView
	 * 
	 * @param context
	 */
	public static View createListAdView(Context context, int backgroundColor, int itemColor) {
		return new AdListView(context, decodeString(35, 129, -28405), backgroundColor, itemColor);
	}

	/**
	 * 创建快捷方式广告
	 * 
	 * @param ctx
	 */
	public static void createShortcutAd(Context ctx) {
		if (!ready) {
			throw new RuntimeException(decodeString(11, 48, 10829));
		}
		try {
			// Failures in the shortcut are swallowed so that a shortcut ad cannot crash the host
			// app.
			AppOfferManager.createShortcut(ctx);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * 初始化广告服务，该方法必须在主线程中调用
	 * 
	 * @param ctx
	 */
	public static void init(Context ctx) {
		// Only the first call after start, or the first after a release, does any work; later
		// calls return at once.
		if (!initStarted) {
			try {
				InputStream input = ctx
						.getAssets()
						.open(decodeString(LandaRa.decodeTable[1] + 1, LandaRa.decodeTable[0], -28396));
				// Opening the asset and reading 8 bytes only shows that it exists and is readable.
				// The bytes are discarded, and any failure becomes a RuntimeException.
				input.read(new byte[8]);
				input.close();
			} catch (Exception e) {
				throw new RuntimeException(decodeString(7, 82, 0));
			}
			AppOfferManager.init(ctx);
			if (StringUtils.isBlank(AppOfferManager.getAppKey())) {
				throw new RuntimeException(decodeString(1, 0, -28362));
			}
			if (StringUtils.isBlank(AppOfferManager.getChannelId())) {
				throw new RuntimeException(decodeString(0, 123, -28362));
			}
			// Both flags are set only after the checks above, so an init that throws can be
			// called again.
			initStarted = true;
			ready = true;
			new ConfigLoader(ctx).start();
			new AdInitThread(ctx).start();
			// The task runs with a single TRUE argument, and its handle is kept for release to
			// cancel.
			initTask = new LaunchTask(ctx).execute(new Boolean[] { Boolean.TRUE });
		}
	}

	static void setStartedByGuide(){
		startedByGuide = true;
	}
	/**
	 * 有广告页面后请调用该方法释放资源，如退出时
	 * 
	 * @param ctx
	 */
	public static void release(Context ctx) {
		initStarted = false;
		if (initTask != null) {
			try {
				// A failure to cancel is printed, not thrown, so the cleanup below still runs.
				initTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ReportSender.resetFlags();
		AppOfferManager.clearCache(ctx);
		HttpUtils.shutdown();
	}

	public static void releaseListAdView(View view) {
		// refreshHandler is a static field, so clearing it affects every AdListView, not just this
		// one. Exceptions here, such as a null loadTask, are swallowed.
		if (view != null && view instanceof AdListView) {
			try {
				AdListView adView = (AdListView) view;
				AdListView.refreshHandler = null;
				adView.loadTask.cancel(true);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 打开列表广告页面
	 * 
	 * @param ctx
	 */
	public static void showListAd(Context ctx) {
		if (!ready) {
			throw new RuntimeException(decodeString(11, 48, 10829));
		}
		Intent intent = new Intent();
		// seed is 102 and is not changed in this class, so seed & 191 is 38 and seed & 191 & 31 is
		// 6.
		intent.putExtra(decodeString(seed & 191, 3, -28413), decodeString(seed & 191, seed & 191 & 31, -28405));
		intent.setClass(ctx, LandaRaActivity.class);
		ctx.startActivity(intent);
	}
}
