/*
 * Test helper that builds a collector's directories, picks free ports, launches MainApplication in
 * a child JVM with the test classpath and waits for it to come up. It also offers small HTTP,
 * form, S3 and regex helpers to the tests. The static helpers work without a running process,
 * while the instance methods use the ports and paths fixed in the constructor. A typical test
 * calls the constructor, hotFolder, optionally signIn and env, then start, and finally close
 * through try-with-resources; stop can be used mid-test to restart with changed settings.
 */
package com.velralio.device.log.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.common.util.RegUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs the collector as its own process (it ends with System.exit), with myAppData at
 * {@code <dir>/dc} and the working directory {@code <dir>/work}, against the stand-ins that
 * stubs/with-standins starts. The registry stand-in's file is the one the test JVM uses too
 * (REG_STUB_FILE, set by the pom).
 */
final class CollectorProcess implements AutoCloseable {
    /**
     * Both are required from the environment and fail at once with the given message when unset.
     */
    static final String AUTH = Objects.requireNonNull(System.getenv("AUTH_STUB_URL"), "run through stubs/with-standins");
    static final String S3 = Objects.requireNonNull(System.getenv("S3_STUB_URL"), "run through stubs/with-standins");
    /**
     * A default HttpClient never follows redirects, so saveSettings can see the 302 itself.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * top is passed as myAppData and holds printer_info.properties and tmpData; work is the child
     * process's working directory, where config.ini is written.
     */
    final Path top;
    final Path work;
    /** Environment variables for the collector process, beside those it inherits. */
    final Map<String, String> env = new HashMap<>();
    final int port;
    final int udpPort;
    /**
     * All collector output, stdout and stderr merged, goes to this file, which waitFor reads.
     */
    private final Path output;
    private Process process;

