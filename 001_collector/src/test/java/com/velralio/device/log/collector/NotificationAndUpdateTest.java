/*
 * Drives the collector together with the notification program's jar, and with a small local HTTP
 * server that plays a notificator. The first test covers several behaviours in order. A dialog
 * raised before any listener exists is queued and later shown. Proxy settings written to the
 * registry come back through the settings page. A stop clears notificators, and the notification
 * program re-registers with the next start. Terminating with type=disabled ends the program. The
 * update permissions updateOk and updateNg change update.ini, or else write an update log and
 * empty the download folder. The second test checks that start-up sends a stored update result and
 * runs the downloader for an offered package.
 */
package com.velralio.device.log.collector;

import static com.velralio.device.log.collector.CollectorProcess.assertStatus;
import static com.velralio.device.log.collector.CollectorProcess.readFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The collector with the notification program, and the update flow to the downloader. */
class NotificationAndUpdateTest {
    /**
     * requireNonNull fails class initialization with this message when the variable is unset, so
     * no test in the class runs.
     */
    private static final Path AUTH_DIR = Paths.get(Objects.requireNonNull(System.getenv("AUTH_STUB_DIR"), "run through stubs/with-standins"));
    private static final Path CSCRIPT_LOG = Paths.get(Objects.requireNonNull(System.getenv("CSCRIPT_STUB_LOG"), "run through stubs/with-standins"));
    /**
     * The per-user Internet Settings key; the reg calls below overwrite its proxy values for the
     * current user.
     */
    private static final String PROXY_KEY = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    @TempDir
    Path dir;

    private static void reg(String name, String type, String data) throws Exception {
        // /f overwrites without asking; a non-zero exit from reg fails the test at once.
        assertEquals(0, new ProcessBuilder("reg", "add", PROXY_KEY, "/v", name, "/t", type, "/d", data, "/f").start().waitFor());
    }

    @Test
    void notificationProgramGetsTheDialogsAndTheStatesAndAnswersTheProxy() throws Exception {
        try (CollectorProcess collector = new CollectorProcess(dir).hotFolder(dir.resolve("hot0"), "", "")) {
            // no utc.datetime: the collector raises a dialog at start, before any notificator listens
            Files.writeString(collector.top.resolve("printer_info.properties"), "i0_hot_folder=" + dir.resolve("hot0") + "\n");
            collector.start();
            // "0 user(s)" shows the dialog was raised while no notificator was registered, so it
            // must be held until one registers.
            collector.waitFor(() -> collector.output().contains("showing dialog for 0 user(s)"), "dialog raised");
            // The notification program runs in collector.work, so this relative config.ini is how
            // it learns the collector's port.
            Files.writeString(collector.work.resolve(".\\config.ini"), "[System]\nport=" + collector.port + "\n");
            // ProxyEnable 1 and ProxyServer host:port are what getProxyInfo must later split into
            // address and port.
            reg("ProxyEnable", "REG_DWORD", "0x1");
            reg("ProxyServer", "REG_SZ", "proxy.corp:8080");

            Path notificationOut = dir.resolve("notification.out");
            // Output and errors are merged into one file so the test can poll it; the working
            // folder makes .\\config.ini resolve.
            Process notification = new ProcessBuilder("java", "-Dnotificator.registration.retry=60", "-Dnotificator.registration.delaySeconds=0",
                    "-Dnotificator.registration.intervalMultiplier=1", "-jar",
                    Paths.get("..", "003_notification", "target", "notification.jar").toAbsolutePath().toString())
                    .directory(collector.work.toFile()).redirectErrorStream(true).redirectOutput(notificationOut.toFile()).start();
            try {
                // This line shows that the dialog queued before registration reached the
                // notification program.
                collector.waitFor(() -> readFile(notificationOut).contains("api:v1:POST dialog show"), "queued dialog shown by the notification program");

                HttpResponse<String> proxy = CollectorProcess.postForm(CollectorProcess.HTTP,
                        "http://127.0.0.1:" + collector.port + "/setting/getProxyInfo", CollectorProcess.settingFields("", ""));
                // The page must show proxy.corp and 8080 as separate values taken from
                // "proxy.corp:8080".
                assertTrue(proxy.body().contains("name=\"proxyAddress\" value=\"proxy.corp\"") && proxy.body().contains("value=\"8080\""),
                        proxy.body());

                // at shutdown the notification program is told disconnected, and registers with the collector started next
                long stopping = System.nanoTime();
                collector.stop();
                // Elapsed time uses nanoTime, so changes to the wall clock cannot skew the
                // ten-second limit.
                assertTrue(System.nanoTime() - stopping < TimeUnit.SECONDS.toNanos(10), "the collector ends within seconds");
                // Splitting at most once at "clear notificators" gives two parts only if the
                // message appeared; no "add notificator" after it shows nothing re-registered with
                // the stopping collector.
                String[] closing = collector.output().split("clear notificators", 2);
                assertTrue(closing.length == 2 && !closing[1].contains("add notificator"), collector.output());
                // The same object starts again on its port, and the notification program's retries
                // must find it.
                collector.start();
                collector.waitFor(() -> collector.output().contains("add notificator"), "registration with the next collector");

                HttpResponse<String> terminate = CollectorProcess.HTTP.send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + collector.port + "/api/v1/terminate?type=disabled"))
                        .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
                assertStatus(200, terminate);
                assertTrue(notification.waitFor(60, TimeUnit.SECONDS), "disabled ends the notification program");
                // The logged cscript call shows that the disabled path ran stopnotificator.vbs.
                assertTrue(readFile(CSCRIPT_LOG).contains(".\\main\\ext\\stopnotificator.vbs"));
            } finally {
                // Runs even when an assertion fails, so no notification process outlives the test;
                // it does nothing if the process already ended.
                notification.destroyForcibly();
            }

