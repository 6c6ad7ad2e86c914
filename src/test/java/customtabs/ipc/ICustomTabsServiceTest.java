/*
 * Tests the ICustomTabsService binder glue. asInterface returns null for null and the same object
 * for a local stub registered under the descriptor. For any other binder it returns a proxy, which
 * sends warmup and newSession as transactions to a fake browser binder that records them.
 */
package customtabs.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICustomTabsServiceTest {
    /**
     * The proxy writes this token first and the fake's enforceInterface checks it, so a different
     * token would make each call fail.
     */
    private static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";

    @Test
    public void asInterfaceGivesNullOrTheLocalService() {
        assertNull(ICustomTabsService.Stub.asInterface(null));
        ICustomTabsService.Stub local = new ICustomTabsService.Stub() {
            @Override public boolean warmup(long flags) { return true; }
            @Override public boolean newSession(ICustomTabsCallback callback) { return true; }
            @Override public IBinder asBinder() { return this; }
        };
        local.attachInterface(local, DESCRIPTOR);
        assertSame(local, ICustomTabsService.Stub.asInterface(local));
    }

    @Test
    public void proxySendsWarmupAndNewSessionTransactions() throws Exception {
        List<Object> seen = new ArrayList<>();
        Binder browser = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(DESCRIPTOR);
                seen.add(code);
                // Code 2 carries warmup's long flags and code 3 carries the callback's binder. The
                // reply is no-exception followed by an int that reads as true when nonzero, so
                // warmup returns true and newSession returns false.
                seen.add(code == 2 ? (Object) data.readLong() : data.readStrongBinder());
                reply.writeNoException();
                reply.writeInt(code == 2 ? 1 : 0);
                return true;
            }
        };
        Binder callbackBinder = new Binder();
        // A lambda works here because asBinder is the callback's only abstract method.
        ICustomTabsCallback callback = () -> callbackBinder;

        ICustomTabsService service = ICustomTabsService.Stub.asInterface(browser);
        assertSame(browser, service.asBinder());
        assertTrue(service.warmup(5L));
        assertFalse(service.newSession(callback));
        assertEquals(List.of(2, 5L, 3, callbackBinder), seen);
    }
}
