/*
 * Receives the combined output of a shell command that exited with status zero.
 */
package alib;

public interface CommandCallback {
    void onResult(String command, String result);
}