            // The server's handler threads add entries while the test thread reads them, hence a
            // copy-on-write list.
            List<String> states = new CopyOnWriteArrayList<>();
            // Port 0 lets the system pick a free port, read back below through getAddress.
            HttpServer notificator = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            notificator.createContext("/api/v1/state", exchange -> {
                states.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends an empty body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            notificator.start();
            try {
                Path ini = Files.createDirectories(collector.top.resolve("download/DC")).resolve("update.ini");
                Files.writeString(ini, "version=2.0.0\n[usercheck]\nenabled=1\n");
                // A shared JSON prefix without the closing brace; each request appends
                // updatePermission and "}".
                String port = "{\"port\":" + notificator.getAddress().getPort();
                assertStatus(200, CollectorProcess.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + collector.port
                        + "/api/v1/notificator")).header("Content-Type", "application/json")
                        .PUT(HttpRequest.BodyPublishers.ofString(port + ",\"updatePermission\":\"updateOk\"}")).build(),
                        HttpResponse.BodyHandlers.ofString()));
                // updateOk must turn enabled=1 into enabled=0 and must keep the version line.
                collector.waitFor(() -> readFile(ini).contains("enabled=0"), "update allowed in update.ini");
                assertTrue(readFile(ini).contains("version=2.0.0"));

                assertStatus(200, CollectorProcess.post("http://127.0.0.1:" + collector.port + "/api/v1/notificator",
                        port + ",\"updatePermission\":\"updateNg\"}"));
                Path logs = collector.top.resolve("logs/update");
                // updateNg must write a single update log with code 4201, carrying the version
                // from update.ini.
                collector.waitFor(() -> Files.isDirectory(logs) && readFile(onlyFile(logs)).contains("\"inquiryCode\":\"4201\""), "update log 4201");
                assertTrue(readFile(onlyFile(logs)).contains("\"toBeVersion\":\"2.0.0\""));
                // The download folder must be emptied after updateNg.
                assertEquals(List.of(), List.of(collector.top.resolve("download").toFile().list()), "download emptied");

