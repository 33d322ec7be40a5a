/*
 * Calls MainApplication.main in this JVM with --update-permission and answers the dialogs it
 * shows. The collector's config.ini is written to the current folder, because main runs there. It
 * is deleted after each test. The test checks the text of the dialogs and the updatePermission
 * value that reaches the collector. Both the permission dialog and the later notice have the title
 * Update.
 */
package com.velralio.device.log.notification;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --update-permission [--eula FILE] shows the permission dialog and registers the choice. */
class UpdatePermissionTest {
    @TempDir
    Path dir;

    @AfterEach
    void removeConfigIni() throws Exception {
        // config.ini goes into the JVM's working folder rather than the temp folder, so it must be
        // removed or later tests would see it.
        Files.deleteIfExists(Paths.get(".\\config.ini"));
    }

    @Test
    void okAndNgAreRegisteredAsUpdateOkAndUpdateNg() throws Exception {
        Path eula = Files.writeString(dir.resolve("eula.txt"), "使用許諾 EULA text");
        try (FakeCollector collector = new FakeCollector()) {
            collector.writeConfigIni(Paths.get("."));

            // With --eula the permission dialog shows the file's text. Choosing OK leads to a
            // second dialog, also titled Update, about installing later.
            MainApplication.main(new String[] {"--update-permission", "--eula", eula.toString()});
            JDialog dialog = Dialogs.find("Update");
            assertNotNull(dialog);
            assertTrue(Dialogs.texts(dialog).contains("使用許諾 EULA text"));
            Dialogs.press(dialog, "OK");
            JDialog timing = Dialogs.find("Update");
            assertNotNull(timing);
            assertTrue(Dialogs.texts(timing).contains("The update will be installed later."));
            Dialogs.press(timing, "OK");
            // The permission is registered only after the second OK, as updateOk in the body sent
            // to the collector.
            assertTrue(collector.next().body.contains("\"updatePermission\":\"updateOk\""));

            // Without --eula the dialog still shows. Answering No registers updateNg, and no
            // follow-up notice is expected.
            MainApplication.main(new String[] {"--update-permission"});
            dialog = Dialogs.find("Update");
            assertNotNull(dialog);
            Dialogs.press(dialog, "No");
            assertTrue(collector.next().body.contains("\"updatePermission\":\"updateNg\""));
        }
    }
}
