/*
 * Static helpers that move bytes between app assets, files, strings and HTTP responses, and turn
 * JSON text into plain Java maps and arrays. JSON goes through parseJson, which strips line
 * comments and then converts nested objects to HashMap and nested arrays to Object[] by mutual
 * recursion between toMap and toObjectArray. File and string helpers use UTF-8 and report failure
 * by logging and returning null or false rather than throwing. fetchBytes streams a URL into
 * memory through fetchInto and returns null when the received length does not match the advertised
 * one.
 */
package alib;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import my.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

    /**
     * Converts element by element, recursing so that nested arrays and objects become Object[] and
     * HashMap; strings, numbers and booleans are added unchanged.
     */
    private static Object[] toObjectArray(JSONArray array) throws JSONException {
        ArrayList<Object> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object val = array.get(i);
            if (val instanceof JSONArray) {
                val = toObjectArray((JSONArray) val);
            } else if (val instanceof JSONObject) {
                val = toMap((JSONObject) val);
            }
            ret.add(val);
        }
        return ret.toArray();
    }

    /**
     * Key order is lost because the result is a HashMap; nested values are converted the same way
     * as in toObjectArray.
     */
    private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
        HashMap<String, Object> ret = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = json.get(key);
            if (val instanceof JSONArray) {
                val = toObjectArray((JSONArray) val);
            } else if (val instanceof JSONObject) {
                val = toMap((JSONObject) val);
            }
            ret.put(key, val);
        }
        return ret;
    }

    /**
     * Copies an asset of the App.getInstance() context into file, overwriting it; any failure is
     * only logged, so callers cannot tell whether the copy happened.
     */
    public static void assetToFile(String assetsName, File file) {
        try {
            // Parent directories are created only when the target does not exist yet.
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            Context context = App.getInstance();
            AssetManager assets = context.getResources().getAssets();
            InputStream is = assets.open(assetsName);
            byte[] buf = new byte[4096];
            for (; ; ) {
                int toRead = is.read(buf);
                // read returns -1 at end of stream, which ends the loop.
                if (toRead <= 0) {
                    break;
                }
                fos.write(buf, 0, toRead);
            }
            is.close();
            fos.close();
        } catch (Throwable e) {
            Logger.log("assetToFile:%s", e.toString());
        }
    }

    /**
     * Replaces the file's content and returns true on success; a null array still creates or
     * truncates the file to zero length.
     */
    public static boolean binToFile(byte[] bytes, File file) {
        try {
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                if (bytes != null) {
                    fos.write(bytes);
                }
            } finally {
                fos.close();
            }
            return true;
        } catch (Throwable e) {
            Logger.log("binToFile:%s", e.toString());
            return false;
        }
    }

    /**
     * A null s throws inside the try and so yields null; UTF-8 is always supported by Java.
     */
    public static byte[] stringToBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Throwable e) {
        }
        return null;
    }

    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * A null s becomes null bytes, so binToFile writes an empty file and still returns true.
     */
    public static boolean stringToFile(String s, File file) {
        return binToFile(stringToBytes(s), file);
    }

    /**
     * Undoes a two-step scrambling: the last fifth of the characters (len / 5, rounded down) moves
     * to the front, the string is reversed, and the result is Base64-decoded as UTF-8. With length
     * 10 the tail is 2, so "abcdefghij" becomes "ijabcdefgh", then "hgfedcbaji" before decoding.
     * Malformed Base64 throws IllegalArgumentException, which is not caught here.
     */
    public static String decodeBase64Reversed(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        int len = s.length();
        int tailLength = len / 5;
        int tailStart = len - tailLength;
        String rotated = s.substring(tailStart) + s.substring(0, tailStart);
        String reversed = new StringBuffer(rotated).reverse().toString();
        byte[] bytes = Base64.decode(reversed, Base64.DEFAULT);
        return bytesToString(bytes);
    }

    /**
     * Sizes the buffer from available(), then reads until the stream ends or the buffer is full;
     * once full, read is asked for zero bytes and returns 0, ending the loop. Returns null when
     * the file is missing or reading fails.
     */
    public static byte[] fileToBin(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                int toRead = fis.available();
                byte[] ret = new byte[toRead];
                int offset = 0;
                while (true) {
                    int read = fis.read(ret, offset, toRead - offset);
                    if (read <= 0) {
                        break;
                    }
                    offset += read;
                }
                return ret;
            } finally {
                fis.close();
            }
        } catch (Throwable e) {
            Logger.log("fileToBin:%s", e.toString());
            return null;
        }
    }

    /**
     * Null when fileToBin returns null, because bytesToString passes null through.
     */
    public static String fileToString(File file) {
        return bytesToString(fileToBin(file));
    }

    public static Object parseJson(String s) {
        Object ret = null;
        if (s != null && !s.isEmpty()) {
            // ignore comments in JSON data
            String s2 = s.replaceAll("\\s+//.*", "");
            try {
                // Whitespace-only text makes charAt(0) throw, and the catch turns that, like any
                // parse error, into a null result; text not starting with '{' is tried as an
                // array.
                char firstCh = s2.trim().charAt(0);
                if (firstCh == '{') {
                    JSONObject json = new JSONObject(s2);
                    ret = toMap(json);
                } else {
                    JSONArray json = new JSONArray(s2);
                    ret = toObjectArray(json);
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Returns the whole body, or null when fetchInto reports a length mismatch; IOException from
     * connecting or reading propagates.
     */
    public static byte[] fetchBytes(String url, boolean allowCompress, int connTimeout, int readTimeout,  int maxTimeout) throws IOException {
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        if(fetchInto(fos, url, null, allowCompress, connTimeout, readTimeout, maxTimeout)) {
            return fos.toByteArray();
        }
        return null;
    }

    /**
     * Reports success when the byte count equals Content-Length, or whenever the server sent none.
     * A timeout of 0 keeps the connection default, and maxTimeout caps only the time summed over
     * read, write and progress steps, not connection setup.
     */
    private static boolean fetchInto(OutputStream os, String url, ProgressCallback callback, boolean allowCompress, int connTimeout, int readTimeout,  int maxTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        if (connTimeout != 0) {
            connection.setConnectTimeout(connTimeout);
        }
        if (readTimeout != 0) {
            connection.setReadTimeout(readTimeout);
        }
        // Asking for identity encoding keeps the body byte count comparable to Content-Length,
        // which the final check relies on.
        if (!allowCompress) {
            connection.setRequestProperty("Accept-Encoding", "identity");
        }
        connection.connect();
        if (callback != null) {
            // The status is read before getInputStream, so the callback has it even if
            // getInputStream then throws for an error status.
            callback.responseCode = connection.getResponseCode();
        }
        int fileLength = connection.getContentLength();
        // download the file
        InputStream input = connection.getInputStream();

        // A buffer of just under 1 MiB; each read may return fewer bytes than that.
        byte[] data = new byte[1024 * 1024 - 1];
        long curTime = 0;
        long spentTime = 0;
        int total = 0;
        while (true) {
            if (maxTimeout != 0) curTime = System.currentTimeMillis();
            int count = input.read(data);
            if (count <= 0) break;
            os.write(data, 0, count);
            total += count;
            if (callback != null) callback.onProgress(total, fileLength);
            if (maxTimeout != 0) {
                spentTime += System.currentTimeMillis() - curTime;
                if (spentTime > maxTimeout) {
                    break;
                }
            }
        }
        input.close();
        connection.disconnect();
        // An unknown length (-1) counts as matching whatever was received, including a transfer
        // cut short by maxTimeout.
        if(fileLength == -1) {
            fileLength = total;
        }
        if(fileLength != total) {
            return false;
        }
        return true;
    }
}
