/*
 * Stand-in for the NetBeans MIDP components' WaitScreen (org.netbeans.microedition.lcdui),
 * which no registry serves: shows an image and a text while its task runs on a thread of its own,
 * then hands SUCCESS_COMMAND or FAILURE_COMMAND to its CommandListener.
 */
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.netbeans.microedition.util.SimpleCancellableTask;

public class WaitScreen extends Canvas {
    public static final Command SUCCESS_COMMAND = new Command("Success", Command.OK, 0);
    public static final Command FAILURE_COMMAND = new Command("Failure", Command.OK, 0);

    private Display display;
    private CommandListener listener;
    private Image image;
    private String text;
    private SimpleCancellableTask task;

    public WaitScreen(Display display) {
        this.display = display;
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.listener = listener;
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public void setTask(SimpleCancellableTask task) {
        this.task = task;
    }

    /* The task runs once, when the screen is first shown */
    protected void showNotify() {
        final SimpleCancellableTask t = task;
        task = null;
        if (t == null)
            return;
        new Thread() {
            public void run() {
                t.run();
                final Command result = t.hasFailed() ? FAILURE_COMMAND : SUCCESS_COMMAND;
                display.callSerially(new Runnable() {
                    public void run() {
                        listener.commandAction(result, WaitScreen.this);
                    }
                });
            }
        }.start();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        int y = getHeight() / 4;
        if (image != null) {
            g.drawImage(image, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += image.getHeight() + 4;
        }
        if (text == null)
            return;
        int lineHeight = Font.getDefaultFont().getHeight();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            g.drawString(text.substring(start, end), getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            start = end + 1;
        }
    }
}
