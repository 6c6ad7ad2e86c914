/*
 * Robolectric tests for DataUtils. They cover writes into folders that do not exist yet, reading
 * the data back, null results for missing files and bad input, JSON parsing into HashMap and
 * Object[], and fetching a body from the one-shot HttpOnce server. Each test touches only the
 * app's files folder or a loopback socket.
 */
package alib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import my.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

    @Test
    public void filesAreWrittenIntoNewFoldersAndReadBack() {
        File dir = new File(App.getInstance().getFilesDir(), "a/b");
        byte[] bin = {1, 2, 3};
        assertTrue(DataUtils.binToFile(bin, new File(dir, "x.bin")));
        assertArrayEquals(bin, DataUtils.fileToBin(new File(dir, "x.bin")));
        assertTrue(DataUtils.stringToFile("text", new File(dir, "c/x.txt")));
        assertEquals("text", DataUtils.fileToString(new File(dir, "c/x.txt")));
        // A missing file gives null, not an empty array or an exception, for both the binary
        // reader and the text reader.
        assertNull(DataUtils.fileToBin(new File(dir, "missing")));
        assertNull(DataUtils.fileToString(new File(dir, "missing")));

        // The asset is copied into a folder that has to be created first, and the expected text
        // keeps its trailing newline.
        DataUtils.assetToFile("sample.txt", new File(dir, "d/sample.txt"));
        assertEquals("asset data\n", DataUtils.fileToString(new File(dir, "d/sample.txt")));
    }

    @Test
    public void textRoundTripsAndEmptyBase64IsNull() {
        String text = "caf\u00e9 \u65e5\u672c";
        assertEquals(text, DataUtils.bytesToString(DataUtils.stringToBytes(text)));
        assertNull(DataUtils.bytesToString(null));
        assertNull(DataUtils.decodeBase64Reversed(null));
        assertNull(DataUtils.decodeBase64Reversed(""));
    }

    @Test
    public void parseJsonNestsMapsAndArraysAndSkipsComments() {
        // The "//" inside the URL string must survive while the whole comment line is dropped;
        // numbers come back as Integer, so assertEquals(1, ...) holds.
        Object parsed = DataUtils.parseJson("{\n  // a comment line\n  \"a\": [1, {\"url\": \"http://x.example/y\"}]\n}");
        assertTrue(parsed instanceof HashMap);
        Object[] a = (Object[]) ((HashMap) parsed).get("a");
        assertEquals(1, a[0]);
        assertEquals("http://x.example/y", ((HashMap) a[1]).get("url"));
        assertArrayEquals(new Object[] {"p", 2}, (Object[]) DataUtils.parseJson("[\"p\", 2]"));
        // Truncated input yields null instead of a partial map.
        assertNull(DataUtils.parseJson("{\"a\": "));
    }

    @Test
    public void fetchBytesReturnsBodyAndNullForShortBody() throws Exception {
        byte[] body = "hello".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(body, DataUtils.fetchBytes(HttpOnce.serve(body, 5), false, 2000, 2000, 0));
        // A Content-Length of 9 promises four more bytes than the five sent before the server
        // closes, so the short body makes the fetch return null.
        assertNull(DataUtils.fetchBytes(HttpOnce.serve(body, 9), false, 2000, 2000, 0));
    }
}
