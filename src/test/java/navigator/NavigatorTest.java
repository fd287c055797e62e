/*
 * Tests Navigator from end to end, with a client thread sending raw HTTP requests over sockets
 * while the test thread calls beginPage, checks the path and values, then calls endPage. Replies
 * are checked only after endPage, because the client reads each connection until it closes.
 * Several tests send requests that are not pages ahead of a page request (downloads, refused
 * methods, a cut-off body, a reset connection), so beginPage must answer or drop them before
 * returning. All tests share one Navigator, so downloads allowed in one test stay allowed in the
 * others.
 */
package navigator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test plays the browser in a client thread, over real sockets on localhost:8080, while the
 * test thread is the caller of the library. The constructor binds port 8080 for good, so one
 * Navigator serves every test.
 */
@Timeout(20)
class NavigatorTest
{
    private static final Navigator nav = new Navigator();

    /** Sends each request on a connection of its own, one after the other, and reads each reply to the end. */
    private static CompletableFuture<List<byte[]>> client(String... requests) {
        // The executor below starts a new daemon thread, so a client left blocked on a socket
        // cannot keep the JVM alive. Requests run in sequence, so each one is sent only after the
        // previous reply has been read in full.
        return CompletableFuture.supplyAsync(() -> {
            var replies = new ArrayList<byte[]>();
            for (String request : requests) {
                try (var socket = new Socket("localhost", 8080)) {
                    socket.getOutputStream().write(request.getBytes(UTF_8));
                    // readAllBytes returns only at end of stream, so this blocks until the server
                    // closes the connection.
                    replies.add(socket.getInputStream().readAllBytes());
                } catch (IOException e) {
                    // Wrapped because the supplier cannot throw a checked exception. It surfaces
                    // from get() as an ExecutionException and fails the test.
                    throw new UncheckedIOException(e);
                }
            }
            return replies;
        }, runnable -> { var thread = new Thread(runnable); thread.setDaemon(true); thread.start(); });
    }

    private static String get(String target) {
        // The blank line ends the headers, and there is no body.
        return "GET " + target + " HTTP/1.1\r\nHost: localhost\r\n\r\n";
    }

    private static String text(byte[] reply) {
        return new String(reply, UTF_8);
    }

    @Test
    void pageGivesPathAndDecodedQuery() throws Exception {
        // The query checks that '+' decodes to a space, that an empty value is kept, and that
        // percent escapes decode: "1%2B1%3D2" gives "1+1=2", and "%26" must not split the pair.
        var replies = client(get("/page?nom=Jean+Dupont&vide=&calcul=1%2B1%3D2&taux=50%25&mot=a%26b"));
        nav.beginPage();
        assertEquals("/page", nav.getPath());
        assertEquals("Jean Dupont", nav.get("nom"));
        assertTrue(nav.containsKey("vide"));
        assertEquals("", nav.get("vide"));
        assertEquals("1+1=2", nav.get("calcul"));
        assertEquals("50%", nav.get("taux"));
        assertEquals("a&b", nav.get("mot"));
        assertFalse(nav.containsKey("absent"));
        nav.println("<p>Bonjour é</p>");
        nav.endPage();
        // Called only after endPage, since the client sees the end of its reply only once the
        // connection is closed.
        String reply = text(replies.get().get(0));
        assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"), reply);
        assertTrue(reply.contains("Content-Type: text/html; charset=utf-8\r\n"), reply);
        // println appends a newline, and the accented letter checks that the body is UTF-8.
        assertTrue(reply.endsWith("\r\n\r\n<p>Bonjour é</p>\n"), reply);
    }

