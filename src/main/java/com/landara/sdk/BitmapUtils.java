/*
 * Holds two bitmap helpers: scaling a bitmap to a target width and/or height while keeping its
 * aspect ratio, and finding the platform's multiple-choice indicator drawable. On older API levels
 * that drawable is found by names that decodeString builds at run time from decodeTable.
 */
package com.landara.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

public final class BitmapUtils {
	private static final byte[] decodeTable = { 75, -88, 71, -62, 14, -17, 22,
			-22, 1, 10, -7, 18, -6, -15, 4, 5, -3, -2, 8, 13, -10, 14, -3, -6,
			-5 };

	/**
	 * Builds a string of j + 7 bytes, turned into chars with high byte 0. The first byte is 100 -
	 * k, and each later byte adds the next table entry to the previous one, starting at index i +
	 * 5. Callers must keep i + j + 10 below the table length of 25.
	 */
	private static String decodeString(int i, int j, int k) {
		int length = j + 7;
		int value = 100 - k;
		byte table[] = decodeTable;
		int index = i + 4;
		byte bytes[] = new byte[length];
		int last = length - 1;
		int pos = -1;
		if (table == null) {
			value = last + value;
		}
		do {
			pos++;
			index++;
			bytes[pos] = (byte) value;
			if (pos == last) {
				return new String(bytes, 0);
			}
			value += table[index];
		} while (true);
	}

	// 缩放bitmap到指定尺寸
	public static Bitmap scaleBitmap(Bitmap oBmp, double toWidth, double toHeight) {
		Bitmap result;
		// Both sizes non-positive gives null. A single non-positive size is derived from the other
		// to keep the aspect ratio: for a 200x100 bitmap with toWidth 0 and toHeight 50, the width
		// becomes 50 / 100 * 200 = 100.
		if (toWidth <= 0 && toHeight <= 0) {
			result = null;
		} else {
			if (toWidth <= 0) {
				int width = oBmp.getWidth();
				toWidth = toHeight / oBmp.getHeight() * width;
			}
			result = Bitmap.createScaledBitmap(oBmp, (int) toWidth,
					(int) (toHeight <= 0 ? toWidth / oBmp.getWidth() * oBmp.getHeight() : toHeight), true);
		}
		return result;
	}

	/**
	 * 获取多选框背景
	 */
	public static Drawable getIndicatorDrawable(Context ctx) {
		int drawableId = 0;
		// On API 10 and below the resource is looked up by name in the system resources. Newer
		// versions resolve it from the theme attribute listChoiceIndicatorMultiple.
		if (Integer.parseInt(Build.VERSION.SDK) <= 10) {
			Resources res = Resources.getSystem();
			int i = -decodeTable[12];
			int j = -decodeTable[17];
			String name = decodeString(i, j, j);
			int k = -decodeTable[8];
			byte offset = decodeTable[8];
			String defType = decodeString(k, offset, offset - 1);
			String defPackage = decodeString(decodeTable[4], decodeTable[8] - 1, -decodeTable[16]);
			drawableId = res.getIdentifier(name, defType, defPackage);
		} else {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = ctx.getApplicationContext().getTheme();
			theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple,
					typedValue, true);
			drawableId = typedValue.resourceId;
		}
		return ctx.getResources().getDrawable(drawableId);
	}
}
