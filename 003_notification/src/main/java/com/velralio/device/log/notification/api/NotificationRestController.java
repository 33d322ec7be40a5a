/*
 * Exposes HTTP endpoints under /api/v1/ for a caller to query proxy settings, pop up desktop
 * dialogs and change the notificator state. GET proxy fills a ProxyInfoModel through RegUtils.
 * POST dialog decodes a Base64 title and message and queues a Swing message dialog on the event
 * thread, so the request returns without waiting for the user. POST state maps a state name to a
 * NotificatorState, ends the HTTP response, and then applies the state through
 * RegistrationService. An unknown style or state name makes the handler return without doing
 * anything else.
 */
package com.velralio.device.log.notification.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velralio.device.log.notification.common.util.RegUtils;
import com.velralio.device.log.notification.data.model.ProxyInfoModel;
import com.velralio.device.log.notification.service.NotificatorState;
import com.velralio.device.log.notification.service.RegistrationService;

import java.awt.EventQueue;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints of the notificator.
 */
@RestController
@RequestMapping("/api/v1/")
public class NotificationRestController {
    private static Logger logger = LoggerFactory.getLogger(NotificationRestController.class);

    /**
     * Same prefix as the class-level request mapping.
     */
    public static final String BASE_URL = "/api/v1/";

    @Autowired
    private RegistrationService registrationService;

    /**
     * availability of Proxy.
     * @return This method return instance of ProxyInfoModel.
     */
    @RequestMapping(method = RequestMethod.GET, value = "proxy")
    public ProxyInfoModel getProxy(){
        logger.info("api:v1:GET proxy");
        // Starts as no proxy, empty host and port 0. useProxy is then taken from readProxyInfo's
        // return value rather than left as the constructor set it.
        ProxyInfoModel proxyInfoModel = new ProxyInfoModel(false, "", 0);
        boolean useProxy = RegUtils.readProxyInfo(proxyInfoModel);
        proxyInfoModel.setUseProxy(useProxy);
        return proxyInfoModel;
    }

    /**
     * Show any Dialog.
     * @param param dialog request with Base64 encoded title and message
     */
    @RequestMapping(method = RequestMethod.POST, value = "dialog", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public void showDialog(@RequestBody DialogRequest param) {
        logger.info("api:v1:POST dialog");
        // Matches the enum's type strings, not its constant names: "ERROR", "INFO" or "WARN".
        // "WARNING" yields null, and the request is dropped silently.
        DialogRequestStyle styleEnum = DialogRequestStyle.fromString(param.getStyle());
        if (styleEnum == null) {
            return;
        }

        // Decoded before the dialog is queued, so a request that is not Base64 fails here, not later.
        String message = new String(Base64Utils.decodeFromString(param.getMessage()), StandardCharsets.UTF_8);
        String title = new String(Base64Utils.decodeFromString(param.getTitle()), StandardCharsets.UTF_8);
        // Swing components must be built and shown on the event thread. The modal dialog blocks
        // only that thread, and the HTTP handler has already returned.
        EventQueue.invokeLater(() -> {
            JFrame frame = new JFrame("");
            logger.info("api:v1:POST dialog show");
            // A read-only, non-opaque text area in the label font looks like a label but keeps the
            // newlines in the decoded message.
            JTextArea messageArea = new JTextArea(message);
            messageArea.setEditable(false);
            messageArea.setOpaque(false);
            messageArea.setFont(UIManager.getFont("Label.font"));
            JOptionPane.showMessageDialog(frame, messageArea, title, styleEnum.getSwingMessageType());
            // 親フレームはダイアログごとに作るので、閉じたら破棄する
            frame.dispose();
            logger.info("api:v1:POST dialog done");
        });
    }

    /**
     * Notificator State updated
     * @param res response, closed before the state is applied
     * @param param requested new state
     */
    @RequestMapping(method = RequestMethod.POST, value = "state", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public void updateState(HttpServletResponse res, @RequestBody StateRequest param) {
        logger.info("api:v1:POST state");

        // An unknown state name returns before the response is closed, leaving Spring to finish it
        // as an empty reply.
        NotificatorState state = NotificatorState.fromString(param.getNew_state());
        if (state == null) {
            return;
        }
        // Flushing and closing the writer commits the reply before the state is applied, so the
        // caller's request ends however long setNotificatorState takes.
        try {
            res.getWriter().flush();
            res.getWriter().close();
        } catch (IOException e) {
            logger.warn("Ignoring IO error: ", e);
        }
        // Runs on the request thread after the client already has its reply.
        registrationService.setNotificatorState(state);
    }

    /**
     * JSON body of POST state. It is immutable, with value equality on its single field.
     */
    public static final class StateRequest {
        private final String new_state;

        @Override
        public String toString() {
            return String.format("StateRequest(%s)", new_state);
        }

        /**
         * Jackson binds the JSON key "new_state" to this constructor parameter.
         */
        @JsonCreator
        public StateRequest(@JsonProperty("new_state") final String new_state) {
            this.new_state = new_state;
        }

        public String getNew_state() {
            return new_state;
        }

        /**
         * Two requests are equal when both states are null or both are equal strings.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof NotificationRestController.StateRequest)) {
                return false;
            }

            final NotificationRestController.StateRequest other = (NotificationRestController.StateRequest) o;
            final Object this$new_state = getNew_state();
            final Object other$new_state = other.getNew_state();
            if (this$new_state == null ? other$new_state != null : !this$new_state.equals(other$new_state)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Example: with a null state the result is 1 * 59 + 43 = 102.
            final int PRIME = 59;
            int result = 1;
            final Object $new_state = getNew_state();
            result = result * PRIME + ($new_state == null ? 43 : $new_state.hashCode());
            return result;
        }
    }

    /**
     * JSON body of POST dialog. Title and message hold Base64 text, and toString prints them still
     * encoded.
     */
    public static final class DialogRequest {
        private final String title;
        private final String message;
        private final String style;

        @Override
        public String toString() {
            return String.format("DialogRequest(%s, %s, %s)", title, message, style);
        }

        /**
         * Fields are assigned as given; nothing is checked or decoded here.
         */
        public DialogRequest(final String title, final String message, final String style) {
            this.title = title;
            this.message = message;
            this.style = style;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getStyle() {
            return style;
        }

        /**
         * Fields are compared in order (title, message, style), each equal if both are null or
         * equals holds; the first mismatch returns false.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof NotificationRestController.DialogRequest)) {
                return false;
            }

            final NotificationRestController.DialogRequest other = (NotificationRestController.DialogRequest) o;
            final Object this$title = getTitle();
            final Object other$title = other.getTitle();
            if (this$title == null ? other$title != null : !this$title.equals(other$title)) {
                return false;
            }

            final Object this$message = getMessage();
            final Object other$message = other.getMessage();
            if (this$message == null ? other$message != null : !this$message.equals(other$message)) {
                return false;
            }

            final Object this$style = getStyle();
            final Object other$style = other.getStyle();
            if (this$style == null ? other$style != null : !this$style.equals(other$style)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Each field folds in as result * 59 plus its hash, or 43 for null. With all three
            // null: 1 * 59 + 43 = 102, then 102 * 59 + 43 = 6061, then 6061 * 59 + 43 = 357642.
            final int PRIME = 59;
            int result = 1;
            final Object $title = getTitle();
            result = result * PRIME + ($title == null ? 43 : $title.hashCode());
            final Object $message = getMessage();
            result = result * PRIME + ($message == null ? 43 : $message.hashCode());
            final Object $style = getStyle();
            result = result * PRIME + ($style == null ? 43 : $style.hashCode());
            return result;
        }
    }

}
