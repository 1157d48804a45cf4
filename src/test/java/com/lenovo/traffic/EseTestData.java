/*
 * Sets the secure element contents a test's app will read, and fixes the IMEI the phone reports
 * along with them. use writes a properties file, points the ese.data system property at it and
 * resets EmbeddedSecureElement; useDefault clears the property instead. waitForEse then blocks
 * until the app's eSE service has connected. recorder gives a DeviceAgentListener that logs each
 * call into a list.
 */
package com.lenovo.traffic;

import static org.junit.Assert.assertNotNull;

import com.brilavio.otdeviceagent.DeviceAgentListener;
import com.lenovo.utils.TrafficUtils;

import org.robolectric.shadows.ShadowSystemProperties;
import org.simalliance.openmobileapi.EmbeddedSecureElement;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Puts the stand-in eSE's contents for a test; the IMEI the phone reports goes with it. */
public class EseTestData {
    public static final String IMEI = "867530900000001";
    /** A CPLC whose pre-personalization date (bytes 28-29) is 5085: the UP key needs the fix. */
    public static final String CPLC_OLD_DATE = "479051674791912034001234001122334455479012340000000000005085000000000000000001360908";
    /**
     * The same CPLC with only those date bytes changed, so tests can tell a card before the UP key
     * update from one after it.
     */
    public static final String CPLC_FIXED = CPLC_OLD_DATE.replace("5085", "6158");
    public static final String BEIJING = "9156000014010001";

    /** The eSE of stubs/ese.properties. */
    public static void useDefault() {
        System.clearProperty("ese.data");
        EmbeddedSecureElement.reset();
        ShadowSystemProperties.override("gsm.imei1", IMEI);
    }

    /**
     * @param cplc the CPLC in hex, or null for none
     * @param applets each as AID=family,state
     */
    public static void use(String cplc, String... applets) throws IOException {
        StringBuilder data = new StringBuilder();
        // With null no cplc line is written, which is how tests give the app a CPLC it cannot
        // read.
        if (cplc != null) {
            data.append("cplc=").append(cplc).append('\n');
        }
        for (String applet : applets) {
            // Each entry becomes a line applet.AID=family,state. With no applets only the cplc
            // line is written, and with neither the file is empty.
            data.append("applet.").append(applet).append('\n');
        }
        // Every call gets a new temporary file, so an earlier test's data is never picked up;
        // deleteOnExit removes the files when the JVM ends.
        File file = File.createTempFile("ese", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        System.setProperty("ese.data", file.getPath());
        // The reset comes after the property points at the new file, so the element is rebuilt
        // from this data rather than keeping the previous contents.
        EmbeddedSecureElement.reset();
        // The IMEI is set again on every call because tests compare it with the one the app sends
        // to the issuer app and shows in the CPLC dialog.
        ShadowSystemProperties.override("gsm.imei1", IMEI);
    }

    /** Waits until the app's eSE service has connected. */
    public static void waitForEse() {
        // Idles up to 10 rounds of 300 ms, about 3 s, and then fails the test if there is still no
        // card.
        for (int i = 0; i < 10 && TrafficUtils.getEseCard() == null; i++) {
            AppStart.idle(Duration.ofMillis(300));
        }
        assertNotNull(TrafficUtils.getEseCard());
    }

    /** @return an agent listener that notes each call as name or name:first argument */
    public static DeviceAgentListener recorder(final List<String> calls) {
        return (DeviceAgentListener) Proxy.newProxyInstance(DeviceAgentListener.class.getClassLoader(),
                new Class<?>[] { DeviceAgentListener.class }, (proxy, method, args) -> {
                    // Only the first argument is kept, and methods called without arguments are
                    // logged by their bare name; the handler returns null, answering every call as
                    // a void method.
                    calls.add(method.getName() + (args == null ? "" : ":" + args[0]));
                    return null;
                });
    }
}
