/*
 * Tests CsvUtil.readCSV's field limit, its handling of a missing file and its release of the file,
 * and that AES works only on whole 16-byte blocks.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.zenlabex.gazirur.rtsearch.lib.OpenFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.AuthConfig;

public class ClientUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readCSVSplitsUpToTheLimitAndGivesNullForAMissingFile() throws IOException {
        File csv = folder.newFile("info.csv");
        Files.write(csv.toPath(), "1,10,20,a,b\n2,30,40\n".getBytes());
        // With limit 4, the fourth field keeps the rest of the line, commas included, while a line
        // with three fields stays at three.
        List<ArrayList<String>> lines = CsvUtil.readCSV(csv.getPath(), 4);
        assertEquals(Arrays.asList("1", "10", "20", "a,b"), lines.get(0));
        assertEquals(Arrays.asList("2", "30", "40"), lines.get(1));
        assertEquals(0, OpenFiles.on(csv));
        assertNull(CsvUtil.readCSV(folder.getRoot() + "/none.csv", 4));
    }

    @Test
    public void aesRoundTripsWholeBlocksOnly() {
        byte[] key = AuthConfig.cipherKey.getBytes();
        assertEquals("RRRRRRRR20261216", new String(AES.decrypt(AES.encrypt("RRRRRRRR20261216", key), key)));
        // An 8-byte plaintext is not a whole block and gives null, as does a 5-byte ciphertext on
        // decryption.
        assertNull(AES.encrypt("20261216", key));
        assertNull(AES.decrypt(new byte[5], key));
    }
}
