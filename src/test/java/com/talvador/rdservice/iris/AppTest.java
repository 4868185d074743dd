/*
 * Robolectric tests of the application object. The runner builds App from the manifest, which
 * creates rdObj and biohObj, and each test reads that shared static state directly. They cover the
 * key-store folder layout, the detach receiver registered at startup, the device name, one
 * signature hash per certificate, both dialogs and the data wipe. The wipe may finish later, so it
 * is awaited with Poll.
 */
package com.talvador.rdservice.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.talvador.signature.SignatureHelper;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startBuildsTheServiceObjects() throws Exception {
        assertTrue(app instanceof App);
        // Key files sit in a folder named after the environment under the app's files dir; Prod is
        // the environment these tests start in.
        assertEquals(new File(app.getFilesDir(), "Prod").getPath(), App.rdObj.KeyStorePath);
        assertTrue(new File(App.rdObj.KeyStorePath).isDirectory());
        assertEquals(App.rdObj.KeyStorePath + "/PID_Encryption.bio", App.rdObj.UidaiPublicKey);
        assertNotNull(App.biohObj);
        // A detach receiver must already be registered at startup; that receiver is what ends a
        // capture when the scanner is unplugged.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)).isEmpty());
        assertFalse(TalvadorRDS.hasSnoActCode);
        // read returning 0 or more proves the packaged sound has at least one byte.
        try (AssetFileDescriptor sound = app.getResources().openRawResourceFd(R.raw.sound1)) {
            assertTrue(sound.createInputStream().read() >= 0);
        }
    }

    @Test
    public void deviceNameJoinsManufacturerAndModelOnce() {
        ShadowBuild.setManufacturer("talvador");
        ShadowBuild.setModel("Iris one");
        assertEquals("Talvador Iris one", TalvadorRDS.getDeviceName());
        ShadowBuild.setModel("talvador iris");
        assertEquals("Talvador Iris", TalvadorRDS.getDeviceName());
    }

    @Test
    public void signatureHashesAreOnePerCertificate() throws Exception {
        PackageInfo client = new PackageInfo();
        client.packageName = "com.example.client";
        // Two certificates must give two hashes in signing order, each the Base64 SHA-256 of one
        // certificate's bytes. An unknown package gives an empty list rather than an exception.
        client.signatures = new Signature[] { new Signature(new byte[] { 1 }), new Signature(new byte[] { 2 }) };
        shadowOf(app.getPackageManager()).installPackage(client);
        assertEquals(Arrays.asList(sha256(1), sha256(2)), SignatureHelper.getSignatureHashes(app, "com.example.client"));
        assertTrue(SignatureHelper.getSignatureHashes(app, "com.example.unknown").isEmpty());
    }

    private static String sha256(int b) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(new byte[] { (byte) b }));
    }

    @Test
    public void updateDialogOpensTheStorePageAndMessageDialogCloses() {
        App.rdObj.showAlertDialog("Update?", "OK");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a main-looper message, so idle runs the
        // listener before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.talvador.rdservice.iris", shadowOf(app).getNextStartedActivity().getDataString());

        // The message dialog's positive button only dismisses it.
        App.rdObj.BioMsgDialog("Done", "OK");
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(message.isShowing());
    }

    @Test
    public void deleteAppDataClearsTheDataFolder() throws Exception {
        // A file is created first so the wipe has something to remove; both that file and the
        // key-store folder itself must be gone afterwards.
        File key = new File(App.rdObj.TalvadorPublicKey);
        assertTrue(key.createNewFile());
        App.rdObj.deleteAppData();
        Poll.until(() -> !key.exists() && !new File(App.rdObj.KeyStorePath).exists());
    }
}
