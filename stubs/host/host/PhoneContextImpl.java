/*
 * The phone's rule for binding a service with an implicit Intent, in place of Robolectric's
 * stricter one: Android refuses it only from target SDK 21 on, and warns below that. The app
 * targets 19, so OcmWorker's implicit Intent for the smartcard service binds as on the phone.
 * Registered in src/test/resources/robolectric.properties.
 */
package host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Skips Robolectric's implicit-Intent check below target SDK 21, and unlike Android's ContextImpl
 * logs no warning there.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
