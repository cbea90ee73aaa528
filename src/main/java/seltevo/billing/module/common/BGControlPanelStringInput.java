/*
 * Inline text-entry panel with OK and Cancel buttons. OK sends one ActionEvent with command "ok",
 * sourced from this panel, to the single listener given to setActionListener, and then hides the
 * panel. Cancel only hides it. The caller reads the entered text through getValue, typically
 * inside that callback.
 */
package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class BGControlPanelStringInput extends JPanel {
    /**
     * Holds one listener only; each setActionListener call replaces the previous one. It must be
     * set before OK is clicked, because it is called without a null check.
     */
    private ActionListener actionListener;
    GridBagLayout gridBagLayout = new GridBagLayout();
    JTextField text = new JTextField();
    JButton okButton = new JButton();
    JButton canselButton = new JButton();
    Component buttonSpacer;

    public BGControlPanelStringInput() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public void setActionListener(ActionListener al) {
        actionListener = al;
    }

    private void jbInit() throws Exception {
        // The strut sits in column 0 with weightx 1.0, taking the spare width and pushing the OK
        // and Cancel buttons to the right.
        buttonSpacer = Box.createHorizontalStrut(8);
        setMaximumSize(new Dimension(32767, 32767));
        setLayout(gridBagLayout);
        // The tiny width is only a floor. HORIZONTAL fill and weightx 1.0 stretch the field across
        // all three columns of row 0.
        text.setMinimumSize(new Dimension(4, 24));
        text.setPreferredSize(new Dimension(4, 24));
        text.setText("");
        okButton.setText("OK");
        okButton.addActionListener(e -> okButton_actionPerformed(e));
        canselButton.setText("Отмена");
        canselButton.addActionListener(e -> canselButton_actionPerformed(e));
        add(okButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        add(canselButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        add(buttonSpacer, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(text, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    }

    public void setValue(String value) {
        text.setText(value);
    }

    public String getValue() {
        return text.getText();
    }

    void okButton_actionPerformed(ActionEvent e) {
        // The listener runs before the panel is hidden, so it can still read the field and see the
        // panel as visible.
        actionListener.actionPerformed(new ActionEvent(this, 0, "ok"));
        setVisible(false);
    }

    void canselButton_actionPerformed(ActionEvent e) {
        setVisible(false);
    }
}
