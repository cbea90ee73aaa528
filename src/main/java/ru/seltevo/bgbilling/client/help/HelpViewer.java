/*
 * Shows a modal help dialog that loads one HTML page into a read-only text pane. Back and forward
 * buttons sit above the page, and a status field below it shows the page address or the load
 * error. Either constructor stores the topic id, then jbInit builds the layout. After that, init
 * turns the id into a file URL under the working directory's doc folder, loads it, and sizes and
 * centers the dialog.
 */
package ru.seltevo.bgbilling.client.help;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class HelpViewer extends JDialog {

    /**
     * Dotted topic id that init turns into a page path; null means no page is loaded.
     */
    String id = null;
    JTextField status = new JTextField();
    JTextPane content = new JTextPane();
    JButton backButton = new JButton();
    JButton forwardButton = new JButton();
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    Component glue;
    Border statusBorder;

    /**
     * Constructor for a dialog owner; it has the same steps as the frame-owner constructor: store
     * id, build components, then load and size in init.
     */
    public HelpViewer(JDialog dialog, String id) {
        super(dialog);
        this.id = id;
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Must follow jbInit, because init writes into the content pane and status field that
        // jbInit has already placed in the layout.
        init();
    }

    public HelpViewer(JFrame frame, String id) {
        super(frame);
        this.id = id;
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        init();
    }

    /**
     * Component initialization
     *
     * @throws java.lang.Exception
     */
    private void jbInit() throws Exception {
        // Uses light white highlights and grey shadows, so the read-only status field looks sunken
        // like a status bar.
        statusBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(99, 99, 99), new Color(142, 142, 142));
        glue = Box.createGlue();
        status.setBorder(statusBorder);
        status.setOpaque(false);
        status.setEditable(false);
        backButton.setText("Назад");
        forwardButton.setText("Вперед");
        content.setEditable(false);
        // Both buttons keep their natural size on the left; the glue in column 2 has weightx 1 and
        // absorbs all extra width.
        buttonPanel.add(backButton,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        buttonPanel.add(forwardButton,
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        buttonPanel.add(glue,
                new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Being modal, setVisible(true) blocks the caller until the dialog is closed.
        this.setModal(true);
        this.setTitle("Справка");
        this.getContentPane().setLayout(new GridBagLayout());
        this.getContentPane()
                .add(buttonPanel,
                        new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));
        // Row 1 is the only row with weighty 1, so the scrolled page takes all the vertical space
        // left by the button row and the status row.
        this.getContentPane()
                .add(new JScrollPane(content),
                        new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0)
                );
        this.getContentPane()
                .add(status,
                        new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));
        // Closing releases the dialog instead of only hiding it, so each help request needs a new
        // HelpViewer.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    void init() {
        if (id != null) {
            try {
                String baseUrl = "file:///" + System.getProperty("user.dir").replace('\\', '/') + "/doc/" + id.replace('.', '/') + ".html";
                content.setPage(baseUrl);
                status.setText(baseUrl);
            } catch (IOException e) {
                // When the page cannot be read, the pane keeps its previous content and the error
                // text goes to the status field in place of the URL.
                status.setText(e.getLocalizedMessage());
            }
        } else {
            status.setText("");
        }
        // pack runs first, then the size is replaced by the screen size minus 100 pixels in each
        // direction; centering has to come after that because it reads this final size.
        this.pack();
        Dimension _ScreenSize = getToolkit().getScreenSize();
        setSize(_ScreenSize.width - 100,
                _ScreenSize.height - 100);
        moveWindowToCenterScreen();
    }

    /**
     * Centers the dialog on the screen.
     */
    private void moveWindowToCenterScreen() {
        Dimension _ScreenSize = getToolkit().getScreenSize();
        Dimension _CurrentSize = this.getSize();
        // Halves the free space with an unsigned shift; for a 1080-high screen and a 980-high
        // dialog, y = 100 >>> 1 = 50.
        this.setLocation((_ScreenSize.width - _CurrentSize.width) >>> 1,
                (_ScreenSize.height - _CurrentSize.height) >>> 1);
    }
}
