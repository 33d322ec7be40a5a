/*
 * Starts the notificator: it parses the process arguments, boots the Spring context with Swing
 * allowed, initializes AppData, and then picks a startup path. With the update-permission flag it
 * optionally reads an EULA text file and shows a modal choice dialog on the Swing event thread.
 * The user's choice becomes a NotificatorState handed to RegistrationService. Without the flag the
 * state is set straight to DISCONNECTED. The parsed arguments stay in a static field, readable
 * through getCommandLineArgs once main has run.
 */
package com.velralio.device.log.notification;

import com.velralio.device.log.notification.data.AppData;
import com.velralio.device.log.notification.service.NotificatorState;
import com.velralio.device.log.notification.service.RegistrationService;

import java.awt.EventQueue;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Entry point of the notificator application.
 */
@SpringBootApplication
@EnableScheduling
public class MainApplication {

    private static Logger logger = LoggerFactory.getLogger(MainApplication.class);

    /**
     * Set once at the top of main, before the Spring context exists, so it is null if read
     * earlier.
     */
    private static CommandLineArgs commandLineArgs;
    /**
     * Indexed by the JOptionPane result: YES_OPTION (0) gives "updateOk" and NO_OPTION (1) gives
     * "updateNg"; index 2 is never used because the later choice goes to the default branch.
     */
    private static String[] UPDATE_PERMISSION_CHOICE_ID = {"updateOk", "updateNg", "updateLater"};

    public static void main(String[] args) {
        commandLineArgs = new CommandLineArgs(args);

        // Spring Boot runs headless by default, which would stop the Swing dialogs, so headless is
        // turned off. An empty argument array is passed, so the custom flags never reach Spring's
        // own argument handling.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(MainApplication.class)
                .headless(false)
                .run(new String[0]);

        AppData appdata = context.getBean(AppData.class);
        // Must run before any state change below, since both startup paths act right after it.
        appdata.initialize(".");

        if (commandLineArgs.isShowUpdatePermission()) {
            // ファームアップ可否ダイアログ表示
            String eulaFilePath = commandLineArgs.getEulaFilePath();
            // Stays null when no valid --eula path was given or the read fails, and then the
            // dialog is shown without the EULA section.
            String eulaContent = null;
            if (eulaFilePath != null) {
                // EULAファイル読み込み
                Path path = Paths.get(eulaFilePath);
                try {
                    eulaContent = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // A read failure is only logged; the dialog still appears, just without EULA
                    // text.
                    logger.warn("Eula read error.", e);
                }
            }
            showUpdatePermissionDialog(eulaContent, context);

        } else {
            // Plain startup path: no dialog, the state goes straight to DISCONNECTED.
            RegistrationService registrationService = context.getBean(RegistrationService.class);
            registrationService.setNotificatorState(NotificatorState.DISCONNECTED);
            logger.warn("start notificator done. " + registrationService.getCurrentState());
        }
    }

