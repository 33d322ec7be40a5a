/*
 * Reads the listening port from a properties file and wraps it in an immutable configuration
 * object, whose constructor and getter Lombok generates from the single final field.
 */
package com.velralio.device.log.notification.common.util;

import com.velralio.device.log.notification.webui.controller.StandardLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public final class DataCollectorConfiguration {

    private static final int DEFAULT_PORT = 51180;

    /**
     * 設定ファイルを読み込む
     * @param iniPath 設定ファイルのパス
     */
    public static @NotNull DataCollectorConfiguration loadConfiguration(Path iniPath) {

        // 各設定値を取得する
        int port = DEFAULT_PORT;
        try (InputStream is = Files.newInputStream(iniPath)) {
            Properties properties = new Properties();
            properties.load(is);
            String portText = properties.getProperty(CONFIG_FILE_SYSTEM_PORT);
            // A missing key means parseInt(null), which throws NumberFormatException, so a file
            // without "port" or with "port=abc" keeps 51180, while "port=8080" yields 8080.
            port = Integer.parseInt(portText);
        } catch (IOException | NumberFormatException e) {
            String message = e.getMessage();
            StandardLog.info("config.ini error" + (message == null ? "." : ": " + message));
        }

        // 各設定値を返却する
        return new DataCollectorConfiguration(port);
    }

    private final int systemPort;

    private static final String CONFIG_FILE_SYSTEM_PORT = "port";

}
