/*
 * Shows a modal two-button Swing dialog on the AWT event thread and, when the first button is
 * chosen, opens the local firmware update page in the default browser. A shared volatile flag lets
 * only one dialog be pending or open at a time.
 */
package com.velralio.device.log.notification.service;

import com.velralio.device.log.notification.common.util.DataCollectorConfiguration;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DeviceFwDialogService {
	private static Logger logger = LoggerFactory.getLogger(DeviceFwDialogService.class);

	public static final String CONFIG_INI_PATH = ".\\config.ini";

	/**
	 * True from when a dialog is queued until it closes or cannot be created; requests arriving
	 * meanwhile are dropped.
	 */
	private volatile boolean isDisplayDialog = false;

	private static final String URL_DEVICE_FW_UPDATE = "http://localhost:%d/devicefw";

	/**
	 * デバイスFW更新ダイアログを表示し、ポジティブボタンが選択されたら更新ページをブラウザで開く
	 */
	public void showDialog(String title, String message, String posBtn, String negBtn) {

	    if (isDisplayDialog) {
	        logger.info("Device FW update dialog has already been displayed.");
	        return;
	    }

	    // 二重表示を防ぐ
	    isDisplayDialog = true;

	    EventQueue.invokeLater(() -> {
            JFrame frame = null;
            String[] buttons = { posBtn, negBtn };
            int selected = -1;

            try {
                frame = new JFrame("");
                // Returns the chosen button's index: 0 for posBtn, which equals YES_OPTION, 1 for
                // negBtn, or CLOSED_OPTION (-1) if the window is closed. Only 0 opens the browser.
                selected = JOptionPane.showOptionDialog(frame, message, title, JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[0]);
            } catch (HeadlessException e) {
                logger.warn("Device FW update dialog has already been displayed.");
                isDisplayDialog = false; // 二重表示フラグを解除
                return;
            } finally {
                // 親フレームは表示のたびに作るので、閉じたら破棄する
                if (frame != null) {
                    frame.dispose();
                }
            }

            isDisplayDialog = false; // 二重表示フラグを解除

            switch (selected) {
            case JOptionPane.YES_OPTION:    // ユーザーがポジティブボタンを選択した
                // The config file is read from the working directory on every positive choice; a
                // system port of 8080 fills the template to the devicefw page on localhost:8080.
                DataCollectorConfiguration config = DataCollectorConfiguration
                        .loadConfiguration(Paths.get(CONFIG_INI_PATH));
                int portNo = config.getSystemPort();
                try {
                    String endpoint = String.format(URL_DEVICE_FW_UPDATE, portNo);
                    Desktop.getDesktop().browse(new URI(endpoint));
                } catch (IOException | URISyntaxException e) {
                    // The failure is only logged, and the flag is already cleared, so a later
                    // request can show the dialog again.
                    logger.warn("Failed to show dialog for Device Fw Update Dialog.");
                }

                break;
            default:
                break;
            }

        });

	}

}
