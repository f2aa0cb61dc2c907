/*
 * Builds a diagnostics zip under Robolectric and checks that its device.txt carries the thermal
 * zone lines, a performance_hint entry and a listed system feature with its version.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.FeatureInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Test
    public void deviceReportCarriesTheThermalSection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device lists its features; Robolectric starts with none (and answers null).
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        // The report is expected to write this version in hex, as 0x403000.
        vulkan.version = 0x403000;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
        // The performance report is passed as null, so the device section is built without any
        // engine report.
        File zip = Diagnostics.build(app, new File(app.getCacheDir(), "diag"), null);
        try (ZipFile z = new ZipFile(zip)) {
            String device = new String(z.getInputStream(z.getEntry("device.txt")).readAllBytes(),
                StandardCharsets.UTF_8);
            assertTrue(device, device.contains("thermal_zone") && device.contains("\nperformance_hint=")
                && device.contains("android.hardware.vulkan.version=0x403000"));
        }
    }
}