    /**
     * ファームアップ可否ダイアログの表示
     */
    private static void showUpdatePermissionDialog(final String eulaContent, final ConfigurableApplicationContext context) {
        // メッセージ取得
        Locale locale = Locale.getDefault();
        // Texts come from the context's message source for the JVM default locale and are resolved
        // on the calling thread, before the dialog is queued.
        final String message = context.getMessage("notificator.updatepermission.message", null, locale);
        final String title = context.getMessage("notificator.updatepermission.title", null, locale);
        final String[] options = {
                context.getMessage("notificator.updatepermission.ok", null, locale),
                context.getMessage("notificator.updatepermission.ng", null, locale),
                context.getMessage("notificator.updatepermission.later", null, locale)};
        final String okMessage = context.getMessage("notificator.updatepermission.updatetiming", null, locale);
        final String[] okOptions = {
                context.getMessage("notificator.updatepermission.ok", null, locale)};

        // ダイアログ表示
        EventQueue.invokeLater(() -> {
            logger.info("UpdatePermission dialog show");
            JFrame frame = new JFrame("");
            frame.setAlwaysOnTop(true);
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // メッセージ部
            JLabel messageLabel = new JLabel("<html>" + message.replace("\n", "<br/>"));
            // In the vertical BoxLayout, an X alignment of 0.5 centres the label; the EULA area
            // below uses the same X alignment so both line up.
            messageLabel.setAlignmentY(0.0f);
            messageLabel.setAlignmentX(0.5f);
            panel.add(messageLabel);

            // EULA部（EULAファイルが存在する場合のみ）
            if (eulaContent != null) {
                // The area is 10 rows by 40 columns, read-only, and wraps at word boundaries; the
                // scroll pane takes any text that does not fit.
                JTextArea detailTextArea = new JTextArea(eulaContent, 10, 40);
                detailTextArea.setAlignmentY(1.0f);
                detailTextArea.setAlignmentX(0.5f);
                detailTextArea.setEditable(false);
                detailTextArea.setLineWrap(true);
                detailTextArea.setWrapStyleWord(true);
                JScrollPane scrollPane = new JScrollPane();
                scrollPane.setViewportView(detailTextArea);
                panel.add(scrollPane);
            }

            // With custom options the result is the index of the pressed button (0, 1 or 2) or
            // CLOSED_OPTION (-1) if the window is closed; options[2] is preselected. This call
            // blocks until the user answers.
            int result = JOptionPane.showOptionDialog(frame, panel, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[2]);
            logger.info("UpdatePermission choise " + result);
            RegistrationService registrationService = context.getBean(RegistrationService.class);
            switch (result) {
                case JOptionPane.YES_OPTION:
                    // 「はい」が押された場合、ファームアップ時刻指定の案内ダイアログを表示する。
                    JOptionPane.showOptionDialog(frame, okMessage, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, okOptions, okOptions[0]);
                    // For example, pressing the first button returns 0, so "updateOk" is stored on
                    // the shared UPDATE_PERMISSION_NOTIFYING constant before that constant is
                    // passed to the service. The service is only called after the second,
                    // single-button notice has been dismissed.
                    NotificatorState.UPDATE_PERMISSION_NOTIFYING.setUpdatePermissionResult(UPDATE_PERMISSION_CHOICE_ID[result]);
                    registrationService.setNotificatorState(NotificatorState.UPDATE_PERMISSION_NOTIFYING);
                    break;
                case JOptionPane.NO_OPTION:
                    // 「いいえ」が押された場合
                    NotificatorState.UPDATE_PERMISSION_NOTIFYING.setUpdatePermissionResult(UPDATE_PERMISSION_CHOICE_ID[result]);
                    registrationService.setNotificatorState(NotificatorState.UPDATE_PERMISSION_NOTIFYING);
                    break;
                // Covers index 2 and -1, so both the later button and closing the window leave no
                // stored choice.
                default:
                    // 「後で確認する」が押された、あるいはダイアログを×で閉じた場合
                    registrationService.setNotificatorState(NotificatorState.DISCONNECTED);
                    break;
            }
            // Runs on the event thread after the choice is applied.
            logger.warn("start notificator done! " + registrationService.getCurrentState());
        });
    }

    public static CommandLineArgs getCommandLineArgs() {
        return commandLineArgs;
    }

    public static class CommandLineArgs {
        private boolean showUpdatePermission;
        private String eulaFilePath;

        // 定数定義
        // ファームアップ可否選択ダイアログ表示フラグ
        private static final String FLAG_UPDATE_PERMISSION = "--update-permission";
        // EULAファイル
        private static final String FLAG_EULA = "--eula";

        /**
         * Each argument is scanned in turn. The value after --eula is not skipped, so it is also
         * checked as a flag on the next pass. A --eula with nothing after it is ignored. A
         * repeated --eula overwrites the earlier path, possibly with null.
         */
        public CommandLineArgs(String[] args) {
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    String arg = args[i];
                    if (FLAG_UPDATE_PERMISSION.equals(arg)) {
                        // ファームアップ可否選択ダイアログ表示フラグ
                        showUpdatePermission = true;

                    } else if (FLAG_EULA.equals(arg) && i + 1 < args.length) {
                        // EULAファイル
                        eulaFilePath = validateWindowsPath(args[i + 1]);
                    }
                }
            }

        }

        /**
         * Returns the path if it is valid on Windows, otherwise null.
         *
         * @param path path to check
         * @return null if path is null, empty, starts with a space, ends with a dot or space,
         *         or contains invalid characters; otherwise the path itself
         */
        public static String validateWindowsPath(String path) {
            // Example: "C:\\docs\\eula.txt" is returned unchanged, while "eula." (trailing dot), "
            // eula.txt" (leading space) and "a?b.txt" (wildcard) all return null.
            if (path == null || path.isEmpty()) {
                return null;
            }
            boolean badEnd = path.endsWith(".") || path.endsWith(" ");
            boolean badStart = path.startsWith(" ");
            //[*][?]["][<][>][|]
            boolean badChar = path.matches(".*[*?\"<>|].*");
            if (badEnd || badStart || badChar) {
                return null;
            }
            else {
                return path;
            }
        }

        public boolean isShowUpdatePermission() {
            return showUpdatePermission;
        }

        public String getEulaFilePath() {
            return eulaFilePath;
        }
    }
}
