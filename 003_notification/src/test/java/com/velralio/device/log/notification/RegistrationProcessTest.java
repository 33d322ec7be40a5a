/*
 * Runs the notification program in a separate JVM whose working folder is a temporary folder.
 * FakeCollector writes its config.ini into that folder and plays the collector. System properties
 * shorten the registration timing, so the retry tests finish quickly. One test lets every
 * registration fail with status 500 and checks the number and spacing of the attempts. The other
 * answers 200, reads the program's port from the registration body, and drives the program's state
 * route. Each registration is queued only after it has been answered, so the queue reflects what
 * the program actually sent.
 */
package com.velralio.device.log.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The notification program runs as its own process (it ends through System.exit),
 * in a folder that holds the collector's config.ini.
 */
class RegistrationProcessTest {
    @TempDir
    Path dir;

    /**
     * Reuses the test JVM and classpath. The retry interval is 0.5 s with no start delay, output
     * goes to out.log in the temp folder, and that folder becomes the working directory where
     * config.ini is looked up.
     */
    private Process start() throws IOException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dnotificator.registration.intervalSeconds=0.5", "-Dnotificator.registration.delaySeconds=0",
                MainApplication.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile())
                .start();
    }

    /**
     * The registration body must be exactly {"port":N}; N is the port on which the program's own
     * server listens.
     */
    private static int port(FakeCollector.Registration registration) {
        Matcher m = Pattern.compile("^\\{\"port\":(\\d+)}$").matcher(registration.body);
        assertTrue(m.matches(), registration.body);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void registrationRetriesWithGrowingWaitsThenEndsDisabled() throws Exception {
        try (FakeCollector collector = new FakeCollector()) {
            // Every registration gets status 500, so the program keeps retrying until it gives up.
            collector.status = 500;
            collector.writeConfigIni(dir);
            Process process = start();
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "ends after the last retry");
            assertEquals(0, process.exitValue());

            // The process has already ended, so poll without a timeout sees every recorded
            // attempt; exactly three are expected.
            FakeCollector.Registration first = collector.registrations.poll();
            FakeCollector.Registration second = collector.registrations.poll();
            FakeCollector.Registration third = collector.registrations.poll();
            assertNotNull(third);
            assertNull(collector.registrations.poll(), "three attempts only");
            assertTrue(port(first) > 0);
            long firstWait = second.nanos - first.nanos;
            long secondWait = third.nanos - second.nanos;
            // With a 0.5 s base interval, the waits are at least 0.5 s and then 1.0 s, so the wait
            // grows. Each bound allows 50 ms of slack.
            assertTrue(firstWait >= TimeUnit.MILLISECONDS.toNanos(450), "first wait " + firstWait);
            assertTrue(secondWait >= TimeUnit.MILLISECONDS.toNanos(950), "second wait " + secondWait);
        }
    }

    @Test
    void stateRouteRegistersAgainOnDisconnectedAndEndsOnDisabled() throws Exception {
        try (FakeCollector collector = new FakeCollector()) {
            collector.writeConfigIni(dir);
            Process process = start();
            try {
                FakeCollector.Registration registration = collector.next();
                assertNotNull(registration);
                int port = port(registration);

                // disconnected must answer 200 and cause a new POST to the collector within next's
                // 30 s window.
                assertEquals(200, postState(port, "disconnected").statusCode());
                assertNotNull(collector.next(), "registers again");

                try {
                    // disabled makes the program exit, and the connection can close before the
                    // reply arrives, so an IOException here is expected.
                    postState(port, "disabled");
                } catch (IOException closedWhileExiting) {
                    // the program may end before the answer is read
                }
                assertTrue(process.waitFor(30, TimeUnit.SECONDS), "disabled ends the program");
                assertEquals(0, process.exitValue());
            } finally {
                // Kills the child if an assertion failed before it exited; after a normal exit
                // this does nothing harmful.
                process.destroyForcibly();
            }
        }
    }

    /**
     * Sends {"new_state":"<state>"} as JSON to the program's own /api/v1/state route on the port
     * taken from its registration.
     */
    private static HttpResponse<String> postState(int port, String state) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/state"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"new_state\":\"" + state + "\"}")).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
