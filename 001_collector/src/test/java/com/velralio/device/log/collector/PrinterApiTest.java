/*
 * Starts one collector for the whole class and tests its printer REST API and its UDP search over
 * the loopback address. The process is started in BeforeAll and closed in AfterAll, and it shares
 * a static temporary folder. Both tests therefore run against the same running state, in whatever
 * order JUnit picks. REST errors are checked through the single message in each response's errors
 * array.
 */
package com.velralio.device.log.collector;

import static com.velralio.device.log.collector.CollectorProcess.assertStatus;
import static com.velralio.device.log.collector.CollectorProcess.readFile;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The printers' REST API and the UDP search, through the running collector. */
class PrinterApiTest {
    /**
     * Must be static so the static BeforeAll method can use it before any instance exists.
     */
    @TempDir
    static Path dir;
    /**
     * Shared by both tests, so devices registered by one test remain for the other.
     */
    private static CollectorProcess collector;

    @BeforeAll
    static void start() throws Exception {
        collector = new CollectorProcess(dir).hotFolder(dir.resolve("hot0"), "", "").start();
    }

    @AfterAll
    static void stop() throws Exception {
        collector.close();
    }

    private HttpResponse<String> post(String path, String json) throws Exception {
        return CollectorProcess.post("http://127.0.0.1:" + collector.port + path, json);
    }

    /**
     * Fails unless the body holds exactly one error, and returns that error's message.
     */
    private static String errorMessage(HttpResponse<String> response) throws IOException {
        JsonNode errors = new ObjectMapper().readTree(response.body()).get("errors");
        assertEquals(1, errors.size(), response.body());
        return errors.get(0).get("message").asText();
    }

    @Test
    void registersDevicesAndWritesTheirLogsIntoTheLocalHotFolder() throws Exception {
        JsonNode box = new ObjectMapper().readTree(collector.get("/v1/box").body());
        assertEquals("myShop", box.get("serialNo").asText());
        assertEquals("1.0.0", box.get("version").asText());

        // Registration answers 201 with a deviceNo; repeating the same serial must return an
        // identical body, that is, the same number.
        HttpResponse<String> created = post("/v1/device", "{\"serialNo\":\"SN123\"}");
        assertStatus(201, created);
        int deviceNo = new ObjectMapper().readTree(created.body()).get("deviceNo").asInt();
        assertEquals(created.body(), post("/v1/device", "{\"serialNo\":\"SN123\"}").body(), "the same number again");
        // A serial of only blanks counts as blank and is refused with 400.
        HttpResponse<String> blank = post("/v1/device", "{\"serialNo\":\" \"}");
        assertStatus(400, blank);
        assertEquals("error.serialno.blank", errorMessage(blank));

        assertStatus(201, post("/v1/device/" + deviceNo + "/log", "{\"type\":\"DEBUG\",\"log\":[\"first line\",\"second line\"]}"));
        // deviceNo + 100 is assumed to be unregistered, so it must give 404.
        HttpResponse<String> unknown = post("/v1/device/" + (deviceNo + 100) + "/log", "{\"type\":\"DEBUG\",\"log\":[\"x\"]}");
        assertStatus(404, unknown);
        assertEquals("error.device_no.not_found", errorMessage(unknown));
        HttpResponse<String> wrongType = post("/v1/device/" + deviceNo + "/log", "{\"type\":\"TRACE\",\"log\":[\"x\"]}");
        assertStatus(400, wrongType);
        assertEquals("error.type.invalid", errorMessage(wrongType));
        // Truncated JSON is reported as a body that is not JSON, not as an invalid type.
        HttpResponse<String> notJson = post("/v1/device/" + deviceNo + "/log", "{\"type\":\"DEBUG\",");
        assertStatus(400, notJson);
        assertEquals("error.bad_request.body_not_json", errorMessage(notJson));

        // Device logs land in top/tmpData; the wait lasts until some .log file holds the last
        // posted line.
        Path hot = collector.top.resolve("tmpData");
        collector.waitFor(() -> logFiles(hot).stream().anyMatch(f -> readFile(f).contains("second line")), "device log file");
        Path log = logFiles(hot).get(0);
        // For example, "X_SN123_" followed by 17 digits, "_", anything, then ".log" matches.
        assertTrue(log.getFileName().toString().matches(".+_SN123_\\d{17}_.+\\.log"), log.toString());
        assertTrue(readFile(log).contains("first line"));

        HttpResponse<String> noRoute = collector.get("/v1/nothing");
        assertStatus(404, noRoute);
        assertEquals("error.not_found", errorMessage(noRoute));
    }

    @Test
    void answersTheUdpSearch() throws Exception {
        // Eight bytes; the answer must repeat them with only the first byte changed from 1 to 2.
        byte[] request = {1, 0, 0, 0, 11, 22, 33, 44};
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The ten-second timeout makes receive throw instead of blocking forever when no
            // answer comes.
            socket.setSoTimeout(10000);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), collector.udpPort));
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            socket.receive(answer);
            // Trims the 64-byte buffer to the bytes actually received.
            byte[] data = java.util.Arrays.copyOf(answer.getData(), answer.getLength());
            assertArrayEquals(new byte[] {2, 0, 0, 0, 11, 22, 33, 44}, data);
        }
    }

    private static List<Path> logFiles(Path folder) {
        // A listing failure, such as the folder not existing yet, yields an empty list, so the
        // caller's wait keeps polling.
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.toString().endsWith(".log")).collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }
}
