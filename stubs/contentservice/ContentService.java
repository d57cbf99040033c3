/*
 * Stand-in for the app's content web service, which can't be had here. It serves the chapters,
 * a chapter's text, the about page and the products from a data folder (stubs/content), each
 * reply encrypted as the app's Functions.Decrypt reads it, on the loopback address and port that
 * the app's URI strings name. The passwords, salt and IV are read from the app's strings.xml.
 * Run alone: mvn -q compile exec:java -Dexec.mainClass=contentservice.ContentService
 */
package contentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContentService {
    public static final Path STRINGS = Paths.get("src/main/res/values/strings.xml");
    public static final Path DATA = Paths.get("stubs/content");

    private final Path dataDir;
    private final Map<String, String> strings = new HashMap<>();
    private HttpServer server;

    public ContentService(Path dataDir) throws Exception {
        this.dataDir = dataDir;
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(STRINGS.toFile()).getElementsByTagName("string");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            strings.put(e.getAttribute("name"), e.getTextContent());
        }
    }

    public static void main(String[] args) throws Exception {
        ContentService service = new ContentService(args.length > 0 ? Paths.get(args[0]) : DATA);
        service.start();
        System.out.println("Content service serving " + service.dataDir + " at " + service.uri("ChaptersURI", ""));
    }

    public void start() throws IOException {
        URI base = URI.create(uri("ChaptersURI", ""));
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String uri(String name, String subPath) {
        return String.format(strings.get(name), subPath);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Paths: chapters/pkg/version/os/lang, story/pkg/version/os/lang/id/type,
        // about/pkg/version/os/lang/-/type and products/pkg/os.
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String reply = null;
        String password = null;
        try {
            if (path[0].equals("chapters") && path.length == 5) {
                reply = chapters();
                password = "ChaptersPWD";
            } else if (path[0].equals("story") && path.length == 7 && path[6].equals(strings.get("ChapterType"))) {
                reply = story(path[5]);
                password = "StoryPWD";
            } else if (path[0].equals("about") && path.length == 7 && path[6].equals(strings.get("AboutType"))) {
                reply = "about|" + read("about.html");
                password = "AboutPWD";
            } else if (path[0].equals("products") && path.length == 3) {
                reply = products();
                password = "ProductsPWD";
            }
        } catch (IOException notFound) {
            reply = null;
        }

        byte[] body;
        if (reply == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            body = ("\"" + encrypt(reply, strings.get(password)) + "\"").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8).trim();
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8);
    }

    /** chapters.txt: the last-modified date, the info text, then one "title§number§id" a line. */
    private String chapters() throws IOException {
        List<String> lines = lines("chapters.txt");
        return lines.get(0) + "%" + lines.get(1) + "%" + String.join("|", lines.subList(2, lines.size()));
    }

    private String story(String chapterId) throws IOException {
        List<String> lines = lines("chapters.txt");
        for (String chapter : lines.subList(2, lines.size())) {
            if (chapter.endsWith("\u00A7" + chapterId)) {
                return chapterId + "|" + read("chapter-" + chapterId + ".html");
            }
        }
        return null;
    }

    /** products.txt: the last-modified date, then one "id|name|type|description|url" a line. */
    private String products() throws IOException {
        List<String> lines = lines("products.txt");
        if (lines.size() < 2) {
            return strings.get("NoAvailableData");
        }
        return lines.get(0) + "\u00A7" + String.join(";", lines.subList(1, lines.size()));
    }

    /** The UTF-8 text zero-padded to whole AES blocks, AES/CBC/NoPadding, then Base64. */
    private String encrypt(String text, String password) {
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            plain = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                    strings.get("StorySaltKey").getBytes(StandardCharsets.US_ASCII), 1000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(strings.get("StoryIVKey").getBytes(StandardCharsets.US_ASCII)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
