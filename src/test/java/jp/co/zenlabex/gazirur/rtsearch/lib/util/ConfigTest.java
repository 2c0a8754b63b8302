/*
 * Tests Config reading typed values from a list of property files and from the classpath file that
 * AuthConfig relies on.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTypedValuesAndKeysFromFiles() throws IOException {
        File first = folder.newFile("first.properties");
        File second = folder.newFile("second.properties");
        Files.write(first.toPath(), "count=3\nratio=0.25\nnames=a,b\n".getBytes());
        Files.write(second.toPath(), "big=10000000000\nflag=true\n".getBytes());
        // Both files are read into one Config; getKeys lists keys in file order, first file then
        // second, not in hash order.
        Config config = new Config(Arrays.asList(first.getPath(), second.getPath()));
        config.loadProperties();
        assertEquals(3, config.getInt("count"));
        assertEquals(0.25, config.getDouble("ratio"), 0);
        assertArrayEquals(new String[] {"a", "b"}, config.getStringArray("names"));
        // 10000000000 is past the int range, so it is read with getLong.
        assertEquals(10000000000L, config.getLong("big"));
        assertTrue(config.getBoolean("flag"));
        assertEquals(Arrays.asList("count", "ratio", "names", "big", "flag"), config.getKeys());
    }

    @Test
    public void readsTheSettingsFromTheClassPath() {
        Config config = new Config("rtsearch.properties");
        config.loadPropertiesFromClasspath();
        // The classpath file holds exactly the three server addresses, with inquiryUrl on
        // localhost, which lets the other tests bind local servers on its port.
        assertEquals(Arrays.asList("inquiryUrl", "primaryHost", "stagingHost"), config.getKeys());
        assertTrue(config.getString("inquiryUrl").startsWith("http://localhost:"));
    }
}