    /**
     * Deleting the registry file makes each instance start with no stored ShopID, token or mail
     * address, since the test JVM shares that file.
     */
    CollectorProcess(Path dir) throws IOException {
        top = Files.createDirectories(dir.resolve("dc"));
        work = Files.createDirectories(dir.resolve("work"));
        output = dir.resolve("collector.out");
        port = freePort();
        udpPort = freePort();
        Files.deleteIfExists(Paths.get(System.getenv("REG_STUB_FILE")));
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS choose an unused port; the socket is closed on return so the
        // collector can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes printer_info.properties with one hot folder. */
    CollectorProcess hotFolder(Path folder, String logType, String charCode) throws IOException {
        Files.createDirectories(folder);
        // The file is overwritten with one hot folder at index 0 and an empty utc.datetime list;
        // tests that need entries append to it.
        Files.writeString(top.resolve("printer_info.properties"), "i0_hot_folder=" + folder + "\ni0_hot_folder_log_type="
                + logType + "\ni0_hot_folder_charcode=" + charCode + "\nutc.datetime=[]\n");
        return this;
    }

    /** Signs up and in at the auth stand-in, and stores ShopID, Token and MailAddress as sign-up does. */
    static String signIn(String mail) throws Exception {
        // The signup answer is ignored, so an address that already exists still goes on to auth.
        post(AUTH + "/signup", "{\"mailAddress\":\"" + mail + "\"}");
        JsonNode auth = new ObjectMapper().readTree(post(AUTH + "/auth", "{\"mailAddress\":\"" + mail + "\"}").body());
        // ShopID and token are stored encrypted and the mail address as it is, matching what
        // CollectorPagesTest reads back after a real sign-up.
        RegUtils.updShopId(EncryptUtil.encrypt(auth.get("shopId").asText()));
        RegUtils.updToken(EncryptUtil.encrypt(auth.get("token").asText()));
        RegUtils.updMailAddress(mail);
        return auth.get("shopId").asText();
    }

    CollectorProcess start(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-DmyAppData=" + top, MainApplication.class.getName(),
                "--server.port=" + port, "--box.search.udp.recvport=" + udpPort));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(output.toFile());
        // env is applied at each start, so values added between stop and start reach the next
        // process.
        builder.environment().putAll(env);
        process = builder.start();
        // start returns only once this state change appears in the output.
        waitFor(() -> output().contains("SystemStateStarting >>> SystemStateRegistration"), "start-up");
        return this;
    }

    String output() {
        return readFile(output);
    }

    /** The file's text, or "" while it does not exist (for polling). */
    static String readFile(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    /** Waits up to 60 s for the condition. */
    void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // 600 polls spaced 100 ms apart give the 60 s limit; each round fails at once if the
        // process has died, showing its output.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            assertTrue(process == null || process.isAlive(), "the collector ended before " + what + ":\n" + output());
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "no " + what + ":\n" + output());
    }

    /** Waits for the hot folder's watch; the line is logged just before the folder is registered. */
    void waitForWatch(Path hot) throws InterruptedException {
        waitFor(() -> output().contains("watch target: " + hot), "hot folder watch");
        // The extra 2 s covers the gap between that log line and the folder's registration.
        Thread.sleep(2000);
    }

    HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Every field of the settings form, as the page posts it. */
    static Map<String, String> settingFields(String ftpAddress, String snmpAddress) {
        // A LinkedHashMap keeps the fields in form order; with Spring's _useProxy marker and no
        // useProxy field, the checkbox posts as unchecked.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("_useProxy", "on");
        for (String name : new String[] {"proxyAddress", "proxyPortNo", "userName", "password"}) {
            fields.put(name, "");
        }
        fields.put("deviceaddress", snmpAddress);
        fields.put("snmpCommunityname", "public");
        // There are ten FTP slots, typeFdeviceaddress01 to typeFdeviceaddress10; only 01 gets the
        // address and the others post empty.
        for (int i = 1; i <= 10; i++) {
            fields.put(String.format("typeFdeviceaddress%02d", i), i == 1 ? ftpAddress : "");
        }
        return fields;
    }

    /** Posts a form the way a browser does (the answer is not followed). */
    static HttpResponse<String> postForm(HttpClient client, String url, Map<String, String> fields) throws Exception {
        // Only the values are URL-encoded; the keys go as they are, which holds for the plain
        // field names used here.
        String form = fields.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Saves the FTP and SNMP printer addresses through the settings page. */
    void saveSettings(String ftpAddress, String snmpAddress) throws Exception {
        // HTTP does not follow redirects, so the expected answer is the 302 that follows a
        // successful save.
        assertStatus(302, postForm(HTTP, "http://127.0.0.1:" + port + "/setting/setting", settingFields(ftpAddress, snmpAddress)));
    }

    static HttpResponse<String> post(String url, String json) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static AmazonS3 s3(String... buckets) {
        // Fixed test credentials and region point the client at the endpoint from S3_STUB_URL;
        // missing buckets are created so that tests can list them at once.
        AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(S3, "us-east-1")).build();
        for (String bucket : buckets) {
            if (!s3.doesBucketExistV2(bucket)) {
                s3.createBucket(bucket);
            }
        }
        return s3;
    }

    /** The first key in the bucket that matches the pattern, or null. */
    static String findKey(AmazonS3 s3, String bucket, Pattern pattern) {
        return s3.listObjectsV2(bucket).getObjectSummaries().stream().map(o -> o.getKey())
                .filter(k -> pattern.matcher(k).matches()).findFirst().orElse(null);
    }

    static String read(AmazonS3 s3, String bucket, String key) throws IOException {
        return new String(s3.getObject(bucket, key).getObjectContent().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Stops the collector as a service stop does (SIGTERM runs the shutdown hooks). */
    int stop() throws InterruptedException {
        // destroy asks for a normal termination, and waitFor allows 60 s before the assert fails;
        // the exit code is returned for tests to check.
        process.destroy();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the collector stops");
        return process.exitValue();
    }

    @Override
    public void close() throws Exception {
        if (process != null && process.isAlive()) {
            stop();
        }
    }

    static Matcher match(String regex, String text) {
        // find allows a match anywhere in the text; the matcher is returned so callers can read
        // its groups.
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m;
    }

    static void assertStatus(int status, HttpResponse<?> response) {
        assertEquals(status, response.statusCode(), String.valueOf(response.body()));
    }
}
