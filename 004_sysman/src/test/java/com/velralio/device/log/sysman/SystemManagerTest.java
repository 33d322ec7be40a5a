/*
 * Runs MainApplication.main end to end against a temporary folder holding main, dl, sysman and an
 * update package in download/DC, then checks the files, the backup, the service states, the
 * registry values and the JSON update log. Service states live as one text file per service under
 * SERVICES, so the tests set them before a run and read them afterwards. Each test starts from the
 * same layout built in prepare: both services RUNNING, version 1.2.3 with main.zip and dl.zip, and
 * an uninstall registry key. The cases cover a full deployment, rollback after a failed deploy or
 * a collector that will not start, removal of a newly created module, and a run with no package.
 */
package com.velralio.device.log.sysman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MainApplication runs on a prepared data folder, with the reg, net and nssm.exe
 * stand-ins of stubs/.
 */
class SystemManagerTest {
    private static final String DC = "Data Collector Module";
    private static final String SYSMAN = "Data Collector Updater";
    private static final String INSTALL_KEY = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{CAB321FB-26BA-432E-AE61-671AEB7B309D}_is1";
    private static final Path SERVICES = Paths.get(System.getenv().getOrDefault("SERVICE_STUB_DIR",
            Paths.get(System.getProperty("java.io.tmpdir"), "service-stub").toString()));

    @TempDir
    Path top;

    /**
     * Set once for the whole class before any run of MainApplication; the values 0, 0, 50 and 5
     * keep the waiting in each run short.
     */
    @BeforeAll
    static void shortWaits() {
        System.setProperty("sysman.service.wait.beforemsec", "0");
        System.setProperty("sysman.service.wait.aftermsec", "0");
        System.setProperty("sysman.observe.intervalmsec", "50");
        System.setProperty("sysman.observe.count", "5");
    }

    @BeforeEach
    void prepare() throws Exception {
        Files.createDirectories(SERVICES);
        setService(DC, "RUNNING");
        setService(SYSMAN, "RUNNING");
        Files.createDirectories(top.resolve("sysman"));
        // The path is relative to the working directory, so the tests must run from the module
        // folder with stubs beside it.
        Files.copy(Paths.get("..", "stubs", "nssm.exe"), top.resolve("sysman/nssm.exe"));
        Files.createDirectories(top.resolve("main/service"));
        Files.writeString(top.resolve("main/old.txt"), "old main");
        Files.createDirectories(top.resolve("dl"));
        Files.writeString(top.resolve("dl/old.txt"), "old dl");
        Files.createDirectories(top.resolve("download/DC"));
        // The version 1.2.3 here is what later appears in DisplayVersion, DisplayName and
        // toBeVersion.
        Files.writeString(top.resolve("download/DC/update.ini"), "version=1.2.3\n[usercheck]\nenabled=1\n");
        zip(top.resolve("download/DC/main.zip"), "new.txt", "new main");
        zip(top.resolve("download/DC/dl.zip"), "lib/new.txt", "new dl");
        // "Data Collector" set here is the prefix of the DisplayName the success test expects,
        // "Data Collector 1.2.3"; /f lets the add succeed when the value already exists.
        assertEquals(0, run("reg", "add", INSTALL_KEY, "/v", "Inno Setup: Icon Group", "/t", "REG_SZ", "/d", "Data Collector", "/f"));
    }

    @Test
    void deploysTheWaitingUpdate() throws Exception {
        MainApplication.main(new String[] {top.toString()});

        assertEquals("new main", Files.readString(top.resolve("main/new.txt")));
        assertEquals("new dl", Files.readString(top.resolve("dl/lib/new.txt")));
        assertFalse(Files.exists(top.resolve("main/old.txt")));
        // The replaced contents of main are kept under backup/main rather than lost.
        assertEquals("old main", Files.readString(top.resolve("backup/main/old.txt")));
        assertTrue(Files.exists(top.resolve("main/service/nssm.exe")));
        assertFalse(Files.exists(top.resolve("download/DC")), "the package is cleared away");
        assertFalse(Files.exists(top.resolve("updating.lock")));
        assertEquals("RUNNING", service(DC));
        // The updater service, RUNNING before the run, is expected to end STOPPED.
        assertEquals("STOPPED", service(SYSMAN));
        assertTrue(regQuery("DisplayVersion").endsWith("    REG_SZ    1.2.3"));
        assertTrue(regQuery("DisplayName").endsWith("    REG_SZ    Data Collector 1.2.3"));
        JsonNode log = updateLog();
        assertTrue(log.get("success").asBoolean());
        assertEquals("4020", log.get("inquiryCode").asText());
        assertEquals("1.2.3", log.get("toBeVersion").asText());
    }

