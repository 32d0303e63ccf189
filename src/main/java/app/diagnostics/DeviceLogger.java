/*
 * Singleton that holds log file paths and assembles crash reports. setLogDir must run before the
 * path getters, hasTraceFile, hasLogFile or getTraceLog, because the paths are static fields that
 * stay null until then and new File(null) throws. getTraceLog reads the stack.trace file through
 * readStream, then appends app info and a system report. That report is built from Build fields
 * and the output of cat on /proc/cpuinfo and /proc/meminfo, run through runCommand.
 */
package app.diagnostics;

import android.os.Build;
import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;

import app.device.protocol.ByteUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceLogger {
    private static DeviceLogger instance;
    private static String appDir;
    private static String traceFilePath;
    private static String logFilePath;

    private String readCpuInfo() {
        return this.runCommand("cat /proc/cpuinfo");
    }

    public static synchronized DeviceLogger getInstance() {
        if (instance == null) {
            instance = new DeviceLogger();
        }
        return instance;
    }

    private String readMemInfo() {
        return this.runCommand("cat /proc/meminfo");
    }

    private String buildDeviceInfo() {
        return "\n\nDevice INFO\nModel:" + getDeviceModel() + "\nOS Version:" + Build.VERSION.INCREMENTAL + "\nAnderoid Version:" + Build.VERSION.RELEASE + "API-" + Build.VERSION.SDK_INT + "\nCpu Abi:" + Build.CPU_ABI + "\nCpu Abi2:" + Build.CPU_ABI2 + "\nHardware:" + Build.HARDWARE;
    }

    public DeviceLogger setLogDir(String directory) {
        appDir = directory;
        traceFilePath = appDir + File.separator + "stack.trace";
        logFilePath = appDir + File.separator + "gcm.log";
        // Returns the shared instance rather than this, which allows chaining straight after
        // getInstance().
        return instance;
    }

    public boolean hasTraceFile() {
        return new File(traceFilePath).exists();
    }

    public void clearTraceLog() {
        File file = new File(traceFilePath);
        if (file.exists()) {
            file.delete();
        }

    }

    public String getTraceFilePath() {
        return traceFilePath;
    }

    public String getDeviceModel() {
        String manufacturer = getManufacturer();
        String model = Build.MODEL;
        // Prefixes the manufacturer unless the model already starts with it, ignoring case. For
        // example, manufacturer "vendor" with model "X1" gives "Vendor X1", while model "Vendor
        // X1" returns just capitalize(model).
        return !model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? this.capitalize(manufacturer) + " " + model : this.capitalize(model);
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public String getLogDir() {
        return appDir;
    }

    public String buildSystemReport() {
        return this.buildDeviceInfo() + "\n\nCPU INFO\n" + this.readCpuInfo() + "\n\nMEMORY INFO\n" + this.readMemInfo();
    }

    private String buildAppInfo(String versionName, String versionCode) {
        // The version name and code are joined with no separator.
        return "\n\nAPP INFO\nApp Version:" + versionName + versionCode + "\nAPI Version:" + ByteUtil.formatVersion(PPPP_APIs.ms_verAPI);
    }

    private String capitalize(String s) {
        if (s != null && s.length() != 0) {
            char first = s.charAt(0);
            // Only the first character changes. A first letter that is already uppercase returns s
            // unchanged, and null or empty input gives an empty string.
            return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
        } else {
            return "";
        }
    }

    private String runCommand(String cmd) {
        try {
            // Reads standard output to its end without checking the exit code or the error stream.
            // An IOException from exec is logged and null is returned, which buildSystemReport
            // concatenates as the text null.
            return this.readStream(Runtime.getRuntime().exec(cmd).getInputStream()).toString();
        } catch (IOException ioException) {
            Log.e("AppAnalysis", "------ get " + cmd + " IOException " + ioException.getMessage());
            return null;
        }
    }

    public boolean hasLogFile() {
        return new File(logFilePath).exists();
    }

    /**
     * title and message become the version name and code in buildAppInfo. Returns null when no
     * trace file exists. Otherwise the result always ends with app and system info, even if
     * reading the trace failed and that part is empty.
     */
    public StringBuilder getTraceLog(String title, String message) {
        StringBuilder trailString = new StringBuilder();

        if (this.hasTraceFile()) {
            File traceFile = new File(this.getTraceFilePath());

            try {
                FileInputStream inputStream = new FileInputStream(traceFile);
                trailString = this.readStream(inputStream);
                inputStream.close();
            } catch (FileNotFoundException fileNotFoundException) {
                Log.e("AppAnalysis", "getTraceLog FileNotFoundException, " + fileNotFoundException.getMessage());
            } catch (IOException ioException) {
                Log.e("AppAnalysis", "getTraceLog IOException, " + ioException.getMessage());
            }

            return trailString.append(this.buildAppInfo(title, message)).append(this.buildSystemReport());
        }

        return null;
    }

    /**
     * Appends every line followed by a newline, decoding with the default charset. On an
     * IOException it returns the lines read so far. The reader, and with it the underlying stream,
     * is closed in every case.
     */
    private StringBuilder readStream(InputStream inputStream) {
        StringBuilder result = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));


        try {
            while (true) {
                String line;
                if (null != (line = bufferedReader.readLine())) {
                    result.append(line).append("\n");
                    continue;
                }

                break;
            }

            return result;
        } catch (IOException ioException) {
            Log.e("AppAnalysis", "getStringFromInputStream IOException, " + ioException.getMessage());
            return result;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException ioException) {
                Log.e("AppAnalysis", "getStringFromInputStream IOException, " + ioException.getMessage());
            }


        }
    }
}
