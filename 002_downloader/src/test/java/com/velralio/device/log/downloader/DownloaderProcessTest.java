/*
 * Runs the downloader's main class as a separate JVM, once per scenario, and checks its exit code
 * and the files it leaves in a temporary top folder. The account is signed up and the bucket
 * created once for the class. Before each test, an old sysman folder and a fresh lock port are
 * prepared. The helpers build the JSON argument, upload nested zip packages and read the single
 * failure log. The tests cover four outcomes: a successful unzip, failures written as update logs
 * with codes, a sysman replacement restored after a bad entry, and refused arguments or a second
 * instance.
 */
package com.velralio.device.log.downloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The downloader runs as its own process (it ends with System.exit) against the
 * auth/Cognito and S3 stand-ins that stubs/with-standins starts.
 */
class DownloaderProcessTest {
    /**
     * requireNonNull stops class initialization with this message when either variable is unset.
     */
    private static final String AUTH = Objects.requireNonNull(System.getenv("AUTH_STUB_URL"), "run through stubs/with-standins");
    private static final String S3 = Objects.requireNonNull(System.getenv("S3_STUB_URL"), "run through stubs/with-standins");
    private static final String BUCKET = "dc-updates";
    private static final String MAIL = "downloader@example.com";
    /**
     * Created once in BeforeAll and shared by the upload helper across tests.
     */
    private static AmazonS3 s3;

    @TempDir
    Path top;
    /**
     * A new port for each test, passed to the child process as lock.port.
     */
    private int lockPort;

