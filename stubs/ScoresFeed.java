// Stand-in for the live-score feed that MainActivity2 polls, whose real host can't be reached here.
// Run with Java's single-file launch: java stubs/ScoresFeed.java PORT FILE
// FILE holds one match a line, key|score|clock, and is read again on every request; GET
// /cb/checkboxis90.html (any query) answers with the page that the service parses.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ScoresFeed {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cb/checkboxis90.html", exchange -> {
            StringBuilder page = new StringBuilder("<html><body>\n");
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] match = line.split("\\|", -1);
                if (match.length == 3) {
                    page.append("<div id='get").append(match[0]).append("'>").append(match[1]).append("</div>")
                            .append("<div id='gettime").append(match[0]).append("'>").append(match[2]).append("</div>\n");
                }
            }
            byte[] body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Scores feed on http://127.0.0.1:" + args[0] + "/cb/checkboxis90.html, from " + file);
    }
}
