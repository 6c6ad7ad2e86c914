/*
 * Binder interface for tab callbacks; it adds nothing to IInterface, so asBinder is its only
 * method.
 */
package customtabs.ipc;

import android.os.IInterface;

public interface ICustomTabsCallback extends IInterface {
}
