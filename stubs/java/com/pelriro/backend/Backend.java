// Stand-in for the app's backend, which can't be had here. It serves the files of the folder that
// the "backend.dir" setting names over HTTP on this machine, on the port of the app's urlInfo
// string (the one place the port is set); in a served text, "{backend}" stands for its own
// address. It accepts no code: every request under urlCodigos is answered not found.
package com.pelriro.backend;

import android.content.Context;

import com.pelriro.itfebooks.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Backend {
    private static HttpServer server;

    private Backend() {
    }

    public static synchronized void start(Context context) throws IOException {
        if (server != null) {
            return;
        }
        final URI base = URI.create(context.getString(R.string.urlInfo));
        final String codes = URI.create(context.getString(R.string.urlCodigos)).getPath();
        final File root = new File(System.getProperty("backend.dir")).getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), base.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(root, path).getCanonicalFile();
                byte[] body = new byte[0];
                int status = 404;
                if (!path.startsWith(codes) && file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
                    status = 200;
                    body = Files.readAllBytes(file.toPath());
                    if (!path.endsWith(".jpg")) {
                        String text = new String(body, StandardCharsets.UTF_8);
                        body = text.replace("{backend}", base.getScheme() + "://" + base.getAuthority()).getBytes(StandardCharsets.UTF_8);
                    }
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }
}