    @Test
    void rollsBackAFailedDeployAndACollectorThatDoesNotStart() throws Exception {
        // Overwriting dl.zip with plain text makes its extraction fail, which must undo the main
        // module as well.
        Files.writeString(top.resolve("download/DC/dl.zip"), "not a zip");
        MainApplication.main(new String[] {top.toString()});
        assertRolledBack("4222");
        assertEquals("RUNNING", service(DC));

        // The second run reuses the same folder, so the first log is removed for updateLogFile's
        // single-file check to hold, and the package is written anew with version 1.2.4.
        Files.delete(updateLogFile());
        Files.createDirectories(top.resolve("download/DC"));
        Files.writeString(top.resolve("download/DC/update.ini"), "version=1.2.4\n");
        zip(top.resolve("download/DC/main.zip"), "new.txt", "new main");
        zip(top.resolve("download/DC/dl.zip"), "lib/new.txt", "new dl");
        // With the deploy itself succeeding, the DISABLED collector is what must trigger the
        // rollback with code 4224.
        setService(DC, "DISABLED");
        MainApplication.main(new String[] {top.toString()});
        assertRolledBack("4224");
    }

    @Test
    void aNewModuleIsTakenAwayWhenALaterModuleFailsToDeploy() throws Exception {
        // Deleting main makes the deploy create it from nothing; after the failure it must be gone
        // entirely, not left empty.
        FileUtils.deleteDirectory(top.resolve("main").toFile());
        Files.writeString(top.resolve("download/DC/dl.zip"), "not a zip");
        MainApplication.main(new String[] {top.toString()});
        assertFalse(Files.exists(top.resolve("main")), "the new module is not left behind empty");
        assertEquals("old dl", Files.readString(top.resolve("dl/old.txt")));
        assertEquals("4222", updateLog().get("inquiryCode").asText());
    }

    @Test
    void withoutAPackageNothingIsTouched() throws Exception {
        // The first run has zips but no update.ini; the second has nothing at all, and neither may
        // change main or create backup or logs.
        Files.delete(top.resolve("download/DC/update.ini"));
        MainApplication.main(new String[] {top.toString()});
        for (Path file : List.of(top.resolve("download/DC/main.zip"), top.resolve("download/DC/dl.zip"))) {
            Files.delete(file);
        }
        MainApplication.main(new String[] {top.toString()});

        // The names come back sorted, so the order here is fixed.
        assertEquals(List.of("old.txt", "service"), list(top.resolve("main")));
        assertFalse(Files.exists(top.resolve("backup")));
        assertFalse(Files.exists(top.resolve("logs")));
        assertEquals("RUNNING", service(DC));
        assertEquals("STOPPED", service(SYSMAN));
    }

    private void assertRolledBack(String code) throws Exception {
        assertEquals("old main", Files.readString(top.resolve("main/old.txt")));
        assertEquals("old dl", Files.readString(top.resolve("dl/old.txt")));
        assertFalse(Files.exists(top.resolve("main/new.txt")));
        assertFalse(Files.exists(top.resolve("dl/lib")));
        JsonNode log = updateLog();
        assertFalse(log.get("success").asBoolean());
        assertEquals(code, log.get("inquiryCode").asText());
        assertEquals("STOPPED", service(SYSMAN));
    }

    private Path updateLogFile() throws IOException {
        List<Path> logs = listPaths(top.resolve("logs/update"));
        assertEquals(1, logs.size());
        // Exactly one log file must exist, named dc_update_ followed by digits.
        assertTrue(logs.get(0).getFileName().toString().matches("dc_update_\\d+\\.log"));
        return logs.get(0);
    }

    private JsonNode updateLog() throws IOException {
        return new ObjectMapper().readTree(Files.readString(updateLogFile()));
    }

    /** Writes a zip of one file, and of the main module's service folder. */
    private static void zip(Path file, String entry, String content) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            // Path.endsWith compares whole name elements, so only a file named exactly main.zip
            // gets the extra entry.
            if (file.endsWith("main.zip")) {
                // No bytes follow this entry, so it extracts to an empty service/service.xml and
                // creates main/service.
                zip.putNextEntry(new ZipEntry("service/service.xml"));
            }
        }
    }

    private static List<Path> listPaths(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    private static List<String> list(Path folder) throws IOException {
        return listPaths(folder).stream().map(p -> p.getFileName().toString()).collect(Collectors.toList());
    }

    private static void setService(String name, String state) throws IOException {
        Files.writeString(SERVICES.resolve(name), state + "\n");
    }

    private static String service(String name) throws IOException {
        return Files.readString(SERVICES.resolve(name)).trim();
    }

    private static String regQuery(String name) throws Exception {
        // A nonzero exit from reg query fails the test; the output is stripped so callers can
        // match its last line with endsWith.
        Process p = new ProcessBuilder("reg", "query", INSTALL_KEY, "/v", name).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        return out.strip();
    }

    private static int run(String... command) throws Exception {
        // Standard error is merged into standard output; only the exit code is returned.
        return new ProcessBuilder(command).redirectErrorStream(true).start().waitFor();
    }
}
