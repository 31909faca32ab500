/*
 * STAND-IN, not part of the app: a small HTTP server in place of the sign-in service whose token
 * validation AuthService.requestTokenCheck calls (http://sso.auth.example/mneo/mgr/auth/validate,
 * through CommonUtils.requestJSONData). The real service cannot be had. The app's address stays as
 * it is: runs and tests reach this server through the JVM's HTTP proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18081; loopback addresses are not proxied).
 * It validates the tokens it issued: issue(empNo) gives the token the auth app would hand back,
 * and POST .../auth/validate with a token as its body answers {"result":"true","empNo":...} for an
 * issued token and {"result":"false"} for any other.
 * Start: mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=sso.SignInServer
 *        [-Dexec.args="port"]
 */
package sso;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer {

    private static final String VALIDATE = "/mneo/mgr/auth/validate";

    /** issued token -> employee number */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private HttpServer mServer;

    public static void main(String[] args) throws Exception {
        int port = new SignInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        System.out.println("sign-in stand-in on http://127.0.0.1:" + port + " (the JVM's http.proxyHost/http.proxyPort)");
        Thread.currentThread().join();
    }

    /** Binds the loopback address; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Issues a new token for the employee, as the sign-in does for the auth app. */
    public String issue(String empNo) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, empNo);
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer = new byte[0];
        int status = 404;
        if (exchange.getRequestURI().getPath().equals(VALIDATE) && "POST".equals(exchange.getRequestMethod())) {
            String token = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Map<String, String> result = new LinkedHashMap<>();
            String empNo = mTokens.get(token);
            result.put("result", String.valueOf(empNo != null));
            if (empNo != null) {
                result.put("empNo", empNo);
            }
            answer = new ObjectMapper().writeValueAsBytes(result);
            status = 200;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
