package com.velralio.device.log.collector.common.util;

import com.velralio.device.log.collector.service.NotificatorService;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * A utility class to show active input/output popups to users.
 */
@Component
public class DialogUtils {
  @Autowired
  private MessageSource messageSource;
  
  @Autowired
  private NotificatorService notificatorService;
  
  /**
   * Asynchronously displays localized simple message to a user.
   * 
   * @param message a message to show
   * @param args    optional arguments to format the message to show
   */
  public void showErrorMessageAsync(LocalizedMessage message, String ... args) {
    // The locale is bound to the current thread; on a thread where none was set, Spring falls back
    // to the JVM default locale.
    Locale locale = LocaleContextHolder.getLocale();
    // args fill the {0}, {1}… placeholders in order. A code missing from the bundle makes
    // getMessage throw, so no dialog appears.
    String localizedText = messageSource.getMessage(message.getCode(), args, locale);
    // The title is looked up with no arguments, so its text must contain no placeholders.
    String localizedTitle = messageSource.getMessage(LocalizedMessage.DIALOG_TITLE.getCode(), null, locale);
    // Returns without waiting for the user to close the dialog.
    notificatorService.showErrorDialogAsync(localizedTitle, localizedText);
  }

  /**
   * Synchronously displays localized simple message to a user.
   * 
   * @param message a message to show
   * @param args    optional arguments to format the message to show
   */
  public int showErrorMessage(LocalizedMessage message, String ... args) {
    Locale locale = LocaleContextHolder.getLocale();
    String localizedText = messageSource.getMessage(message.getCode(), args, locale);
    String localizedTitle = messageSource.getMessage(LocalizedMessage.DIALOG_TITLE.getCode(), null, locale);
    // Blocks until the dialog returns, then passes its int result through unchanged.
    return notificatorService.showErrorDialog(localizedTitle, localizedText);
  }

  /**
   * Each constant maps to a message bundle key. Keys must match the bundle character for
   * character, including their spelling, and renaming a constant leaves its key unchanged.
   */
  public enum LocalizedMessage {
    DIALOG_TITLE("DCConfigView.dialog.title"),
    E001_NO_EMAIL_ADDRESS("DCConfigView.dialog.no_email_address"),
    E002_NETWORK_SETTING("DCConfigView.dialog.network_setting"),
    E003_PROXY_SETTING("DCConfigView.dialog.proxy_setting"),
    E004_AUTH_FAILED("DCConfigView.dialog.auth_failed"),
    E005_NO_TARGET_FOLDER_SPECIFIED("DCConfigView.dialog.no_target_folder_specified"),
    E006_FALT_WORK_FOLDER_CREATE("DCConfigView.dialog.fault_work_folder_create"),
	E007_REGISTRY_READ_FAILED("DCConfigView.dialog.registry_read_failed"),
	E008_REGISTRY_WRITE_FAILED("DCConfigView.dialog.registry_write_failed"),
	E009_ACCESS_DENIED("DCConfigView.dialog.accsess_denied"),
	E010_REPOSITOY_READ_FAILED("DCConfigView.dialog.repogitory_read_failed"),
	E011_REPOSITOY_WRITE_FAILED("DCConfigView.dialog.repogitory_write_failed"),
	E012_NO_TIMESTAMP_SPECIFIED("DCConfigView.dialog.no_timestamp_specified");

    private String code;

    private LocalizedMessage(String code) {
      this.code = code;
    }

    public String getCode() { return code; }
  }
}