    @Test
    void postFormGivesDecodedValues() throws Exception {
        // The body is ASCII, so body.length() equals its byte count. "%C3%A9" is the two UTF-8
        // bytes of é, so "texte" decodes to "a b+c été".
        String body = "texte=a+b%2Bc+%C3%A9t%C3%A9&vide=";
        try (var cut = new Socket("localhost", 8080)) { // the body ends before Content-Length
            cut.getOutputStream().write(("POST /coupe HTTP/1.1\r\nContent-Length: 99\r\n\r\ntexte=a").getBytes(UTF_8));
        }
        // This request is sent only after the cut-off one, and its path is the one beginPage must
        // return.
        var replies = client("POST /envoi HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
        nav.beginPage();
        assertEquals("/envoi", nav.getPath());
        assertEquals("a b+c été", nav.get("texte"));
        assertEquals("", nav.get("vide"));
        nav.endPage();
        assertTrue(text(replies.get().get(0)).startsWith("HTTP/1.1 200 OK\r\n"));
    }

    @Test
    void allowedDownloadsAreServedAndPageFollows() throws Exception {
        byte[] data = new byte[20000];
        // Varied bytes make any shifted or truncated copy fail the tail comparison below.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        Files.createDirectories(Path.of("target"));
        // The extension is upper case, yet application/pdf is expected, so the type lookup must
        // ignore case.
        Files.write(Path.of("target/essai.PDF"), data);
        nav.allowDownload("target/essai.PDF");
        // Allowed but absent on disk, so it must get a 404.
        nav.allowDownload("target/absent.txt");
        try (var cancelled = new Socket("localhost", 8080)) { // the browser resets the download
            cancelled.getOutputStream().write(get("/target/essai.PDF").getBytes(UTF_8));
            // A linger time of zero makes close reset the connection, and the server must survive
            // the failed write.
            cancelled.setSoLinger(true, 0);
        }
        var replies = client(get("/target/essai.PDF"), get("/target/absent.txt"), get("/suite"));
        nav.beginPage();
        assertEquals("/suite", nav.getPath());
        nav.endPage();
        byte[] file = replies.get().get(0);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: application/pdf\r\n";
        assertTrue(text(file).startsWith(head));
        // The file bytes are the last 20000 bytes of the reply, and the headers before them must
        // end with a blank line.
        assertArrayEquals(data, Arrays.copyOfRange(file, file.length - data.length, file.length));
        assertTrue(text(Arrays.copyOf(file, file.length - data.length)).endsWith("\r\n\r\n"));
        assertTrue(text(replies.get().get(1)).startsWith("HTTP/1.1 404 Not Found\r\n"));
    }

    @Test
    void ignoredNameGetsBare404UntilAllowed() throws Exception {
        // favicon.ico is not yet allowed, so it gets a 404 with no body.
        var replies = client(get("/favicon.ico"), get("/apres"));
        nav.beginPage();
        assertEquals("/apres", nav.getPath());
        nav.endPage();
        String ignored = text(replies.get().get(0));
        assertTrue(ignored.startsWith("HTTP/1.1 404 Not Found\r\n") && ignored.endsWith("\r\n\r\n"), ignored);

        Path icon = Path.of("favicon.ico");
        try {
            // Written in the working directory and deleted in the finally block. The shared
            // Navigator keeps the allowance afterwards.
            Files.write(icon, new byte[] {0, 1, 2});
            nav.allowDownload("favicon.ico");
            replies = client(get("/favicon.ico"), get("/fin"));
            nav.beginPage();
            assertEquals("/fin", nav.getPath());
            nav.endPage();
            String served = text(replies.get().get(0));
            assertTrue(served.startsWith("HTTP/1.1 200 OK\r\nContent-Type: image/vnd.microsoft.icon\r\n"), served);
        } finally {
            Files.deleteIfExists(icon);
        }
    }

    @Test
    void refusedRequestsAreSkipped() throws Exception {
        // PUT must get a 405. The line "bonjour" is not a request line, so its connection is
        // closed with an empty reply.
        var replies = client("PUT /page HTTP/1.1\r\nHost: localhost\r\n\r\n", "bonjour\r\n", get("/page"));
        nav.beginPage();
        assertEquals("/page", nav.getPath());
        nav.endPage();
        String refused = text(replies.get().get(0));
        assertTrue(refused.startsWith("HTTP/1.1 405 Method Not Allowed\r\n"), refused);
        assertTrue(refused.endsWith("La méthode PUT n'est pas gérée."), refused);
        assertEquals(0, replies.get().get(1).length);
    }

    @Test
    void secondBeginPageBeforeEndPageThrows() throws Exception {
        var replies = client(get("/page"));
        nav.beginPage();
        // The page stays open after the throw, so endPage still answers the pending request.
        assertThrows(RuntimeException.class, nav::beginPage);
        nav.endPage();
        assertTrue(text(replies.get().get(0)).startsWith("HTTP/1.1 200 OK\r\n"));
    }
}
