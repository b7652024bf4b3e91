package com.almevio.common;

import java.util.Locale;

public class StorageUtil {

	/**
	 * Kilobytes given as decimal text, in bytes (1 KB = 1024 bytes).
	 */
	public static long kb2byte(String kiloBytes) {
		// "2" gives 2048. Surrounding spaces are trimmed, and text that is not a whole number
		// throws NumberFormatException.
		return Long.parseLong(kiloBytes.trim()) * 1024;
	}

	/**
	 * e.g. "1.5 GiB"; si selects 1000-based units (kB, MB, ...) instead of 1024-based ones.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// This is the largest power of unit not above bytes. For example, 1536 with 1024 gives exp
		// 1 and the result "1.5 KiB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