                collector.stop();
                // Stopping with a registered notificator must post the disconnected state to it.
                assertTrue(states.contains("{\"new_state\":\"disconnected\"}"), states.toString());
            } finally {
                // stop(0) closes the server without waiting for exchanges in progress.
                notificator.stop(0);
            }
        }
    }

    /**
     * Returns folder/none when the folder cannot be listed or does not hold exactly one entry, so
     * callers always receive a path.
     */
    private static Path onlyFile(Path folder) {
        String[] names = folder.toFile().list();
        return names == null || names.length != 1 ? folder.resolve("none") : folder.resolve(names[0]);
    }

    @Test
    void startUpSendsTheUpdateResultsAndRunsTheDownloaderForAnOfferedUpdate() throws Exception {
        AmazonS3 s3 = CollectorProcess.s3("dc-updates");
        // The package is nested like the downloader expects: an outer zip holding package.zip,
        // which holds update.ini and main.zip.
        Path pkg = Files.createTempFile(dir, "DC_3.0.0", ".zip");
        Files.write(pkg, zip(Map.of("package.zip", zip(Map.of("update.ini", "version=3.0.0\n[usercheck]\nenabled=1\n".getBytes(StandardCharsets.UTF_8),
                "main.zip", zip(Map.of("m.txt", "main".getBytes(StandardCharsets.UTF_8))))))));
        // a key with a blank and quotes: the downloader's command line must carry them as they are
        s3.putObject("dc-updates", "collector/DC_3.0.0 \"stable\".zip", pkg.toFile());
        // Written before start and deleted in finally, so the offer does not stay behind for later
        // runs.
        Path offer = AUTH_DIR.resolve("update-files.json");
        try (CollectorProcess collector = new CollectorProcess(dir).hotFolder(dir.resolve("hot0"), "", "")) {
            CollectorProcess.signIn("update@example.com");
            // A stored result log that start-up must send and then delete.
            Path result = Files.createDirectories(collector.top.resolve("logs/update")).resolve("dc_update_1700000000.log");
            Files.writeString(result, "{\"success\":true,\"inquiryCode\":\"4020\",\"toBeVersion\":\"2.9.0\",\"timestamp\":\"1700000000\",\"log\":\"OK\"}");
            // A port free at this moment, passed in the environment so the downloader's instance
            // lock does not collide.
            collector.env.put("LOCK_PORT", String.valueOf(CollectorProcess.freePort())); // the downloader's lock.port
            // The key is JSON-escaped here and must match the uploaded key, blank and quotes
            // included.
            Files.writeString(offer, "{\"updateFiles\":[{\"region\":\"us-east-1\",\"bucket\":\"dc-updates\",\"key\":\"collector/DC_3.0.0 \\\"stable\\\".zip\"}],\"updateTiming\":0}");
            collector.start();

            // The file's deletion marks the send; the line recorded for this mail must carry
            // version 2.9.0 and a non-empty dcid.
            collector.waitFor(() -> !Files.exists(result), "update result sent and deleted");
            JsonNode sent = new ObjectMapper().readTree(readFile(AUTH_DIR.resolve("update-results.jsonl")).lines()
                    .filter(l -> l.contains("update@example.com")).findFirst().get());
            assertEquals("2.9.0", sent.get("updateResult").get(0).get("toBeVersion").asText());
            assertFalse(sent.get("dcid").asText().isEmpty());

            Path ini = collector.top.resolve("download/DC/update.ini");
            // version=3.0.0 and main.zip in download/DC show that the downloader fetched and
            // unpacked the offered package.
            collector.waitFor(() -> readFile(ini).contains("version=3.0.0"), "the offered package downloaded");
            assertTrue(Files.exists(collector.top.resolve("download/DC/main.zip")));
        } finally {
            Files.deleteIfExists(offer);
        }
    }

    /**
     * Entries follow the map's iteration order; the stream is closed before toByteArray so the zip
     * is finished.
     */
    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        return bytes.toByteArray();
    }
}
