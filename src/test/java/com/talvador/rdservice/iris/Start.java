/*
 * Prints the objects that App built at startup, then starts the server, sets credentials and runs
 * initRDService on a separate thread. Poll waits until that thread has ended and a toast has
 * appeared. The run ends by printing each saved certificate file's size and the toast text, and it
 * asserts nothing beyond Poll's own check.
 */
package com.talvador.rdservice.iris;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rdmanagement.RdManagementServer;

/**
 * The start (mvn test -Dtest=Start): Robolectric plays Android and creates App from the manifest.
 * This brings up the management-server stand-in and, as the app's first caller would, runs the RD
 * service init off the main thread with a serial number and an activation code.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("App created: " + RuntimeEnvironment.getApplication().getClass().getName() + " (libbispl loaded)");
        System.out.println("rdObj: " + App.rdObj.ModelID + ", environment " + App.env_RDS + ", key store " + App.rdObj.KeyStorePath);
        System.out.println("biohObj: USB monitor registered, scanner present: " + App.biohObj.isDevicePresent());

        RdManagementServer.start();
        App.rdObj.DeviceSno = "SN0001";
        App.rdObj.Actcode = "ACT0001";
        TalvadorRDS.hasSnoActCode = true;
        // Poll idles the main looper while this thread works, so the toast that init posts can
        // appear.
        Thread init = new Thread(() -> System.out.println("initRDService() = " + App.rdObj.initRDService()));
        init.start();
        Poll.until(() -> !init.isAlive() && ShadowToast.getTextOfLatestToast() != null);
        for (String saved : new String[] { App.rdObj.TalvadorPublicKey, App.rdObj.UidaiPublicKey })
            System.out.println("saved " + saved + " (" + new File(saved).length() + " bytes)");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
