/*
 * Robolectric tests for the core modules' network-facing behaviour: crash-report posting, the HTTP
 * manager, advertising-ID reporting and the store's setup retry. A loopback HttpServer records
 * each request it receives into a queue, which the tests poll with timeouts. TestHost starts the
 * activity and steps engine frames, while NativeCalls captures what reaches the native side.
 * tearDown stops the server and clears the proxy properties that one test sets, because those are
 * JVM-wide system properties.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elritia.engine.NativeCalls;
import com.elritia.stubs.ShadowAdvertisingIdClient;
import com.elritia.stubs.ShadowGooglePlayServicesUtil;
import com.google.android.gms.common.ConnectionResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreModulesTest
{
    private HttpServer mServer;
    /**
     * Holds at most ten entries, far more than any test sends; poll with a timeout returns null
     * when nothing arrived, which is how the tests assert that no request was made.
     */
    private final BlockingQueue<String> mReceived = new ArrayBlockingQueue<>(10);

    /** A loopback server that records "METHOD uri header\nbody" and answers 200, or 404 under /missing. */
    private int serve() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back after start; the second 0
        // leaves the backlog at its default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) { in.transferTo(body); }
            // The header part is null when the request has no X-Game header, and the body text
            // follows the newline, so a GET records an empty body.
            mReceived.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Game") + "\n" + body);
            byte[] answer = ("answer " + ex.getRequestHeaders().getFirst("X-Game")).getBytes(StandardCharsets.UTF_8);
            // The exact content length is given, so the reply is sent as a fixed-length body of
            // "answer " plus the X-Game header value.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(answer); }
        });
        mServer.start();
        return mServer.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        if (mServer != null) mServer.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void errorReportWaitsForModulesThenIsPosted() throws Exception
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serve()));
        // The Play Games support check in the module constructor reports before DCApp exists
        ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        TestHost.start();
        // Nothing is posted during startup: the report waits until the first frame has run.
        assertEquals(null, mReceived.poll(300, TimeUnit.MILLISECONDS));

        TestHost.frames(1);
        String post = mReceived.poll(5, TimeUnit.SECONDS);
        DCApp app = DCCore.getInstance().getDCApp();
        // The report's lines are joined with the platform line separator, so the expectations are
        // built the same way.
        String nl = System.getProperty("line.separator");
        assertTrue(post, post.startsWith("POST http://reports.example/reportruntimeerror null\n"
                + app.getPackageName() + nl + "ConnectionResult.SERVICE_MISSING (1)" + nl + "Google Play Services is missing"));
        assertTrue(post, post.contains(nl + "App name: " + app.getAppName() + nl + "App version: " + app.getCurrentVersion() + nl + "Device name: "));
        assertTrue(post, post.contains(nl + "OS: "));
        // A second frame must not post the same report again.
        TestHost.frames(1);
        assertEquals(null, mReceived.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void httpRequestHandsResponseOrFailureToNative() throws Exception
    {
        int port = serve();
        TestHost.start();
        DCHttpManager http = DCCore.getInstance().getDCHttpManager();
        // Method code 0 is expected to go out as GET, and 1 below as POST; headers come as a flat
        // name, value array.
        http.request("http://127.0.0.1:" + port + "/get?a=1", 0, new String[] {"X-Game", "g1"}, null, 5000, "ud1", true);
        assertEquals("DCHttpManager.nativeRequestComplete(ud1, true, 200, answer g1)", TestHost.await("DCHttpManager."));
        assertEquals("GET /get?a=1 g1\n", mReceived.poll(1, TimeUnit.SECONDS));

        // Clearing the captured calls makes each await see only the next completion.
        NativeCalls.clear();
        http.request("http://127.0.0.1:" + port + "/missing", 1, new String[] {"X-Game", "g2"}, "data".getBytes(), 5000, "ud2", true);
        assertEquals("DCHttpManager.nativeRequestComplete(ud2, true, 404, answer g2)", TestHost.await("DCHttpManager."));
        assertEquals("POST /missing g2\ndata", mReceived.poll(1, TimeUnit.SECONDS));

        int closedPort;
        // Binding and at once closing a socket yields a port with no listener, so the connection
        // is refused and native gets false, status 0 and no body.
        try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        NativeCalls.clear();
        http.request("http://127.0.0.1:" + closedPort + "/", 0, null, null, 2000, "ud3", true);
        assertEquals("DCHttpManager.nativeRequestComplete(ud3, false, 0, null)", TestHost.await("DCHttpManager."));
    }

    @Test
    public void advertisingIdEnabledOrDisabled()
    {
        TestHost.start();
        // With tracking allowed, the device's advertising ID is passed to native.
        assertEquals("DCPlatform.nativeEnableAdvertisingID(" + ShadowAdvertisingIdClient.getDeviceAdvertisingId() + ")",
                TestHost.await("DCPlatform."));

        // Each TestHost.start below starts the game again, so the check runs with the new shadow
        // state; both limited tracking and unusable Play services lead to the disable call.
        ShadowAdvertisingIdClient.setLimitAdTrackingEnabled(true);
        TestHost.start();
        assertEquals("DCPlatform.nativeDisableAdvertisingID()", TestHost.await("DCPlatform."));

        ShadowAdvertisingIdClient.setLimitAdTrackingEnabled(false);
        ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_INVALID);
        TestHost.start();
        assertEquals("DCPlatform.nativeDisableAdvertisingID()", TestHost.await("DCPlatform."));
    }

    @Test
    public void storeRetrySetsUpAgainOnlyWhenReachable()
    {
        TestHost.start();
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        ConnectivityManager cm = (ConnectivityManager)DCCore.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected (the device's default): the retry sets up again, which without a key marks it unreachable again
        NativeCalls.clear();
        store.retrySetup();
        assertEquals("[DDStore.nativeEnableIAP(false)]", NativeCalls.lines().toString());

        // A network that is only connecting counts as unreachable, as does no network at all;
        // neither retry adds a native call, so only the one line from the first retry remains.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        store.retrySetup();
        shadowOf(cm).setActiveNetworkInfo(null);
        store.retrySetup();
        assertEquals(1, NativeCalls.lines().size());
    }
}
