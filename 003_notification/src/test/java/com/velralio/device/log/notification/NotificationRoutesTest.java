/*
 * Starts the whole Spring Boot application on a random port and calls its routes through
 * TestRestTemplate. Each test then checks the effect the route should have on the screen or in the
 * registry. The dialog tests search the live window list through Dialogs and close or press what
 * they find. The proxy test writes the current user's Internet Settings with the reg command
 * before each GET. Dialog routes take their text fields Base64 encoded, while the style field is
 * sent as plain text.
 */
package com.velralio.device.log.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** The routes that the collector calls, with the dialogs on the (Xvfb) screen. */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NotificationRoutesTest {
    /**
     * The per-user registry key that the proxy route reads; reg adds values here before each GET.
     */
    private static final String PROXY_KEY = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    @Autowired
    private TestRestTemplate rest;

    /**
     * Encodes the text as UTF-8 before Base64, so non-ASCII titles such as the Japanese one reach
     * the route intact.
     */
    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private ResponseEntity<String> postJson(String path, Map<String, String> body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.valueOf("application/JSON"));
        return rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
    }

    @Test
    void dialogRouteShowsTheDecodedMessageAndNeedsATitle() throws Exception {
        assertEquals(200, postJson("/api/v1/dialog",
                Map.of("title", b64("ダイアログ タイトル"), "message", b64("registry unreadable"), "style", "ERROR")).getStatusCodeValue());
        JDialog dialog = Dialogs.find("ダイアログ タイトル");
        assertNotNull(dialog);
        assertTrue(Dialogs.texts(dialog).contains("registry unreadable"));
        SwingUtilities.invokeAndWait(dialog::dispose);

        // A body without a title must show no dialog. The test waits one second, then checks that
        // no visible window contains the message text.
        postJson("/api/v1/dialog", Map.of("message", b64("no title"), "style", "ERROR"));
        Thread.sleep(1000);
        for (java.awt.Window window : java.awt.Window.getWindows()) {
            assertTrue(!window.isShowing() || !Dialogs.texts(window).contains("no title"));
        }
    }

    @Test
    void proxyRouteAnswersTheInternetSettingsOfTheRegistry() throws Exception {
        // Both values are written first, so the GET reads the address "proxy.local:3128" and
        // expects it split into a host and a numeric port.
        reg("ProxyServer", "REG_SZ", "proxy.local:3128");
        reg("ProxyEnable", "REG_DWORD", "1");
        Map<?, ?> proxy = rest.getForObject("/api/v1/proxy", Map.class);
        assertEquals(true, proxy.get("useProxy"));
        assertEquals("proxy.local", proxy.get("address"));
        assertEquals(3128, proxy.get("port"));

        // The hex form 0x0 turns the proxy off. The route must then answer an empty address and
        // port 0, not the ServerProxy value that is still stored.
        reg("ProxyEnable", "REG_DWORD", "0x0");
        proxy = rest.getForObject("/api/v1/proxy", Map.class);
        assertEquals(false, proxy.get("useProxy"));
        assertEquals("", proxy.get("address"));
        assertEquals(0, proxy.get("port"));
    }

    private static void reg(String name, String type, String data) throws Exception {
        // /f overwrites an existing value without asking. A nonzero exit code fails the test
        // before any route is called.
        Process p = new ProcessBuilder("reg", "add", PROXY_KEY, "/v", name, "/t", type, "/d", data, "/f").start();
        assertEquals(0, p.waitFor());
    }

    @Test
    void deviceFwDialogAsksYesOrNoAndIgnoresAnIncompleteBody() throws Exception {
        // An empty negativebtn makes the body incomplete, so no dialog may show within 10 tries,
        // about one second.
        postJson("/devicefw/dialog", Map.of("title", b64("Firmware update"), "message", b64("new firmware"),
                "positivebtn", b64("Update"), "negativebtn", ""));
        assertNull(Dialogs.find("Firmware update", 10));

        assertEquals(200, postJson("/devicefw/dialog", Map.of("title", b64("Firmware update"), "message", b64("new firmware"),
                "positivebtn", b64("Update"), "negativebtn", b64("Skip"))).getStatusCodeValue());
        JDialog dialog = Dialogs.find("Firmware update");
        assertNotNull(dialog);
        assertTrue(Dialogs.texts(dialog).containsAll(java.util.List.of("new firmware", "Update", "Skip")));
        // Pressing a button closes the dialog; a short search of about one second must then find
        // nothing with the title.
        Dialogs.press(dialog, "Update");
        assertNull(Dialogs.find("Firmware update", 10), "closed after the choice");
    }
}
