/*
 * Modal dialog that asks whether to export a tariff node to a file, replace a node from a file or
 * load a file into a node, then passes the choice as a number with the file to the loader. Ok with
 * no file shows an error and keeps the dialog open; otherwise the loader runs, any non-empty
 * report it returns is shown, and the dialog is hidden and disposed. Cancel closes it without
 * calling the loader.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGSelectFilePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class XMLTariffLoadDialog extends JDialog {

    /**
     * Does the chosen action; its returned report text decides whether an error dialog is shown.
     */
    private XMLTariffLoader _loader;

    BGButtonPanelOkCancel controlPanel = new BGButtonPanelOkCancel();
    BGSelectFilePanel filePanel = new BGSelectFilePanel();
    ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * The three buttons share one ButtonGroup, so exactly one is selected at a time.
     */
    JRadioButton addLoadRB = new JRadioButton();
    JRadioButton uploadRB = new JRadioButton();
    JRadioButton loadRB = new JRadioButton();

    JLabel label = new JLabel();

    JPanel panel = new JPanel(new GridBagLayout());

    public XMLTariffLoadDialog(JFrame owner, XMLTariffLoader loader) {
        // Modal, so the owner frame is blocked until the dialog is closed by Ok with a file or by
        // Cancel.
        super(owner, true);

        _loader = loader;

        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        setResizable(false);
        setSize(300, 200);
        setLocation(300, 200);
    }

    private void jbInit() throws Exception {
        // Export is preselected, so Ok without a change of choice sends action 2.
        uploadRB.setSelected(true);
        uploadRB.setText("Выгрузить узел");
        label.setText("Что сделать:");
        this.setContentPane(panel);
        loadRB.setContentAreaFilled(true);
        loadRB.setText("Загрузить узел");

        addLoadRB.setText("Догрузить в узел");

        controlPanel.addActionListener(e -> controlPanel_actionPerformed(e));

        panel.add(label, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(uploadRB, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(loadRB, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        // Grid rows decide the order, not the order of add calls: the load-into button is added
        // after the file panel yet sits above it in row 3.
        panel.add(filePanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(addLoadRB, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(controlPanel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        buttonGroup.add(uploadRB);
        buttonGroup.add(loadRB);
        buttonGroup.add(addLoadRB);
    }

    void controlPanel_actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if (command.equals("ok")) {//$NON-NLS-1$
            File file = filePanel.getSelectedFile();
            // A missing file keeps the dialog open so the user can choose one.
            if (file == null) {
                ClientUtils.showErrorMessageDialog("Не выбран файл!");
            } else {
                // 1 - load, 2 - upload, 3 - load into the node
                int action = 0;
                // The last branch covers the load-into button, as the group always has one of the
                // three selected.
                if (loadRB.isSelected()) {
                    action = 1;
                } else if (uploadRB.isSelected()) {
                    action = 2;
                } else {
                    action = 3;
                }
                // The loader runs on the calling thread, so the dialog stays up until it returns;
                // an empty report means nothing is shown.
                String report = _loader.doAction(action, file);

                if (report.length() > 0) {
                    ClientUtils.showErrorMessageDialog(report);
                }

                // The dialog closes after any run with a file, whether or not the report showed a
                // problem.
                setVisible(false);

                dispose();
            }
        } else if (command.equals("cancel")) {//$NON-NLS-1$
            setVisible(false);
            dispose();
        }
    }

}
