package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The device's memory and processors, for DeviceYearClass. -1 means unknown.
 */
final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * Total RAM in bytes.
     */
    static long getTotalMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return -1;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem > 0 ? info.totalMem : -1;
    }

    static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest maximum frequency of the cores, in kHz, as the kernel reports it.
     */
    static long getMaxCpuFreq() {
        long max = -1;
        for (int core = 0; core < getCoreCount(); core++) {
            File file = new File("/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq");
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                if (line != null) {
                    max = Math.max(max, Long.parseLong(line.trim()));
                }
            } catch (IOException | NumberFormatException e) {
                // This core does not report its frequency.
            }
        }
        return max;
    }
}
