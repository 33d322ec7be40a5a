/*
 * Records a requested server port and writes it to config.ini, keeping the port the server started
 * with separate from the pending one. init seeds the pending port from the startup port. save
 * updates the pending port first and restores it if building or writing the file fails.
 */
package com.velralio.device.log.collector.webui.service;

import com.velralio.device.log.collector.common.util.LinesTextEditor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * ポート番号設定に関するサービスクラス.
 * 
 * 
 */

@Service
public class DCPortSettingService {
	/**
	 * Port injected at startup; nothing here reassigns it, so it stays the running port after
	 * save.
	 */
	private @Value("${server.port}") int currentPortNumber;
	private int portNumber;
	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static final String CONFIG_PATH = ".\\config.ini";
	private static final List<String> DEFAULT_CONFIG_CONTENTS = Arrays.asList(
			"[System]", //
			"port=51180");
	private @Value("${system.displayname}") String appName;

	@PostConstruct
	private void init() {
		// Runs after injection, so currentPortNumber already holds its value.
		this.portNumber = this.currentPortNumber;
	}

	/**
	 * 引数のポート番号をconfig.iniに書き込む.
	 * 
	 * @param newPortNumber
	 *            引数のポート番号
	 * @return 結果(true：書き込み成功/false：書き込み失敗)
	 */
	public boolean save(int newPortNumber) {
		// Kept so either failure path can roll back the pending port.
		int oldNumber = this.portNumber;
		this.portNumber = newPortNumber;
		Path configPath;
		String configText;
		try {
			configPath = Paths.get(CONFIG_PATH);
			// The text is built from DEFAULT_CONFIG_CONTENTS, not from the existing file.
			LinesTextEditor configEditor = new LinesTextEditor(DEFAULT_CONFIG_CONTENTS)
					.find(".System.").find("port.*");

			// For 8080, "port=51180" becomes "port=8080".
			configText = configEditor.replace("=.*", "=" + newPortNumber)
					.toString();

		} catch (RuntimeException e0) {
			this.portNumber = oldNumber;
			return false;
		}
		System.out.println("edit config.ini");
		try {
			write(configPath, configText);
			return true;
		} catch (IOException e1) {
			this.portNumber = oldNumber;
			return false;
		}
	}

	private void write(Path path, String text) throws IOException {
		// With no options, Files.write creates the file or truncates an existing one.
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 現在のポート番号を取得.
	 * 
	 * @return 現在のポート番号
	 */
	public int getCurrentPortNumber() {
		return this.currentPortNumber;
	}

	/**
	 * 次に設定予定のポート番号を取得.
	 * 
	 * @return 次のポート番号
	 */
	public int getPortNumber() {
		return this.portNumber;
	}

}
