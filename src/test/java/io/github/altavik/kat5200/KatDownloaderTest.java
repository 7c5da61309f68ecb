/*
 * Tests KatDownloader.downloadToFile against a local HTTPS MockWebServer. The server's self-made
 * localhost certificate is trusted by swapping the process-wide default HttpsURLConnection socket
 * factory around each test. Each test queues responses, downloads from a URL on that server into a
 * temporary folder, and then checks the boolean result, the bytes written and how many requests
 * the server saw. Progress reports go to the log under "core" through ShadowKatDownloader and are
 * read back with MainActivityTest.logs.
 */
package io.github.altavik.kat5200;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric is needed because the progress reports are written with android.util.Log and read
 * back through ShadowLog.
 */
@RunWith(RobolectricTestRunner.class)
public class KatDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so every test gets its own server and an
     * empty response queue.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The default factory is static and process-wide, so the previous one is kept here and
     * restored in stopHttps; otherwise this test's trust setting would carry into other test
     * classes.
     */
    private SSLSocketFactory savedFactory;

    @Before
    public void startHttps() throws Exception {
        // The subject alternative name must match the host name in server.url, or the download
        // fails hostname verification.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory());
        // Port 0 lets the system pick a free port.
        server.start(java.net.InetAddress.getByName("localhost"), 0);
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // After this, connections made with HttpsURLConnection's default factory trust this one
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
    }

    @After
    public void stopHttps() {
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        server.close();
    }

    /**
     * The path is the same on every call and its folders "roms/a" do not exist yet, so the tests
     * expect the download to create missing parent folders.
     */
    private String dest() {
        return new File(tmp.getRoot(), "roms/a/rom.bin").getPath();
    }

    private static MockResponse redirect(String location) {
        // A relative Location such as "/moved" resolves against the request URL, so the redirect
        // stays on this HTTPS server.
        return new MockResponse.Builder().code(302).setHeader("Location", location).build();
    }

    @Test
    public void downloadsToNewFolderWithProgress() throws Exception {
        // The fixed seed 5200 makes the 300,000 bytes the same on every run. That size is expected
        // to produce more than one progress report.
        byte[] rom = new byte[300_000];
        new Random(5200).nextBytes(rom);
        server.enqueue(new MockResponse.Builder().body(new Buffer().write(rom)).build());
        assertTrue(KatDownloader.downloadToFile(server.url("/rom").toString(), dest()));
        assertArrayEquals(rom, Files.readAllBytes(new File(dest()).toPath()));
        assertEquals("kat5200/1.0.2", server.takeRequest().getHeaders().get("User-Agent"));
        List<String> progress = MainActivityTest.logs("core");
        assertTrue(progress.size() > 1);
        // Each message is "progress N" and substring(9) drops the nine characters of "progress ",
        // so "progress 42" gives 42. Each value must be strictly greater than the one before it,
        // and the last must be exactly 100.
        for (int i = 1; i < progress.size(); i++)
            assertTrue(Integer.parseInt(progress.get(i).substring(9)) > Integer.parseInt(progress.get(i - 1).substring(9)));
        assertEquals("progress 100", progress.get(progress.size() - 1));
    }

    @Test
    public void followsHttpsRedirect() throws Exception {
        server.enqueue(redirect("/moved"));
        server.enqueue(new MockResponse.Builder().body("rom").build());
        assertTrue(KatDownloader.downloadToFile(server.url("/rom").toString(), dest()));
        assertEquals("rom", Files.readString(new File(dest()).toPath()));
    }

    @Test
    public void clientErrorAndPlainHttpRedirectAreFinal() throws Exception {
        server.enqueue(new MockResponse.Builder().code(404).build());
        // A 404 is expected to fail at once with no retry, so exactly one request is recorded.
        assertFalse(KatDownloader.downloadToFile(server.url("/rom").toString(), dest()));
        assertEquals(1, server.getRequestCount());
        // This redirect points to plain http on the same port. The download is expected to fail,
        // with the request count rising only by the request that got the redirect.
        server.enqueue(redirect("http://localhost:" + server.getPort() + "/rom"));
        assertFalse(KatDownloader.downloadToFile(server.url("/rom").toString(), dest()));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void serverErrorIsRetried() throws Exception {
        server.enqueue(new MockResponse.Builder().code(503).build());
        server.enqueue(new MockResponse.Builder().body("rom").build());
        // The 503 is expected to be retried once, and the second response supplies the body,
        // giving two requests.
        assertTrue(KatDownloader.downloadToFile(server.url("/rom").toString(), dest()));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void refusesMoreThanFiveRedirects() throws Exception {
        // Trace: /rom→/hop0, /hop0→/hop1, … /hop4→/hop5 makes six requests and follows five
        // redirects. The sixth redirect is refused, so the queued body is never fetched.
        for (int i = 0; i < 6; i++)
            server.enqueue(redirect("/hop" + i));
        server.enqueue(new MockResponse.Builder().body("rom").build());
        assertFalse(KatDownloader.downloadToFile(server.url("/rom").toString(), dest()));
        assertEquals(6, server.getRequestCount());
    }
}
