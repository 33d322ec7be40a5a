package com.velralio.device.log.notification;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Finds the dialogs that the program shows on the (Xvfb) screen and presses their buttons. */
final class Dialogs {
    private Dialogs() {
    }

    /** Waits up to 20 s for a dialog with the title to show on screen, or returns null. */
    static JDialog find(String title) throws InterruptedException {
        // 200 tries, 100 ms apart, make the 20 s wait.
        return find(title, 200);
    }

    /** Waits for a dialog with the title, looking tries times 100 ms apart. */
    static JDialog find(String title, int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            for (Window window : Window.getWindows()) {
                // Only a showing dialog counts, so one that was disposed but is still listed is
                // skipped; the first match is returned.
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            // Sleeps after every miss, so tries = 10 waits about one second before answering null.
            Thread.sleep(100);
        }
        return null;
    }

    /** The texts of the labels, text areas and buttons inside the dialog. */
    static List<String> texts(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton) {
                texts.add(((AbstractButton) c).getText());
            } else if (c instanceof JTextComponent) {
                texts.add(((JTextComponent) c).getText());
            } else if (c instanceof javax.swing.JLabel) {
                texts.add(((javax.swing.JLabel) c).getText());
            }
            // Buttons and text components are Containers too, so they are searched as well, and
            // nested texts follow their parent's text, depth first.
            if (c instanceof Container) {
                texts.addAll(texts((Container) c));
            }
        }
        return texts;
    }

    /**
     * Clicks on the Swing event thread and waits until the click's handlers return. Throws
     * NullPointerException when no button has that text.
     */
    static void press(Container container, String buttonText) throws Exception {
        AbstractButton button = button(container, buttonText);
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * Depth-first search for the first button whose text is exactly equal, or null.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
