/*
 * Tests DriverStore against ZIP packages built in the app's cache. One valid package is imported,
 * listed, selected and deleted. A set of broken packages must each be refused with its own error
 * message, and none may leave anything in the store. zip() builds the packages from name and
 * content pairs, elf() supplies the library header, and refused() runs the import and compares the
 * text of the thrown IOException.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriverStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates one instance per test method, so each test gets a new store over the test
     * application.
     */
    private final DriverStore store = new DriverStore(app);

    /** An ELF header: 64-bit little-endian, the given e_machine (183 aarch64, 62 x86-64). */
    private static byte[] elf(int machine) {
        byte[] b = new byte[64];
        // Bytes 0 to 3 are the ELF magic, byte 4 = 2 selects 64-bit and byte 5 = 1 little-endian.
        // Byte 18 is the low byte of e_machine; 183 becomes the byte -73, which is still the right
        // bit pattern.
        b[0] = 0x7f; b[1] = 'E'; b[2] = 'L'; b[3] = 'F'; b[4] = 2; b[5] = 1; b[18] = (byte) machine;
        return b;
    }

    private static String meta(String extra) {
        // The extra text is placed right before the closing brace, so it must start with a comma.
        // An empty extra gives metadata with no minApi.
        return "{\"name\": \"Turnip\", \"driverVersion\": \"24.1\", \"libraryName\": \"vulkan.ad.so\"" + extra + "}";
    }

    /** A ZIP of alternating entry names and contents (String or byte[]). */
    private File zip(Object... entries) throws IOException {
        File f = File.createTempFile("drv", ".zip", app.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            // Entries are read in pairs, so an odd count throws. A name ending in "/" with empty
            // content gives a directory entry.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object v = entries[i + 1];
                out.write(v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v);
            }
        }
        return f;
    }

    private void refused(File zip, String expected) {
        try {
            store.importFile(zip);
            // fail() throws an AssertionError, not an IOException, so an accepted package escapes
            // the catch and fails the test.
            fail("accepted " + expected);
        } catch (IOException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    @Test
    public void installsListsSelectsAndDeletesADriver() throws Exception {
        DriverStore.Driver d = store.importFile(zip("turnip/", "", "turnip/meta.json", meta(", \"minApi\": 30"),
            "turnip/vulkan.ad.so", elf(183), "turnip/readme.txt", "ignored"));
        assertEquals(1, store.list().size());
        assertEquals(d.id, store.list().get(0).id);
        assertEquals("Turnip 24.1", store.list().get(0).label());
        assertTrue(new File(store.root(), d.id + "/vulkan.ad.so").isFile());
        store.select(d.id);
        assertEquals(d.id, store.selected());
        store.delete(d.id);
        // Deleting the selected driver resets the selection to the empty string.
        assertEquals("", store.selected());
        assertTrue(store.list().isEmpty());
    }

    @Test
    public void refusesBrokenPackages() throws Exception {
        String ok = meta(", \"minApi\": 30");
        // The cases test, in order: an entry path climbing out with "../", no meta.json, no
        // minApi, minApi 99, an x86-64 library (62), and a library whose name differs from
        // libraryName.
        refused(zip("../meta.json", ok, "vulkan.ad.so", elf(183)), app.getString(R.string.driver_err_format));
        refused(zip("vulkan.ad.so", elf(183)), app.getString(R.string.driver_err_nometa));
        refused(zip("meta.json", meta(""), "vulkan.ad.so", elf(183)),
            app.getString(R.string.driver_err_meta, "meta.json has no minApi"));
        refused(zip("meta.json", meta(", \"minApi\": 99"), "vulkan.ad.so", elf(183)),
            app.getString(R.string.driver_err_meta, "needs Android API 99"));
        refused(zip("meta.json", ok, "vulkan.ad.so", elf(62)),
            app.getString(R.string.driver_err_arch, "vulkan.ad.so"));
        refused(zip("meta.json", ok, "other.so", elf(183)),
            app.getString(R.string.driver_err_nolib, "vulkan.ad.so"));
        assertTrue(store.list().isEmpty());
    }
}
