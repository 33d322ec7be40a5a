/*
 * Runs the collector as a process over a fresh temporary folder and checks three things: its
 * start-up settings, its registry values and its uploads to S3. At start, printer_info.properties
 * is read into the hot-folder registry values. A file dropped into the watched hot folder is
 * refused before sign-in. After sign-in, the file goes to the device bucket under a partitioned
 * key, and new app-log lines go to the log bucket. Each test waits on output, on files or on S3
 * keys, and does not sleep for fixed times.
 */
package com.velralio.device.log.collector;

import static com.velralio.device.log.collector.CollectorProcess.readFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.velralio.device.log.collector.common.util.RegUtils;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up, and the upload of collected logs and of the app log to S3. */
class CollectorStartAndUploadTest {
    /**
     * Device-log files and the collector's own app log go to separate buckets, and each pattern
     * search below names the bucket it expects.
     */
    private static final String DEVICE_BUCKET = "dc-device-logs";
    private static final String LOG_BUCKET = "dc-app-logs";

    /**
     * A new folder for each test, so hot folders, bookmarks and the printer_info.properties file
     * never carry over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void startsFromPrinterInfoAndSendsNothingBeforeSignIn() throws Exception {
        AmazonS3 s3 = CollectorProcess.s3(DEVICE_BUCKET);
        Path hot = dir.resolve("hot0");
        try (CollectorProcess collector = new CollectorProcess(dir).hotFolder(hot, "LOGTYPE01", "UTF-8").start()) {
            // The file's absence shows it was consumed at start; its hot folder and log type are
            // then found under index 0 in the registry.
            assertFalse(Files.exists(collector.top.resolve("printer_info.properties")), "read once, then deleted");
            assertEquals(hot.toString(), RegUtils.get("HotFolder_0"));
            assertEquals("LOGTYPE01", RegUtils.get("HotFolderLogType_0"));
            CollectorProcess.assertStatus(200, collector.get("/v1/box"));
            // The file is written only once the watch is confirmed, so the refusal logged next
            // belongs to this file.
            collector.waitForWatch(hot);

            Files.writeString(hot.resolve("unsigned.log"), "not sent");
            collector.waitFor(() -> collector.output().contains("not Signup."), "upload refused");
            // The key search runs only after the refusal is logged, so a null result is not an
            // early check racing an upload.
            assertNull(CollectorProcess.findKey(s3, DEVICE_BUCKET, Pattern.compile(".*unsigned.*")));
        }
    }

    @Test
    void registryValuesKeepTheirQuotesBlanksAndTrailingBackslash() {
        // The value has embedded quotes and a JSON null, and it must read back unchanged.
        String utc = "[{\"logtype\":\"LOGTYPE01\",\"model\":null}]";
        RegUtils.updUtcDatetime(utc);
        assertEquals(utc, RegUtils.getUtcDatetime());
        // Two inner blanks and a trailing backslash must survive the write and the read exactly.
        RegUtils.updHotFolder(1, "C:\\Printer  Logs\\");
        assertEquals("C:\\Printer  Logs\\", RegUtils.get("HotFolder_1"));
    }

    @Test
    void uploadsHotFolderFilesAndTheAppLogOnceSignedIn() throws Exception {
        AmazonS3 s3 = CollectorProcess.s3(DEVICE_BUCKET, LOG_BUCKET);
        Path hot = dir.resolve("hot0");
        try (CollectorProcess collector = new CollectorProcess(dir).hotFolder(hot, "LOGTYPE01", "Shift_JIS")) {
            // Sign-in comes before start; the returned shop value is part of every expected key
            // name.
            String shop = CollectorProcess.signIn("collector@example.com");
            collector.start();
            collector.waitForWatch(hot);

            // The bytes are Shift_JIS, the encoding configured for this hot folder, and the object
            // read back must equal the original text.
            Files.write(hot.resolve("PRN1_SN42_hot.log"), "日本語のログ".getBytes(Charset.forName("Shift_JIS")));
            // For example, with shop "abc" a key of the form
            // model=X/year=NNNN/month=NN/day=NN/serial=Y/LOGTYPE01_abc_anything.log matches.
            Pattern key = Pattern.compile("model=[^/]+/year=\\d{4}/month=\\d{2}/day=\\d{2}/serial=[^/]+/LOGTYPE01_" + shop + "_.*\\.log");
            collector.waitFor(() -> CollectorProcess.findKey(s3, DEVICE_BUCKET, key) != null, "upload to " + DEVICE_BUCKET);
            assertEquals("日本語のログ", CollectorProcess.read(s3, DEVICE_BUCKET, CollectorProcess.findKey(s3, DEVICE_BUCKET, key)));
            Path bookmarks = dir.resolve("dc\\protected\\data\\master\\BookmarkRepository_data.txt");
            // The bookmark line must show the file as no longer needing to be sent and as done.
            collector.waitFor(() -> readFile(bookmarks).contains("\"needSendFlg\":false,\"done\":true"), "bookmark marked done");

            Path appLog = dir.resolve("dc\\logs\\app\\").resolve("app.log");
            // CREATE with APPEND keeps any lines already in app.log and adds the new one.
            Files.writeString(appLog, "a new app log line\n", java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
            // LOG_, the shop, one segment without underscores, 17 digits, then more digits, before
            // .log.
            Pattern logKey = Pattern.compile("LOG_" + shop + "_[^_]*_\\d{17}_\\d+\\.log");
            collector.waitFor(() -> CollectorProcess.findKey(s3, LOG_BUCKET, logKey) != null, "upload to " + LOG_BUCKET);
            assertTrue(CollectorProcess.read(s3, LOG_BUCKET, CollectorProcess.findKey(s3, LOG_BUCKET, logKey))
                    .contains("a new app log line"));
        }
    }
}
