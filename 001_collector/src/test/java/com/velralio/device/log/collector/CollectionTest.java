/*
 * End-to-end tests that run the collector as a separate process through CollectorProcess and check
 * its collection paths by what lands on disk. A file dropped in a hot folder gets a bookmark, and
 * a second file named DesignSoftware_job.log sets off a one-time SNMP collection. A file in the
 * FTP directory is downloaded and then removed, and scheduled SNMP runs write result files. Each
 * test polls with waitFor instead of sleeping for fixed times. The last test checks the
 * timestamp-conversion rule directly on the model.
 */
package com.velralio.device.log.collector;

import static com.velralio.device.log.collector.CollectorProcess.readFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.data.model.TimestampConvertInfoModel;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Logs collected from hot folders, FTP printers and SNMP printers. */
class CollectionTest {
    /**
     * Both come from the environment and fail at once with the given message when unset; SNMP is
     * the address saved as the SNMP printer, and FTP is the directory the test fills for the FTP
     * download.
     */
    private static final String SNMP = Objects.requireNonNull(System.getenv("SNMP_STUB_ADDRESS"), "run through stubs/with-standins");
    private static final Path FTP = Paths.get(Objects.requireNonNull(System.getenv("FTP_STUB_DIR"), "run through stubs/with-standins"));

    @TempDir
    Path dir;

