/*
 * On an uncaught exception, writes the thread name and stack trace to stack.trace in logDir,
 * replacing any earlier file. It then passes the same thread and throwable on to the chained
 * handler.
 */
package app.camera;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Default uncaught-exception handler: writes the stack trace to logDir/stack.trace, which
 * DeviceLogger.getTraceLog reads on the next start, then hands the crash on to the next handler
 * (the one given, else the one installed before).
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final String logDir;
    private final Thread.UncaughtExceptionHandler next;

    public CrashReporter(Activity activity, Class<?> mainClass, Application app, String logDir,
                         Thread.UncaughtExceptionHandler next) {
        this.logDir = logDir;
        // Read once at construction: the default handler in place at that moment, unless a handler
        // is passed in.
        this.next = next != null ? next : Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(logDir, "stack.trace")))) {
            out.println("Thread: " + thread.getName());
            ex.printStackTrace(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (next != null) {
            next.uncaughtException(thread, ex);
        }
    }
}
