/*
 * Checks under Robolectric that WParameters.init reads the carrier, user agent, Android ID, a UUID
 * derived from that ID, and the package name from the shadowed telephony service and secure
 * settings, and that DeviceUuidFactory gives the same UUID each time.
 */
package com.syrira.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.syrira.sdk.SdkFixture;
import com.syrira.sdk.utils.DeviceUuidFactory;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;

public class WParametersTest extends SdkFixture {

  @Test
  public void initCollectsTheDeviceValues() throws Exception {
    // Both device values are set before init, which reads them.
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
        .setSimOperator("310260");
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9e1c3a77d2b5");

    WParameters parameters = WParameters.init(app);
    awaitAdvertisingId();
    // The operator "310260" comes back as "310 260", split after its third character.
    assertEquals("310 260", parameters.getBuild().getCarrier());
    assertEquals("SyriraSDK-1.5.5/Android/" + android.os.Build.VERSION.RELEASE,
        parameters.getUserAgent());
    assertEquals("9e1c3a77d2b5", parameters.getAndroidID());
    // The UUID is name-based, built from the UTF-8 bytes of the Android ID.
    assertEquals(UUID.nameUUIDFromBytes("9e1c3a77d2b5".getBytes(StandardCharsets.UTF_8)).toString(),
        parameters.getUUID());
    assertEquals(app.getPackageName(), parameters.getPackageName());
  }

  @Test
  public void deviceUuidStaysTheSameWithoutAnAndroidId() {
    UUID first = new DeviceUuidFactory(app).getDeviceUuid();
    // No Android ID is set here, so two separate factories must still agree.
    assertEquals(first, new DeviceUuidFactory(app).getDeviceUuid());
  }
}
