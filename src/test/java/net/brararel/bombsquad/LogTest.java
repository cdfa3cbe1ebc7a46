/*
 * Checks two paths from the app to the outside. Memory-trim levels become engine MEMORY_WARNING
 * calls, and LogThread posts its buffered log as a URL-encoded form to /bsAndroidInitLog. The log
 * test opens a local server socket and uses receive to answer each post, returning the first one
 * whose log holds a given mark.
 */
package net.brararel.bombsquad;

import static android.content.ComponentCallbacks2.*;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.LogThread;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void trimMemoryLevelsReachTheEngine() throws Exception {
        BSApp app = (BSApp) App.launch().getApplication();
        int n = App.engine().size();
        // The running moderate, low and critical levels map to MEDIUM, LOW and HIGH. The hidden,
        // background, moderate and complete levels send nothing, and 7 is no level at all, so it
        // is only logged.
        for (int level : new int[] {TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_RUNNING_LOW,
                TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_UI_HIDDEN, TRIM_MEMORY_BACKGROUND,
                TRIM_MEMORY_MODERATE, TRIM_MEMORY_COMPLETE, 7}) app.onTrimMemory(level);
        assertEquals(List.of("miscCommand2[MEMORY_WARNING, MEDIUM]", "miscCommand2[MEMORY_WARNING, LOW]",
                "miscCommand2[MEMORY_WARNING, HIGH]"), App.since(n));
        assertTrue(App.logged("Got unknown trim memory command: 7"));
    }

    @Test
    public void logsArePostedAtMostEveryThreeMinutes() throws Exception {
        App.launch();
        try (ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(20000);
            LogThread.log("first");
            // The posted log holds exactly 10000 characters and starts with first, so this long
            // line is cut and dropped, logged after it, is lost.
            LogThread.log("x".repeat(20000));
            LogThread.log("dropped");
            App.seconds(1); // the tick hands the log over
            Map<String, String> form = receive(server, "first");
            assertEquals("1.0 (1)", form.get("version"));
            assertEquals("1", form.get("build"));
            assertEquals(10000, form.get("log").length());
            assertTrue(form.get("log").startsWith("first\nxxx"));
            assertFalse(form.get("log").contains("dropped"));

            LogThread.log("second");
            // 170 seconds after the first post is under three minutes, so nothing goes out yet.
            // The post 20 seconds later carries second and third together.
            App.seconds(170);
            LogThread.log("third");
            App.seconds(20);
            String log = receive(server, "second").get("log"); // one post holds both
            assertTrue(log.contains("second\n") && log.contains("third\n"));
        }
    }

    // Answers posts until one whose log holds mark; returns that post's form fields.
    static Map<String, String> receive(ServerSocket server, String mark) throws Exception {
        while (true) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(20000);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                String start = line(in), h;
                int len = 0;
                while (!(h = line(in).toLowerCase()).isEmpty()) {
                    // 15 is the length of content-length:, so the rest of the line is the body
                    // size.
                    if (h.startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
                    // A client that sent Expect waits for 100 Continue before sending the body.
                    if (h.startsWith("expect:")) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
                }
                String body = new String(in.readNBytes(len), "UTF-8");
                // The empty body with Connection: close ends the exchange so the client's request
                // can complete.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                Map<String, String> form = new HashMap<>();
                for (String kv : body.split("&")) {
                    String[] p = kv.split("=", 2);
                    // A split limit of 2 keeps any = inside the value.
                    form.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
                }
                // Posts without the mark, such as earlier ones, are answered and skipped.
                if (!form.getOrDefault("log", "").contains(mark)) continue;
                assertEquals("POST /bsAndroidInitLog HTTP/1.1", start);
                return form;
            }
        }
    }

    static String line(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        // Reads byte by byte up to \n, dropping \r, and throws EOFException if the stream ends
        // first.
        for (int c; (c = in.read()) != '\n'; ) if (c < 0) throw new EOFException(); else if (c != '\r') b.append((char) c);
        return b.toString();
    }
}
