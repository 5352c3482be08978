// Stand-in for the report server (api.example), which can't be had here. It takes the error
// screen's GET /admin/reg.php?aaa=CODE&body=TEXT, records each report and answers with what it
// recorded. Start: java stubs/report/ReportServer.java PORT; the app reaches it through OkHttp's
// proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        List<String> reports = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/admin/reg.php", exchange -> {
            String aaa = "", body = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("aaa")) aaa = value;
                if (kv[0].equals("body")) body = value;
            }
            String report = "report " + (reports.size() + 1) + " recorded: aaa=" + aaa + " body=" + body;
            reports.add(report);
            System.out.println(report);
            byte[] reply = report.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("report stand-in listening on 127.0.0.1:" + args[0]);
    }
}
