package app.net.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import kotlin.Version;
import kotlin.collections.ArraysKtKt;

import org.junit.Test;

import java.io.File;

public class HelpersTest {

    @Test
    public void md5KeepsLeadingZeros() throws Exception {
        // A digest that starts with zero bytes. The hex string must stay 32 characters, with its
        // leading zeros kept.
        assertEquals("00588556f1209c6c3e80751f30d26c27", Md5Hasher.INSTANCE.md5("udid481"));
    }

    @Test
    public void versionOrderAndIndexOfNull() {
        // Versions compare field by field as numbers, so 1.10 is above 1.9.255.
        assertTrue(new Version(1, 10, 0).compareTo(new Version(1, 9, 255)) > 0);
        // A null element matches a null search value.
        assertEquals(1, ArraysKtKt.indexOf(new String[]{"a", null, "b"}, null));
        assertEquals(-1, ArraysKtKt.indexOf(new String[]{"a"}, null));
        assertEquals(2, ArraysKtKt.indexOf(new String[]{"a", null, "b"}, "b"));
    }

    @Test
    public void readTextClosesTheFile() throws Exception {
        File file = File.createTempFile("udid", ".txt");
        file.deleteOnExit();
        FileText.INSTANCE.writeText(file, "abc");
        assertEquals("abc", FileText.INSTANCE.readText(file));
        // /proc/self/fd lists this process's open descriptors on Linux. No entry may resolve to
        // the file once the read has finished.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
