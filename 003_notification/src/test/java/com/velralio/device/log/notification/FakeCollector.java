package com.velralio.device.log.notification;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the collector in tests: records each POST /api/v1/notificator body with its arrival
 * time, and answers with the status that the test sets.
 */
class FakeCollector implements AutoCloseable {
    static final class Registration {
        final String body;
        final long nanos;

        Registration(String body, long nanos) {
            this.body = body;
            this.nanos = nanos;
        }
    }

    final BlockingQueue<Registration> registrations = new LinkedBlockingQueue<>();
    /**
     * volatile because the test thread sets it and the server's handler thread reads it.
     */
    volatile int status = 200;
    private final HttpServer server;

    FakeCollector() throws IOException {
        // Port 0 lets the system pick a free loopback port; writeConfigIni hands that port to the
        // program.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/notificator", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Taken after the body is read and before answering. Tests use only differences
            // between these times, because nanoTime has no fixed origin.
            long nanos = System.nanoTime();
            // -1 means the answer has no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            // recorded once answered, so that a test may stop the collector as soon as it sees it
            registrations.add(new Registration(body, nanos));
        });
        server.start();
    }

    /** Writes the collector's config.ini, under the literal Windows name, into the folder. */
    void writeConfigIni(Path folder) throws IOException {
        // On Windows the backslash is a separator, so this names config.ini inside the folder.
        Files.writeString(folder.resolve(".\\config.ini"), "[System]\nport=" + server.getAddress().getPort() + "\n");
    }

    Registration next() throws InterruptedException {
        // Returns null when nothing arrives within 30 s.
        return registrations.poll(30, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