    @BeforeAll
    static void signUpAndMakeTheBucket() throws Exception {
        // The account for MAIL is signed up once; the bucket is created only if it does not
        // already exist.
        HttpRequest signup = HttpRequest.newBuilder(URI.create(AUTH + "/signup"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"mailAddress\":\"" + MAIL + "\"}")).build();
        assertEquals(200, HttpClient.newHttpClient().send(signup, HttpResponse.BodyHandlers.ofString()).statusCode());
        s3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(S3, "us-east-1")).build();
        if (!s3.doesBucketExistV2(BUCKET)) {
            s3.createBucket(BUCKET);
        }
    }

    @BeforeEach
    void oldSysman() throws Exception {
        // The old nssm.exe lets the tests tell the replaced sysman folder from its backup.
        Files.createDirectories(top.resolve("sysman"));
        Files.writeString(top.resolve("sysman/nssm.exe"), "old nssm");
        // Binding to port 0 picks a free port, and the socket is closed at once so the child can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            lockPort = free.getLocalPort();
        }
    }

    /**
     * Builds the JSON argument with one update file in BUCKET, updateTiming 0, the given mail and
     * the credential URLs; a different mail makes the run fail authorization.
     */
    private static String json(String key, String mail) {
        return "{\"updateFiles\":[{\"region\":\"us-east-1\",\"bucket\":\"" + BUCKET + "\",\"key\":\"" + key + "\"}],"
                + "\"updateTiming\":0,\"mailAddress\":\"" + mail + "\",\"credential\":{\"accessKey\":\"AKIDLOCAL\","
                + "\"secretAccessKey\":\"local\",\"userPoolId\":\"us-east-1_local\",\"clientId\":\"localclient\","
                + "\"idProviderName\":\"cognito-idp.us-east-1.amazonaws.com/us-east-1_local\","
                + "\"idPoolId\":\"us-east-1:00000000-0000-0000-0000-000000000001\",\"pingUrl\":\"" + AUTH + "/ping\","
                + "\"authUrl\":\"" + AUTH + "/auth\"}}";
    }

    private int run(String... args) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Same classpath as the tests, with retry.count=0 and this test's lock.port, then the
        // given arguments.
        List<String> command = Stream.concat(Stream.of(java, "-cp", System.getProperty("java.class.path"),
                "-Dretry.count=0", "-Dlock.port=" + lockPort, MainApplication.class.getName()), Stream.of(args))
                .collect(Collectors.toList());
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(top.resolve("downloader.out").toFile()).start();
        // The test fails if the process has not exited within 120 seconds; otherwise the exit code
        // is returned.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the downloader ends");
        return process.exitValue();
    }

    /** A package shaped as the update check hands it out: a zip holding one zip with the files. */
    private static void upload(String key, Map<String, byte[]> files) throws IOException {
        // Wraps the files in package.zip inside an outer zip, and deletes the temporary file after
        // upload.
        byte[] outer = zip(Map.of("package.zip", zip(files)));
        Path file = Files.createTempFile("package", ".zip");
        Files.write(file, outer);
        s3.putObject(BUCKET, key, file.toFile());
        Files.delete(file);
    }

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

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Expects exactly one dc_update_<digits>.log file and deletes it after reading, so the next
     * call sees only a newer log; success must be false.
     */
    private JsonNode failureLog() throws IOException {
        List<Path> logs;
        try (Stream<Path> files = Files.list(top.resolve("logs/update"))) {
            logs = files.collect(Collectors.toList());
        }
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).getFileName().toString().matches("dc_update_\\d+\\.log"));
        JsonNode log = new ObjectMapper().readTree(Files.readString(logs.get(0)));
        Files.delete(logs.get(0));
        assertFalse(log.get("success").asBoolean());
        return log;
    }

    @Test
    void downloadsAndUnzipsThePackageOrLogsWhyNot() throws Exception {
        upload("pkg/DC_1.2.3.zip", Map.of("update.ini", text("version=1.2.3\n"), "main.zip", zip(Map.of("m.txt", text("main")))));
        // Success exits 0, extracts update.ini, keeps main.zip and creates no logs folder.
        assertEquals(0, run("dc1", json("pkg/DC_1.2.3.zip", MAIL), top.toString()));
        assertEquals("version=1.2.3\n", Files.readString(top.resolve("download/DC/update.ini")));
        assertTrue(Files.exists(top.resolve("download/DC/main.zip")), "the module zip stays for the sysman");
        assertFalse(Files.exists(top.resolve("logs")));

        // The key was never uploaded, yet the exit is still 0; 9.9.9 appears only in the key name,
        // so the logged version comes from it.
        assertEquals(0, run("dc1", json("pkg/DC_9.9.9.zip", MAIL), top.toString()));
        JsonNode missing = failureLog();
        assertEquals("4212", missing.get("inquiryCode").asText());
        assertEquals("9.9.9", missing.get("toBeVersion").asText());

        // A mail that was never signed up gives code 4211.
        assertEquals(0, run("dc1", json("pkg/DC_1.2.3.zip", "stranger@example.com"), top.toString()));
        assertEquals("4211", failureLog().get("inquiryCode").asText());
    }

    @Test
    void replacesTheSysmanFolderAndRestoresItWhenThatFails() throws Exception {
        // Insertion order stays fixed as update.ini, then sysman.zip, and the map is reused with
        // sysman.zip replaced below.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("update.ini", text("version=1.3.0\n"));
        files.put("sysman.zip", zip(Map.of("nssm.exe", text("new nssm"))));
        upload("pkg/DC_1.3.0.zip", files);
        // The new nssm.exe replaces sysman's copy, and the old copy is kept in sysman_bk.
        assertEquals(0, run("dc1", json("pkg/DC_1.3.0.zip", MAIL), top.toString()));
        assertEquals("new nssm", Files.readString(top.resolve("sysman/nssm.exe")));
        assertEquals("old nssm", Files.readString(top.resolve("sysman_bk/nssm.exe")));

        // A '|' is not allowed in Windows file names, so extracting this entry fails; sysman must
        // come back from sysman_bk and code 4214 must be logged.
        files.put("sysman.zip", zip(Map.of("bad|name.exe", text("refused"))));
        upload("pkg/DC_1.3.1.zip", files);
        assertEquals(0, run("dc1", json("pkg/DC_1.3.1.zip", MAIL), top.toString()));
        assertEquals("new nssm", Files.readString(top.resolve("sysman/nssm.exe")), "restored from sysman_bk");
        assertEquals("4214", failureLog().get("inquiryCode").asText());
    }

    @Test
    void refusesBadArgumentsAndASecondInstance() throws Exception {
        // Without the top-folder argument, and with truncated JSON, the process exits 1.
        assertEquals(1, run("dc1", json("pkg/DC_1.2.3.zip", MAIL)));
        assertEquals(1, run("dc1", "{\"updateFiles\":", top.toString()));
        // A socket bound on the lock port plays a running first instance; the second run exits 0
        // and writes nothing.
        try (ServerSocket firstInstance = new ServerSocket(lockPort, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            assertEquals(0, run("dc1", json("pkg/DC_1.2.3.zip", MAIL), top.toString()));
        }
        assertFalse(Files.exists(top.resolve("download")), "neither run touched the data folder");
    }
}
