/*
 * Estimates a device's year class from total memory, core count and maximum CPU frequency, and
 * caches the estimate for the process. getYearClass computes it once through yearFromMemoryLimit,
 * which buckets memory and refines the two lowest buckets with core count or CPU frequency. When
 * memory reads as -1 it falls back to medianYearClass, which takes the median of separate core,
 * frequency and memory estimates.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

public class DeviceYearClass {
	/**
	 * Null until the first getYearClass call; volatile so the double-checked read outside the lock
	 * sees a fully written value.
	 */
	private static volatile Integer cachedYearClass = null;

	private static int yearFromMemoryLimit(Context ctx) {
		long ram = DeviceInfo.getTotalMemory(ctx);
		if (ram == -1) {
			return medianYearClass(ctx);
		}
		// Example: 1 GB with a max frequency of 1200000 takes the second branch and returns 2011;
		// the same memory at 1300000 or more returns 2012.
		if (ram <= 768L * 1024 * 1024) {
			if (DeviceInfo.getCoreCount() <= 1) {
				return 2009;
			} else {
				return 2010;
			}
		} else if (ram <= 1024L * 1024 * 1024) {
			long freq = DeviceInfo.getMaxCpuFreq();
			if (freq < 1300000) {
				return 2011;
			} else {
				return 2012;
			}
		} else if (ram <= 1536L * 1024 * 1024) {
			long freq = DeviceInfo.getMaxCpuFreq();
			if (freq >= 1800000) {
				return 2013;
			} else {
				return 2012;
			}
		} else if (ram <= 2048L * 1024 * 1024) {
			return 2013;
		} else if (ram <= 3072L * 1024 * 1024) {
			return 2014;
		} else if (ram <= 5120L * 1024 * 1024) {
			return 2015;
		} else {
			return 2016;
		}
	}

	/**
	 * The Context from the first call decides the cached value for all later calls, and a -1 from
	 * medianYearClass is cached too.
	 */
	public static int getYearClass(Context context) {
		if (cachedYearClass == null) {
			synchronized (DeviceYearClass.class) {
				if (cachedYearClass == null) {
					cachedYearClass = yearFromMemoryLimit(context);
				}
			}
		}
		return cachedYearClass;
	}

	private static int medianYearClass(Context context) {
		ArrayList<Integer> arrayList = new ArrayList<>();
		addYear(arrayList, yearFromCores());
		addYear(arrayList, yearFromCpuFreq());
		addYear(arrayList, yearFromTotalMemory(context));
		if (arrayList.isEmpty()) {
			return -1;
		}
		Collections.sort(arrayList);
		// An odd count takes the middle value; with two values, e.g. 2008 and 2012, it returns
		// 2008 + 4 / 2 = 2010.
		if ((arrayList.size() & 1) == 1) {
			return arrayList.get(arrayList.size() / 2);
		} else {
			int size = arrayList.size() / 2 - 1;
			return arrayList.get(size) + ((arrayList.get(size + 1) - arrayList.get(size)) / 2);
		}
	}

	private static int yearFromCpuFreq() {
		long maxFreq = DeviceInfo.getMaxCpuFreq();
		if (maxFreq == -1) {
			return -1;
		}
		if (maxFreq <= 528000) {
			return 2008;
		}
		if (maxFreq <= 620000) {
			return 2009;
		}
		if (maxFreq <= 1020000) {
			return 2010;
		}
		if (maxFreq <= 1220000) {
			return 2011;
		}
		if (maxFreq <= 1520000) {
			return 2012;
		}
		if (maxFreq <= 2020000) {
			return 2013;
		}
		return 2014;
	}

	private static void addYear(ArrayList<Integer> arrayList, int i) {
		if (i != -1) {
			arrayList.add(i);
		}
	}

	private static int yearFromCores() {
		int totalCores = DeviceInfo.getCoreCount();
		if (totalCores < 1) {
			return -1;
		}
		if (totalCores == 1) {
			return 2008;
		}
		if (totalCores <= 3) {
			return 2011;
		}
		return 2012;
	}

	private static int yearFromTotalMemory(Context ctx) {
		long mem = DeviceInfo.getTotalMemory(ctx);
		if (mem <= 0) {
			return -1;
		}
		if (mem <= 192L * 1024 * 1024) {
			return 2008;
		}
		if (mem <= 290L * 1024 * 1024) {
			return 2009;
		}
		if (mem <= 512L * 1024 * 1024) {
			return 2010;
		}
		if (mem <= 1024L * 1024 * 1024) {
			return 2011;
		}
		if (mem <= 1536L * 1024 * 1024) {
			return 2012;
		}
		if (mem <= 2048L * 1024 * 1024) {
			return 2013;
		}
		return 2014;
	}
}
