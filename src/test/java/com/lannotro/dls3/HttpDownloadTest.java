/*
 * Runs FTTHttpDownloadManager against a local HttpServer whose four paths serve bytes, a 404, an
 * echo of the request and a slow reply. Each test calls Init for a handle, configures it, and then
 * download starts the request and polls GetState until it leaves 1. The tests then read the data,
 * code and error that belong to that handle. The manager and the server are both rebuilt for every
 * test.
 */
package com.lannotro.dls3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lannotro.ftt.FTTHttpDownloadManager;
import com.lannotro.ftt.FTTMainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads from a server on 127.0.0.1 and the states they end in. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest
{
    /**
     * The cached pool serves each exchange on its own thread, so a sleeping /slow handler never
     * holds up other requests.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private FTTHttpDownloadManager http;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, which download later reads back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        // The 255 byte checks that a value above 127 survives the round trip through signed Java
        // bytes.
        server.createContext("/file", x -> reply(x, 200, new byte[] { 0, 1, 2, (byte) 255 }));
        server.createContext("/missing", x -> reply(x, 404, "gone\naway".getBytes()));
        // A GET has an empty body and no X-Key header, so getFirst gives null and the echo is "GET
        // null" with two spaces.
        server.createContext("/echo", x -> reply(x, 200, (x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes()) + " " + x.getRequestHeaders().getFirst("X-Key")).getBytes()));
        server.createContext("/slow", x -> {
            try { Thread.sleep(3000); } catch (InterruptedException ignored) { }
            reply(x, 200, new byte[1]);
        });
        server.start();
        // Set before the activity is built, so that setup runs with it off and the download
        // manager exists for GetHttpDownloadManager.
        FTTMainActivity.ms_bEnterSafeMode = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        http = (FTTHttpDownloadManager) FTTMainActivity.GetHttpDownloadManager();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        // shutdownNow interrupts a /slow handler that is still sleeping, so tearDown does not wait
        // the full three seconds.
        pool.shutdownNow();
    }

    private static void reply(HttpExchange x, int code, byte[] body) throws IOException
    {
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    /**
     * Polls at most 200 times at 50 ms, about 10 s, and idles the main looper each time so
     * callbacks posted there can run. It returns whatever state the handle ends in.
     */
    private int download(int handle, String path) throws InterruptedException
    {
        http.StartDownload(handle, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        for (int i = 0; i < 200 && http.GetState(handle) == 1; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return http.GetState(handle);
    }

    @Test
    public void downloadEndsInSuccessWithItsBytes() throws Exception
    {
        int handle = http.Init();
        // handle + 1 was never returned by Init, so its state is 0 at once and the loop never
        // waits; the real handle stays 0 until it is started.
        assertEquals(0, download(handle + 1, "/file"));
        assertEquals(0, http.GetState(handle));
        assertEquals(2, download(handle, "/file"));
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, http.GetData(handle));
        assertEquals(200, http.GetResponseCode(handle));
        assertEquals(4, http.GetExpectedDataSize(handle));
    }

    @Test
    public void notFoundIsAnHttpErrorWithItsBody() throws Exception
    {
        int handle = http.Init();
        assertEquals(4, download(handle, "/missing"));
        assertEquals(404, http.GetResponseCode(handle));
        // The body "gone\naway" comes back with its line break dropped.
        assertEquals("mResponseCode=404 errorString=goneaway", http.GetError(handle));
        assertNull(http.GetData(handle));
    }

    @Test
    public void postDataAndHeadersGoWithTheirOwnRequestOnly() throws Exception
    {
        int get = http.Init();
        int post = http.Init();
        http.SetPostData(post, "a=1&b=2");
        http.SetRequestProperty(post, "X-Key", "v");
        assertEquals(2, download(post, "/echo"));
        assertEquals(2, download(get, "/echo"));
        assertEquals("POST a=1&b=2 v", new String(http.GetData(post)));
        assertEquals("GET  null", new String(http.GetData(get)));
    }

    @Test
    public void slowServerTimesOut() throws Exception
    {
        int handle = http.Init();
        // A timeout of 1 is shorter than the 3 s the server sleeps, so state 3 is expected before
        // the reply arrives.
        http.SetTimeout(handle, 1);
        assertEquals(3, download(handle, "/slow"));
        assertEquals("Thread Timeout", http.GetError(handle));
    }
}
