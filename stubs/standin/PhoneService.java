/*
 * Stand-in for the phone service (ITelephony), which Robolectric on SDK 35 does not give: a plain
 * binder that answers every call with nothing. The host side installs it.
 */
package standin;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Proxy;

public class PhoneService {

    public static void install() {
        ITelephony phone = (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
                new Class<?>[] { ITelephony.class }, (proxy, method, args) -> null);
        TelephonyManager.setupITelephonyForTest(phone);
    }
}