    /**
     * A missing or unreadable folder gives an empty list, so polling before the collector has
     * created tmpData simply waits.
     */
    private static List<String> names(Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    @Test
    void hotFolderFilesGetBookmarksAndDesignSoftwareFilesStartAnSnmpCollection() throws Exception {
        Path hot = dir.resolve("hot0");
        try (CollectorProcess collector = new CollectorProcess(dir).hotFolder(hot, "LOGTYPE01", "Shift_JIS")) {
            String shop = CollectorProcess.signIn("hot@example.com");
            collector.start();
            collector.saveSettings("", SNMP);
            // The log is written only after the watch is in place, so its creation is not missed.
            collector.waitForWatch(hot);

            Path log = hot.resolve("PRN1_SN42_20240102030405_a.log");
            Files.write(log, "ログ".getBytes(Charset.forName("Shift_JIS")));
            Path bookmarks = dir.resolve("dc\\protected\\data\\master\\BookmarkRepository_data.txt");
            collector.waitFor(() -> readFile(bookmarks).contains(log.toString()), "bookmark");
            // Jackson's findParents collects every node that holds a filePath field; the one for
            // this log is kept as JSON text for the regex checks below.
            String bookmark = new ObjectMapper().readTree(readFile(bookmarks)).findParents("filePath").stream()
                    .filter(b -> b.get("filePath").asText().equals(log.toString())).findFirst().get().toString();
            CollectorProcess.match("\"charCode\":\"Shift_JIS\"", bookmark);
            // For PRN1_SN42_<14 digits>_a.log, the key must put model PRN1 and serial SN42 into
            // path segments and repeat them in a file name that carries LOGTYPE01, the ShopID and
            // a 17-digit stamp.
            CollectorProcess.match("\"keynameForAWS\":\"model=PRN1/year=\\d{4}/month=\\d{2}/day=\\d{2}/serial=SN42/"
                    + "LOGTYPE01_" + shop + "_PRN1_SN42_\\d{17}_[^\"]+\\.log\"", bookmark);

            Path local = collector.top.resolve("tmpData");
            // This is checked beforehand so that the later wait proves the MIBS_ file comes from
            // writing DesignSoftware_job.log.
            assertFalse(names(local).stream().anyMatch(n -> n.startsWith("MIBS_")));
            Files.writeString(hot.resolve("DesignSoftware_job.log"), "printed");
            collector.waitFor(() -> names(local).stream().anyMatch(n -> n.startsWith("MIBS_")), "one-time SNMP collection");
        }
    }

    @Test
    void ftpPassFetchesEachFileIntoTheLocalHotFolderAndDeletesIt() throws Exception {
        try (CollectorProcess collector = new CollectorProcess(dir).hotFolder(dir.resolve("hot0"), "", "")) {
            // reg.exe's command line takes the quotes away unless they are escaped: \" in the registry value
            Files.writeString(collector.top.resolve("printer_info.properties"),
                    "utc.datetime=[{\\\\\"logtype\\\\\":\\\\\"LOGTYPE01\\\\\",\\\\\"model\\\\\":null}]\n",
                    java.nio.file.StandardOpenOption.APPEND);
            String shop = CollectorProcess.signIn("ftp@example.com");
            collector.start();
            // Only the first FTP slot is filled. The process is then stopped so that the printer
            // file and TZ set below take effect on the next start.
            collector.saveSettings("127.0.0.1", "");
            collector.stop();

            Files.writeString(FTP.resolve("PRN9_SN77_20240102030405_x.log"), "from the printer");
            collector.env.put("TZ", "Asia/Tokyo");
            collector.start();
            Path local = collector.top.resolve("tmpData");
            collector.waitFor(() -> names(local).stream().anyMatch(n -> n.contains("_SN77_")), "FTP download");
            String name = names(local).stream().filter(n -> n.contains("_SN77_")).findFirst().get();
            // The expected name keeps the model and serial, adds LOGTYPE01 and the ShopID, and
            // carries a timestamp nine hours later than the file name's with three extra digits,
            // followed by a hex-and-dash suffix.
            assertTrue(name.matches("LOGTYPE01_" + shop + "_PRN9_SN77_20240102120405000_[-0-9a-f]+\\.log"), name);
            assertEquals("from the printer", readFile(local.resolve(name)));
            assertFalse(Files.exists(FTP.resolve("PRN9_SN77_20240102030405_x.log")), "deleted on the printer");
        }
    }

    @Test
    void scheduledSnmpCollectionWritesTheSerialAndTheAnswers() throws Exception {
        try (CollectorProcess collector = new CollectorProcess(dir).hotFolder(dir.resolve("hot0"), "", "")) {
            String shop = CollectorProcess.signIn("snmp@example.com");
            // These two arguments shorten the SNMP schedule to a 1000 ms first delay and a 2000 ms
            // interval, so that two runs fit within waitFor's 60 s.
            collector.start("--log.sender.schedule.snmp-initialDelay=1000", "--log.sender.schedule.snmp-interval=2000");
            collector.saveSettings("", SNMP);
            Path local = collector.top.resolve("tmpData");
            collector.waitFor(() -> names(local).stream().filter(n -> n.startsWith("MIBA_")).count() >= 2, "scheduled collections");
            String name = names(local).stream().filter(n -> n.startsWith("MIBA_")).findFirst().get();
            assertTrue(name.matches("MIBA_" + shop + "_[^_]+_SNSTUB001_\\d{17}_.+\\.log"), name);
            assertTrue(readFile(local.resolve(name)).contains("Printer stand-in"), "the snmp.type1.0 answers");
        }
    }

    @Test
    void timestampConversionNeedsLogTypeAndModelInTheSameTarget() {
        TimestampConvertInfoModel spec = new TimestampConvertInfoModel();
        // The first target matches the log type but names another model, so PRN9 is refused; the
        // second has a null model and accepts PRN9, so a null model matches any model.
        spec.getTargets().add(target("LOGTYPE01", "OTHER"));
        spec.getTargets().add(target("LOGTYPE02", null));
        assertFalse(spec.isTargetOfConverting("LOGTYPE01", "PRN9"));
        assertTrue(spec.isTargetOfConverting("LOGTYPE02", "PRN9"));
    }

    private static TimestampConvertInfoModel.TimestampInfo target(String logtype, String model) {
        TimestampConvertInfoModel.TimestampInfo target = new TimestampConvertInfoModel.TimestampInfo();
        target.logtype = logtype;
        target.model = model;
        return target;
    }
}
