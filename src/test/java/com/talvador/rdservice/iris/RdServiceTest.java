/*
 * Tests App.rdObj against the local management server. setUp starts the server and clears its
 * request log, so each test can assert exactly which paths were posted. reply builds a parsed
 * server reply for HandelResponse, tracing each code to its effect on credentials, flags, key
 * files and follow-up requests. Toasts and dialogs appear through the main looper and are awaited
 * with Poll. env_RDS is static, so it is reset to Prod after each test.
 */
package com.talvador.rdservice.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import rdmanagement.RdManagementServer;

@RunWith(RobolectricTestRunner.class)
public class RdServiceTest {
    private static final String MGT = "/MgtServer/Mgt/";
    private TalvadorRDS rds;

    @Before
    public void setUp() throws Exception {
        // Only the first start binds the port; later calls return at once, so calling it before
        // every test is harmless.
        RdManagementServer.start();
        RdManagementServer.requests.clear();
        rds = App.rdObj;
    }

    @After
    public void restoreEnvironment() {
        App.env_RDS = "Prod";
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private void setCredentials() {
        rds.DeviceSno = "SN0001";
        rds.Actcode = "ACT0001";
        // With the flag set, initRDService goes on to post Init; a refusal clears the flag again.
        TalvadorRDS.hasSnoActCode = true;
    }

    /** A reply as initRDService parses it; the codes behind a successful activation are tried this way. */
    private static DeviceResponse reply(String elements) throws Exception {
        // Adds the root element that DeviceResponse is read from, so a test gives only the fields
        // it needs.
        return new Persister().read(DeviceResponse.class, "<TalvadorResponse>" + elements + "</TalvadorResponse>");
    }

    private static void assertToast(String text) throws InterruptedException {
        Poll.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void initSavesTheCertificatesAndTheServerRefusesTheActivation() throws Exception {
        setCredentials();
        // Both certificates are saved to their key files before Init is posted. The server's 101
        // refusal then shows a toast, empties DeviceSno, clears the flag and leaves name null.
        assertEquals(0, rds.initRDService());
        assertEquals(RdManagementServer.certificate("vendor"), read(rds.TalvadorPublicKey));
        assertEquals(RdManagementServer.certificate("uidai-p"), read(rds.UidaiPublicKey));
        assertToast("Invalid Activation Code!");
        assertEquals("", rds.DeviceSno);
        assertFalse(TalvadorRDS.hasSnoActCode);
        assertNull(rds.name);

        RdManagementServer.requests.clear();
        // With the flag cleared, initRDService returns -1 without posting Init.
        assertEquals(-1, rds.initRDService());
        assertFalse(RdManagementServer.requests.contains(MGT + "Init"));
    }

    @Test
    public void validateUidaiCertKeepsTheCurrentAndReplacesAnOutdatedCertificate() throws Exception {
        // Storing another environment's certificate makes the server answer 116, which downloads
        // the current one. The second call is answered 117 and makes only the validate request.
        Files.write(Paths.get(rds.UidaiPublicKey), RdManagementServer.certificate("uidai-pp").getBytes());
        assertEquals(1, rds.validateuidaicert());
        assertEquals(RdManagementServer.certificate("uidai-p"), read(rds.UidaiPublicKey));

        RdManagementServer.requests.clear();
        assertEquals(1, rds.validateuidaicert());
        assertEquals(1, RdManagementServer.requests.size());
    }

    @Test
    public void downloadTalvadorCertificateSendsItsRequestWithoutWaiting() throws Exception {
        // Returns -1 before any answer arrives, so the request is seen only later, from another
        // thread.
        assertEquals(-1, rds.DownloadTalvadorCertificate());
        Poll.until(() -> RdManagementServer.requests.contains(MGT + "Staging/DownloadVendorCertificate"));
    }

    @Test
    public void rotateKeySavesTheServerSignedDevicePublicKey() throws Exception {
        assertEquals(-1, rds.RotateKey());
        // the signature is the vendor's, over the public key of the pair just made
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(read(rds.TalvadorPublicKey)))));
        // Trimmed because the server signs the trimmed PublicKey element text.
        signature.update(read(rds.PublicKeyFile).trim().getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(read(rds.TalvadorSignedPublicKey))));
    }

    @Test
    public void sessionReplyStoresTheSessionAndInitsThisNewHost() throws Exception {
        setCredentials();
        // Code 0 stores the session fields; with credentials held, it also posts Init once, whose
        // refusal then shows the toast.
        rds.HandelResponse(reply("<Code>0</Code><UUID>uuid-1</UUID><idhash>hash-1</idhash><MI>mi-1</MI>"
                + "<DPID>dpid-1</DPID><DynamicCode>dyn-1</DynamicCode>"));
        assertEquals("uuid-1", rds.DeviceCode);
        assertEquals("hash-1", rds.Idhash);
        assertEquals("mi-1", rds.mi);
        assertEquals("dpid-1", rds.Dpid);
        assertEquals("dyn-1", rds.dynamicCode);
        assertEquals(1, RdManagementServer.requests.size());
        assertEquals(MGT + "Init", RdManagementServer.requests.get(0));
        assertToast("Invalid Activation Code!");
    }

    @Test
    public void refusalsToastAndClearTheCredentials() throws Exception {
        // Each row gives the code, the expected toast and DeviceSno afterwards. 113 keeps the
        // serial number while 100, 101 and 119 empty it, and every code clears the flag. 119 shows
        // the Info text and sets isSMsgAvailable.
        String[][] cases = { { "100", "Invalid Serial Number!", "" }, { "101", "Invalid Activation Code!", "" },
                { "113", "Invalid RD Version!", "SN0001" }, { "119", "Service message", "" } };
        for (String[] c : cases) {
            setCredentials();
            rds.HandelResponse(reply("<Code>" + c[0] + "</Code><Info>Service message</Info>"));
            assertToast(c[1]);
            assertEquals(c[2], rds.DeviceSno);
            assertFalse(TalvadorRDS.hasSnoActCode);
        }
        assertTrue(rds.isSMsgAvailable);
    }

    @Test
    public void expiringKeyRotatesTheKey() throws Exception {
        // 103 with Days posts RotateKey and writes the signed key file.
        rds.HandelResponse(reply("<Code>103</Code><Days>7</Days>"));
        assertTrue(RdManagementServer.requests.contains(MGT + "RotateKey"));
        assertFalse(read(rds.TalvadorSignedPublicKey).isEmpty());
    }

    @Test
    public void newVersionShowsTheUpdateDialog() throws Exception {
        setCredentials();
        rds.HandelResponse(reply("<Code>112</Code>"));
        // The dialog is posted to the main looper, so Poll waits for it to exist.
        Poll.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Update"));
        assertTrue(rds.isUpdateAvailable);
        assertFalse(TalvadorRDS.hasSnoActCode);
    }

    @Test
    public void outdatedUidaiReplyDownloadsTheCertificate() throws Exception {
        // 116 on its own triggers the certificate download, as it does inside validateuidaicert.
        rds.HandelResponse(reply("<Code>116</Code>"));
        assertEquals(RdManagementServer.certificate("uidai-p"), read(rds.UidaiPublicKey));
    }

    @Test
    public void codeThatIsNoNumberChangesNothing() throws Exception {
        setCredentials();
        // A non-numeric code changes nothing: the credentials, the flag and the request log all
        // stay as they were.
        rds.HandelResponse(reply("<Code>abc</Code>"));
        assertTrue(TalvadorRDS.hasSnoActCode);
        assertEquals("SN0001", rds.DeviceSno);
        assertTrue(RdManagementServer.requests.isEmpty());
    }

    @Test
    public void environmentSwitchMovesLinksAndKeyFolder() {
        App.env_RDS = "Staging";
        // reinit rebuilds the links, the service id and the key paths from env_RDS. setenv goes
        // further and replaces App.rdObj with a new object whose key store is the Staging folder,
        // so a reference to the old object no longer matches App.rdObj.
        rds.TalvadorRDS_reinit();
        assertEquals("https://www.rdmanagement.example" + MGT + "Staging/Init", rds.InitLink);
        assertEquals("https://www.rdmanagement.example" + MGT + "Staging/DownloadUIDAICertificate",
                rds.DownloadUIDAICertificateLink);
        assertEquals("STAGING_RD_SERVICE_ID", rds.Rdserviceid);
        assertTrue(rds.UidaiPublicKey.endsWith("/Staging/PID_Encryption.bio"));

        App.setenv();
        assertNotSame(rds, App.rdObj);
        assertTrue(App.rdObj.KeyStorePath.endsWith("/Staging"));
    }
}
