/*
 * Shows a help window: a topic tree sits on the left, and a text pane with a status line sits on
 * the right. The window is cached per key string. getHelpSystem looks the key up in a static table
 * and builds a new frame on a miss. For a new frame, jbInit lays out the components, and then the
 * constructor packs the frame, resizes it and centers it. main opens the frame whose key is passed
 * as the first command-line argument.
 */
package ru.seltevo.bgbilling.client.help;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class HelpSystem extends JFrame {

    /**
     * Static cache shared by every caller of getHelpSystem, keyed by help key; 3 is only the
     * initial capacity, not a limit.
     */
    static private Hashtable<String, HelpSystem> helpSystems = new Hashtable<String, HelpSystem>(3);
    JTextPane helpTextPane = new JTextPane();
    JTree helpTree = new JTree();

    /**
     * If jbInit fails, the error is shown in a dialog and construction goes on, so the frame is
     * still sized and returned, possibly without some components.
     */
    public HelpSystem() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        pack();
        // pack computes a layout first, but the size is then replaced by the screen size minus 100
        // pixels in each direction, for example 1820x980 on a 1920x1080 screen.
        Dimension _ScreenSize = getToolkit().getScreenSize();
        setSize(_ScreenSize.width - 100, _ScreenSize.height - 100);
        // Must run after setSize, because centering reads the current window size.
        moveWindowToCenterScreen();
    }

    /**
     * Without a key argument it prints a message and exits with status 0 instead of opening a
     * window.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Not found parameter - keyString");
            System.exit(0);
        }

        HelpSystem frame = getHelpSystem(args[0]);
        frame.setVisible(true);
    }

    /**
     * Repeated calls with the same key return the same frame, so its state and position persist
     * between openings; a miss creates the frame and stores it under the key.
     */
    public static HelpSystem getHelpSystem(String key) {
        HelpSystem frame = null;

        if (key != null && helpSystems.containsKey(key)) {
            frame = helpSystems.get(key);
        } else {
            frame = new HelpSystem();
            helpSystems.put(key,
                    frame);
        }

        return frame;
    }

    /**
     * Component initialization
     *
     * @throws java.lang.Exception
     */
    private void jbInit() throws Exception {
        // A single space gives the empty label a non-zero height, so the bevelled status bar stays
        // visible.
        JLabel statusLabel = new JLabel(" ");

        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());

        // The hidden root makes its children appear as top-level topics, and a single click
        // expands or collapses a node.
        helpTree.setRootVisible(false);
        helpTree.setRowHeight(15);
        helpTree.setToggleClickCount(1);

        // The text pane fills row 0 and takes all spare space; the status label in row 1 has
        // weighty 0, so it keeps its own height and only stretches horizontally.
        JPanel textPanel = new JPanel(new GridBagLayout());
        textPanel.add(new JScrollPane(helpTextPane),
                new GridBagConstraints(0,
                        0,
                        1,
                        1,
                        1,
                        1,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));

        textPanel.add(statusLabel,
                new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Puts the tree on the left and the text panel on the right, with a 5-pixel divider placed
        // 200 pixels from the left edge.
        JSplitPane jSplitPane = new JSplitPane();
        jSplitPane.setDividerSize(5);
        jSplitPane.add(new JScrollPane(helpTree),
                JSplitPane.LEFT);
        jSplitPane.add(textPanel,
                JSplitPane.RIGHT);

        jSplitPane.setDividerLocation(200);

        this.setTitle("Справочная система");
        this.getContentPane().setLayout(new GridBagLayout());
        // Row 0 holds an empty panel with no layout and weighty 0, so it takes no vertical space;
        // the split pane in row 1 gets all the spare height.
        this.getContentPane()
                .add(new JPanel(null),
                        new GridBagConstraints(0,
                                0,
                                1,
                                1,
                                1,
                                0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0),
                                0,
                                0));
        this.getContentPane()
                .add(jSplitPane,
                        new GridBagConstraints(0,
                                1,
                                1,
                                1,
                                1,
                                1,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH,
                                new Insets(2, 2, 2, 2),
                                0,
                                0));
    }

    /**
     * Centers the window on the screen.
     */
    private void moveWindowToCenterScreen() {
        Dimension _ScreenSize = getToolkit().getScreenSize();
        Dimension _CurrentSize = this.getSize();
        // The unsigned shift by 1 halves each gap between screen and window; for a 1920-wide
        // screen and a 1820-wide window, the x position is 100 >>> 1 = 50.
        this.setLocation((_ScreenSize.width - _CurrentSize.width) >>> 1,
                (_ScreenSize.height - _CurrentSize.height) >>> 1);
    }
}
