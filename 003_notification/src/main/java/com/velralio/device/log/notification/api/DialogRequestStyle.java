package com.velralio.device.log.notification.api;

import javax.swing.JOptionPane;

/**
 * DialogRequestStyle enum.
 * Values : ERROR, INFO, WARNING
 */
public enum DialogRequestStyle {
    /**
     * The wire string for WARNING is "WARN", not the constant name. fromString matches these
     * strings exactly and is case-sensitive.
     */
    ERROR("ERROR", JOptionPane.ERROR_MESSAGE), INFO("INFO", JOptionPane.INFORMATION_MESSAGE), WARNING("WARN", JOptionPane.WARNING_MESSAGE);

    private String type;

    // JOptionPaneのメッセージ種別と値を合わせ込むため、別インスタンス変数を利用する
    private int swingMessageType;

    DialogRequestStyle(String type, int swingMessageType) {
        this.type = type;
        this.swingMessageType = swingMessageType;
    }

    /**
     * Get DialogRequestStyle instance from string.
     *
     * @param text DialogRequestStyle string
     * @return This method return instance of DialogRequestStyle. If it is unknown string, return null.
     */
    public static final DialogRequestStyle fromString(String text) {
        DialogRequestStyle[] values = DialogRequestStyle.values();
        for (DialogRequestStyle style : values) {
            // A null or unknown text matches no constant, so null is returned.
            if (style.type.equals(text)) {
                return style;
            }
        }
        return null;
    }

    public int getSwingMessageType() {
        return swingMessageType;
    }
}
