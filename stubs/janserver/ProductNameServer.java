/* Stand-in for the product-name server that BarcodeActivity.httpJAN posts to (not reachable here):
 * a small local HTTP server that answers a POSTed "jan=<code>" from the data file products.txt
 * (code, a tab, the name), in the EUC-JP page form httpJAN reads. The system property "jan.url"
 * points httpJAN at it. Run alone: java janserver.ProductNameServer [port] (default 18080). */
package janserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ProductNameServer {
    static final String DATA_FILE = "stubs/janserver/products.txt";

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns it running. */
    public static HttpServer start(int port) throws IOException {
        Map<String, String> products = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jan.data", DATA_FILE)), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 2);
            if (fields.length == 2) products.put(fields[0].trim(), fields[1].trim());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            }
            String code = body.startsWith("jan=") ? body.substring(4).trim() : "";
            byte[] page = page(code, products.get(code)).getBytes(Charset.forName("EUC-JP"));
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=EUC-JP");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    /** The name stands on the third line after the one holding 商品名, before the first tag. */
    static String page(String code, String name) {
        StringBuilder html = new StringBuilder("<html><body>\n<p>JAN " + code + "</p>\n");
        if (name == null) {
            html.append("<p>該当する商品はありません</p>\n");
        } else {
            html.append("<table>\n<tr><th>商品名</th>\n<td>\n<span>\n    ")
                    .append(name).append("<br></span>\n</td></tr>\n</table>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Product-name server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
