/*
 * Base window that sets the frame icon and gives subclasses helpers to center the window, fill the
 * screen or open a help page. The icon comes from a bundled image, with an alternate chosen when
 * Utils.isNY() is true. The system property bgbilling.frame.icon.url overrides it.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.help.HelpViewer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.Utils;

public class BGFrame extends JFrame {
    private static final String icon = "/img/bg.png";
    private static final String icon_ny = "/img/bgny.png";
    protected boolean fl = false;
    protected ClientSetup setup = null;

    public BGFrame() {
        URL url = BGFrame.class.getResource(Utils.isNY() ? icon_ny : icon);

        try {
            // If the property is unset, System.getProperty returns null and URI.create throws; a
            // malformed URL also throws. In both cases the catch keeps the bundled resource.
            url = URI.create(System.getProperty("bgbilling.frame.icon.url")).toURL();
        } catch (Exception ex) {
            // noop
        }

        if (url != null) {
            setIconImage(getToolkit().createImage(url));
        }
    }

    protected void moveWindowToCenterScreen() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = ge.getDefaultScreenDevice();
        DisplayMode mode = device.getDisplayMode();

        int screenWidth = mode.getWidth();
        int screenHeight = mode.getHeight();

        Dimension _CurrentSize = getSize();
        // The unsigned shift halves each leftover space. setLocationRelativeTo then sets the
        // location again, so its result is the final position.
        setLocation((screenWidth - _CurrentSize.width) >>> 1, (screenHeight - _CurrentSize.height) >>> 1);
        setLocationRelativeTo(JOptionPane.getRootFrame());
    }

    protected void fitWindowToScreen() {
        setLocation(0, 0);
        // Toolkit.getScreenSize reports the whole screen of the default device, so the window
        // covers any taskbar area too.
        setSize(getToolkit().getScreenSize());
    }

    protected void openHelp(String id) {
        new HelpViewer(this, id).setVisible(true);
    }
}
