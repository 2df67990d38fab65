/*
 * Runs SHttpApi under Robolectric against a real JDK HttpServer on a loopback port. The server
 * records each request's path, Content-Type and body, and answers with mReply. startServer points
 * the slib.api.url system property at that server. The tests pass other base URLs to the SHttpApi
 * constructor but still expect the request to arrive there, so the property wins over the
 * argument. Each call gets a Callback from callback() that stores its outcome in mResult, and
 * await() drives the main looper until that outcome appears.
 */
package com.velsadex.slib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SHttpApiTest {
    private HttpServer mServer;
    private String mReply;
    /**
     * These are volatile because the server's handler thread writes them and the test thread reads
     * them.
     */
    private volatile String mReqPath;
    private volatile String mReqType;
    private volatile String mReqBody;

    /**
     * mResult[0] is the error code (0 on success). mResult[1] is the parsed Resp or the error
     * message. mResult[2] is a Boolean that is true when the callback ran on the main looper.
     */
    private Object[] mResult; // {err or 0, Resp or msg, on main thread}

    /**
     * Parse target for a reply such as {"body":{"num":7}}. The field and inner-class names mirror
     * the JSON keys.
     */
    private static class ApiNum extends SHttpApi.Resp {
        _body body;

        class _body {
            int num;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL property is
        // built.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mReqPath = exchange.getRequestURI().getPath();
            mReqType = exchange.getRequestHeaders().getFirst("Content-Type");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            mReqBody = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            byte[] out = mReply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        mServer.start();
        System.setProperty("slib.api.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/");
    }

    @After
    public void stopServer() {
        System.clearProperty("slib.api.url");
        mServer.stop(0);
    }

    private SHttpApi.Callback callback(final Class<?> parseClass) {
        // Cleared so that await() waits for this call's outcome and not an earlier one.
        mResult = null;
        return new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                mResult = new Object[]{0, resp, Looper.myLooper() == Looper.getMainLooper()};
            }

            @Override
            public void onError(int err, String msg) {
                mResult = new Object[]{err, msg, Looper.myLooper() == Looper.getMainLooper()};
            }

            @Override
            public Class<?> getParseClass() {
                return parseClass;
            }
        };
    }

    private void await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (mResult == null && System.currentTimeMillis() < deadline) {
            // Robolectric's main looper runs posted work only when idled, so a callback posted to
            // the main thread would never run without this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer", mResult != null);
        // Fails if SHttpApi delivered the result on a background thread.
        assertEquals(true, mResult[2]);
    }

    @Test
    public void formPostReachesReplacementServerAndReplyIsParsed() throws Exception {
        mReply = "{\"err\":0,\"msg\":\"\",\"body\":{\"num\":7}}";
        Map<String, String> params = new HashMap<>();
        params.put("name", "a b&c");
        // The constructor host is never contacted; the request must reach the local server through
        // slib.api.url.
        new SHttpApi("http://api.unreachable.example/api/").post("stat/ckin", params, callback(ApiNum.class));
        await();
        assertEquals("/api/stat/ckin", mReqPath);
        assertTrue(mReqType.startsWith("application/x-www-form-urlencoded"));
        // In form encoding the space becomes "+" and "&" becomes %26, so the value cannot split
        // into two parameters.
        assertEquals("name=a+b%26c", mReqBody);
        assertEquals(0, mResult[0]);
        assertEquals(7, ((ApiNum) mResult[1]).body.num);
    }

    @Test
    public void errReplyAndRefusedConnectionGoToOnError() throws Exception {
        mReply = "{\"err\":100007,\"msg\":\"token expired\"}";
        // A reply with a non-zero err must go to onError with the server's err and msg, not to
        // onDone.
        new SHttpApi("http://x.example/").post("groups/ckin", new HashMap<String, String>(), callback(ApiNum.class));
        await();
        assertEquals(100007, mResult[0]);
        assertEquals("token expired", mResult[1]);

        // Binds to get a free port and then closes it, so the next connection there is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        System.setProperty("slib.api.url", "http://127.0.0.1:" + port + "/");
        new SHttpApi("http://x.example/").post("groups/ckin", new HashMap<String, String>(), callback(null));
        await();
        // A connection failure reaches onError with code -1.
        assertEquals(-1, mResult[0]);
    }

    @Test
    public void fileIsUploadedAsPartFile() throws Exception {
        mReply = "{\"err\":0}";
        File f = File.createTempFile("avatar", ".jpg");
        f.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write("PIXELS".getBytes(StandardCharsets.UTF_8));
        fos.close();
        Map<String, String> params = new HashMap<>();
        params.put("id", "42");
        // The overload with a file path sends multipart/form-data. Plain params go as text parts,
        // and the file goes in a part named "file" with its own name as filename.
        new SHttpApi("http://x.example/").post("users/avatar", params, f.getPath(), callback(null));
        await();
        assertTrue(mReqType.startsWith("multipart/form-data; boundary="));
        assertTrue(mReqBody.contains("name=\"id\"\r\n\r\n42\r\n"));
        assertTrue(mReqBody.contains("name=\"file\"; filename=\"" + f.getName() + "\""));
        assertTrue(mReqBody.contains("\r\n\r\nPIXELS\r\n"));
        assertEquals(0, mResult[0]);
        // With a null parse class, onDone receives null instead of a parsed Resp.
        assertNull(mResult[1]);
    }
}
