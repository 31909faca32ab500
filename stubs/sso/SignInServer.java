/*
 * STAND-IN, not part of the app: a small HTTPS server in place of the sign-in service whose token
 * validation AuthService.requestTokenCheck calls (https://sso.auth.example/mneo/mgr/auth/validate,
 * through CommonUtils.requestJSONData). The real service cannot be had. The app's address stays as
 * it is: runs and tests reach this server through the JVM's HTTPS proxy settings
 * (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=18081; loopback addresses are not proxied): the
 * port takes the proxy's CONNECT and hands the tunnel to the HTTPS server, whose key and certificate
 * for sso.auth.example are the ones in the JVM's trust store (-Djavax.net.ssl.trustStore=target/sso.p12
 * -Djavax.net.ssl.trustStorePassword=changeit, made by build/link-resources.sh).
 * It validates the tokens it issued: issue(empNo) gives the token the auth app would hand back,
 * and POST .../auth/validate with a token as its body answers {"result":"true","empNo":...} for an
 * issued token and {"result":"false"} for any other.
 * Start: mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=sso.SignInServer
 *        [-Dexec.args="port"], with the two trust store settings
 */
package sso;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInServer {

    private static final String VALIDATE = "/mneo/mgr/auth/validate";

    /** issued token -> employee number */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private HttpsServer mServer;
    private ServerSocket mProxy;

    public static void main(String[] args) throws Exception {
        int port = new SignInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        System.out.println("sign-in stand-in on 127.0.0.1:" + port + " (the JVM's https.proxyHost/https.proxyPort)");
        Thread.currentThread().join();
    }

    /** Binds the loopback address; port 0 picks a free one. Returns the proxy's port. */
    public int start(int port) throws IOException {
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext("/", this::handle);
        mServer.start();
        mProxy = new ServerSocket(port, 50, mServer.getAddress().getAddress());
        Thread accept = new Thread(this::accept, "sign-in proxy");
        accept.setDaemon(true);
        accept.start();
        return mProxy.getLocalPort();
    }

    public void stop() {
        try {
            mProxy.close();
        } catch (IOException ignored) {
        }
        mServer.stop(0);
    }

    /** Issues a new token for the employee, as the sign-in does for the auth app. */
    public String issue(String empNo) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, empNo);
        return token;
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Each connection is a CONNECT to the proxy; the tunnel goes on to the HTTPS server. */
    private void accept() {
        while (!mProxy.isClosed()) {
            try {
                Socket client = mProxy.accept();
                new Thread(() -> tunnel(client), "sign-in tunnel").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(mServer.getAddress().getAddress(), mServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread back = new Thread(() -> copy(server, c));
            back.start();
            copy(c, server);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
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
