/*
 * Uploads to a local OssServer and checks the upload by downloading it again. setOssParams points
 * the uploader at that server before each test, and the server is stopped after each test.
 */
package app.oss;

import static app.AppTestSupport.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ossserver.OssServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OssUploaderTest {

    private OssServer server;
    private String endpoint;

    @Before
    public void setUp() throws Exception {
        start();
        // Port 0 lets the server take any free port, which getPort then reads back to build the
        // endpoint.
        server = new OssServer(0);
        endpoint = "http://localhost:" + server.getPort();
        OssUploader.setOssParams("key-id", "key-secret", "sts-token", "test-bucket", endpoint);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadedFileIsServedAtTheReturnedUrl() throws Exception {
        File file = File.createTempFile("voice", ".amr");
        byte[] bytes = "recorded voice".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);

        String url = OssUploader.uploadFile("voice/1.amr", file.getPath());
        // The returned url joins the endpoint, the bucket and the object key with slashes.
        assertEquals(endpoint + "/test-bucket/voice/1.amr", url);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void missingFileGivesNull() {
        // A path with no file behind it gives null, not an exception.
        assertNull(OssUploader.uploadFile("voice/2.amr", "/no/such/file.amr"));
    }
}
