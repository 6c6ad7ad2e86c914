/*
 * Progress listener for DataUtils.fetchInto, which also stores the HTTP status in responseCode.
 */
package alib;

public abstract class ProgressCallback {
    abstract public void onProgress(int total, int length);

    public int responseCode;
}
