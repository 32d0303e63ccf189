/*
 * Checks the crash-trace cycle of the DeviceLogger instance: a trace file is written into a
 * temporary log directory, read back as a report with version info added, then cleared.
 */
package app.diagnostics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceLoggerTest {
    @Before
    public void dropEarlierTestsSingletons() {
        // Resets the shared singletons so that a logger set up by another test does not carry over
        // into this one.
        app.camera.AppSingletons.reset();
    }


    /** The crash report the main screen offers: the saved trace plus app and device info. */
    @Test
    public void traceLogIsReportedThenCleared() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        DeviceLogger logger = DeviceLogger.getInstance().setLogDir(dir.getPath());
        Files.write(new File(logger.getTraceFilePath()).toPath(), "java.lang.IllegalStateException: boom".getBytes());

        // The two version strings are joined as given, so 1.2 and (34) appear as 1.2(34), and the
        // saved trace text comes first.
        String report = logger.getTraceLog("1.2", "(34)").toString();
        assertTrue(report.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("App Version:1.2(34)"));

        logger.clearTraceLog();
        assertFalse(logger.hasTraceFile());
    }
}
