package com.solsavo.dembia.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own web server (catalog.example and prices.example), which can't be had:
 * serves the files of one folder by their path over HTTPS on port 443 of this machine. The build
 * points both names here with stubs/hosts, and trusts the key in stubs/stub.jks, made for both.
 */
public class CatalogServer {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static HttpsServer server;
    private static volatile Path site;

    /**
     * Serves the given folder from now on, starting the server on the first call.
     */
    public static synchronized void serve(Path folder) throws Exception {
        site = folder.toAbsolutePath().normalize();
        if (server != null)
            return;

        // Reads the server's key from the trust store named by javax.net.ssl.trustStore, so that
        // property must be set before the first call.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(
                Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // A path that normalizes outside the folder, or names no regular file, gets 404 with
            // no body; every reply is labeled UTF-8 HTML.
            Path file = site.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(site) && Files.isRegularFile(file)
                    ? Files.readAllBytes(file) : null;

            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
