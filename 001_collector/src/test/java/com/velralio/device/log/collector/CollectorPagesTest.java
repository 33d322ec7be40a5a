/*
 * Drives the collector's web pages over HTTP against one process that is started before all tests
 * and closed after them, so the registry, config.ini and settings written by one test remain for
 * the others. browser() gives each scenario a client that keeps cookies and follows redirects, and
 * page and submit assert a final 200. The assertions read the returned HTML, the files the
 * collector writes and the shared registry.
 */
package com.velralio.device.log.collector;

import static com.velralio.device.log.collector.CollectorProcess.assertStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.common.util.RegUtils;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The collector's pages, through the running program's routes. */
class CollectorPagesTest {
    /**
     * Static so that BeforeAll can use it; every test shares this directory.
     */
    @TempDir
    static Path dir;
    private static CollectorProcess collector;

    @BeforeAll
    static void start() throws Exception {
        collector = new CollectorProcess(dir).hotFolder(dir.resolve("hot0"), "", "").start();
    }

    @AfterAll
    static void stop() throws Exception {
        collector.close();
    }

    /** A browser session: cookies kept (flash attributes), redirects followed. */
    private static HttpClient browser() {
        // Following redirects makes a form post end on the page it redirects to, and the cookie
        // store carries the flash attributes across that hop.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    private String page(HttpClient browser, String path) throws Exception {
        HttpResponse<String> response = browser.send(HttpRequest.newBuilder(url(path)).build(), HttpResponse.BodyHandlers.ofString());
        assertStatus(200, response);
        return response.body();
    }

    /**
     * The 200 belongs to the page reached after the redirect, not to the POST itself.
     */
    private String submit(HttpClient browser, String path, Map<String, String> fields) throws Exception {
        HttpResponse<String> response = CollectorProcess.postForm(browser, url(path).toString(), fields);
        assertStatus(200, response);
        return response.body();
    }

    private URI url(String path) {
        return URI.create("http://127.0.0.1:" + collector.port + path);
    }

    @Test
    void indexPageLinksToThePortAndSettingsPages() throws Exception {
        for (String path : new String[] {"/", "/index"}) {
            String index = page(browser(), path);
            assertTrue(index.contains("href=\"/port\"") && index.contains("href=\"/setting\""), index);
        }
    }

    @Test
    void portPageSavesTheWaitingPortIntoConfigIni() throws Exception {
        HttpClient browser = browser();
        assertTrue(page(browser, "/port").contains("<span id=\"currentPortNo\">" + collector.port + "</span>"));

        // A valid port is saved, shown back in the field, and written under [System] in config.ini
        // in the working directory.
        String saved = submit(browser, "/port/setting", Map.of("waitingPortNo", "51234"));
        assertTrue(saved.contains("class=\"success\"") && saved.contains("value=\"51234\""), saved);
        String ini = Files.readString(collector.work.resolve(".\\config.ini"));
        assertTrue(ini.contains("[System]") && ini.contains("port=51234"), ini);

        // Port 0 is outside 1 to 65535, so the page shows the error and config.ini keeps 51234.
        String refused = submit(browser, "/port/setting", Map.of("waitingPortNo", "0"));
        assertTrue(refused.contains("The port must be a number from 1 to 65535."), refused);
        assertTrue(Files.readString(collector.work.resolve(".\\config.ini")).contains("port=51234"));
    }

    @Test
    void settingPageSignsUpSavesPrintersAndReadsTheNotificatorsProxy() throws Exception {
        HttpClient browser = browser();
        // No mail address is stored yet, because CollectorProcess deleted the shared registry file
        // before the start.
        assertTrue(page(browser, "/setting").contains("name=\"mailAddress\""), "the sign-up form while no mail is stored");

        Map<String, String> signup = CollectorProcess.settingFields("", "");
        // An empty mail address is refused first; then a real one signs up.
        signup.put("mailAddress", "");
        assertTrue(submit(browser, "/setting/signup", signup).contains("Enter the mail address."));
        signup.put("mailAddress", "pages@example.com");
        assertTrue(submit(browser, "/setting/signup", signup).contains("Signed up."));
        // The test JVM reads the same registry file as the collector, so it sees the mail address
        // and the encrypted ShopID the collector stored.
        assertEquals("pages@example.com", RegUtils.getMailAddress());
        // The expected ShopID is fetched straight from the auth service for the same address.
        String shop = new ObjectMapper().readTree(CollectorProcess.post(CollectorProcess.AUTH + "/auth",
                "{\"mailAddress\":\"pages@example.com\"}").body()).get("shopId").asText();
        assertEquals(shop, EncryptUtil.decrypt(RegUtils.getShopId()));

        assertTrue(submit(browser, "/setting/setting", CollectorProcess.settingFields("127.0.0.1", "127.0.0.2")).contains("class=\"success\""));
        // A fresh browser has no flash attributes, so the reloaded values come from what was
        // saved.
        String reloaded = page(browser(), "/setting");
        assertTrue(reloaded.contains("name=\"typeFdeviceaddress01\" value=\"127.0.0.1\""), reloaded);
        assertTrue(reloaded.contains("name=\"deviceaddress\" value=\"127.0.0.2\""), reloaded);
        assertFalse(reloaded.contains("name=\"mailAddress\""), "signed up: no sign-up form");

        // Port 0 picks a free port; this server answers the proxy request with fixed JSON.
        HttpServer notificator = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notificator.createContext("/api/v1/proxy", exchange -> {
            byte[] body = "{\"useProxy\":true,\"address\":\"proxy.local\",\"port\":3128}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notificator.start();
        try {
            // Posting the server's port to /api/v1/notificator points the collector at it before
            // the proxy is requested.
            assertStatus(200, CollectorProcess.post("http://127.0.0.1:" + collector.port + "/api/v1/notificator",
                    "{\"port\":" + notificator.getAddress().getPort() + "}"));
            String proxy = submit(browser, "/setting/getProxyInfo", CollectorProcess.settingFields("", ""));
            assertTrue(proxy.contains("name=\"proxyAddress\" value=\"proxy.local\"") && proxy.contains("value=\"3128\"")
                    && proxy.contains("name=\"useProxy\" value=\"true\" checked"), proxy);
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            notificator.stop(0);
        }
    }

    @Test
    void ossRouteAnswersTheLicenceTextInUtf8() throws Exception {
        // Without the licence file under main the route answers 404; once the file is written, the
        // route serves its text.
        assertStatus(404, collector.get("/oss"));
        Files.writeString(collector.top.resolve("main\\OpenSourceLicenses.txt"), "ライセンス text", StandardCharsets.UTF_8);
        HttpResponse<String> oss = collector.get("/oss");
        assertStatus(200, oss);
        // Spaces are removed from each value so that both spellings of text/plain;charset=utf-8
        // compare equal, and joining all the values makes a header that appears twice fail the
        // check.
        assertEquals("text/plain;charset=utf-8", oss.headers().allValues("Content-Type").stream()
                .map(v -> v.replace(" ", "")).collect(Collectors.joining(",")));
        assertEquals("ライセンス text", oss.body());
    }
}
