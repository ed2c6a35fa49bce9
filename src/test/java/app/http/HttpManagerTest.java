/*
 * Runs HttpManager's login and addDevice against a local JDK HttpServer and checks both what
 * reaches the server and what reaches the callback. The server records each request as one line on
 * the requests queue and answers 400 "wrong password" on the path /bad and 200 "welcome"
 * everywhere else. The callback turns each outcome into one string on the answers queue. Each test
 * points HttpManager at the server by setting the URL system properties, and answer() runs the
 * main looper until a callback string appears.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private HttpServer server;
    /**
     * Each entry reads "URI Content-Type X-CSRF-SESSION body", with "null" for a missing header,
     * as the assertions below compare it.
     */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final HttpManager.ResponseCallback<String> callback = new HttpManager.ResponseCallback<String>() {
        @Override
        public void onSuccess(int statusCode, String body) {
            answers.add("success " + statusCode + " " + body);
        }

        @Override
        public void onFailure(Header[] headers, HttpManager.ErrorInfo error) {
            answers.add("failure " + error.code + " " + error.msg);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base() reads back for the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("X-CSRF-SESSION") + " " + body);
            boolean bad = exchange.getRequestURI().getPath().equals("/bad");
            byte[] answer = (bad ? "wrong password" : "welcome").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(bad ? 400 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing both properties keeps one test's URLs from leaking into the next.
        System.clearProperty("app.http.loginUrl");
        System.clearProperty("app.http.addDeviceUrl");
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String answer() throws Exception {
        // Idling the main looper between polls lets callbacks posted to it run. After 20 seconds
        // with nothing, "no answer" fails the assertion instead of hanging the test.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String a = answers.poll(20, TimeUnit.MILLISECONDS);
            if (a != null) {
                return a;
            }
        }
        return "no answer";
    }

    @Test
    public void loginAndAddDeviceReachTheServer() throws Exception {
        System.setProperty("app.http.loginUrl", base() + "/login.json");
        System.setProperty("app.http.addDeviceUrl", base() + "/device/add?mac={mac}&product_key={product_key}");
        HttpManager.getInstance().login("alice", "secret", 42, callback);
        assertEquals("success 200 welcome", answer());
        // Login sends its JSON body with Content-Type application/json and no X-CSRF-SESSION
        // header, which the server records as "null".
        assertEquals("/login.json application/json null {\"account\":\"alice\",\"pwd\":\"secret\",\"merchant_id\":42}",
                requests.poll(5, TimeUnit.SECONDS));
        HttpManager.getInstance().addDevice("s1", "AA:BB", "pk 1&x", callback);
        assertEquals("success 200 welcome", answer());
        // The session "s1" travels as X-CSRF-SESSION, and the {mac} and {product_key} placeholders
        // get form-encoded values: ':' becomes %3A, the space '+' and '&' %26. Splitting at " {"
        // drops the JSON body from the compared text.
        assertEquals("/device/add?mac=AA%3ABB&product_key=pk+1%26x application/json s1",
                requests.poll(5, TimeUnit.SECONDS).split(" \\{")[0]);
    }

    @Test
    public void errorAnswerAndUnreachableServerReachOnFailure() throws Exception {
        System.setProperty("app.http.loginUrl", base() + "/bad");
        HttpManager.getInstance().login("alice", "wrong", 42, callback);
        String bad = answer();
        // Any status code passes here; only the server's body must come through as the message.
        assertTrue(bad, bad.matches("failure \\d+ wrong password"));
        int port;
        // Binding port 0 and closing the socket again leaves a port with no listener, so the next
        // login cannot connect and must report code 201.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        System.setProperty("app.http.loginUrl", "http://127.0.0.1:" + port + "/login.json");
        HttpManager.getInstance().login("alice", "secret", 42, callback);
        assertEquals("failure 201 网络异常", answer());
    }
}
