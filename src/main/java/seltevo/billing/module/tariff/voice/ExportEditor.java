package seltevo.billing.module.tariff.voice;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Выгрузка географических кодов в файл (все коды или начинающиеся с указанного префикса).
 */
public class ExportEditor extends JPanel {
    private final ServiceConfigGeographicCode parent;

    private final JTextField fromPrefix = new JTextField(20);
    private final JTextField fileName = new JTextField(30);

    public ExportEditor(ServiceConfigGeographicCode parent) {
        super(new GridBagLayout());
        this.parent = parent;
        setBorder(new BGTitleBorder(" Выгрузка кодов "));

        JButton choose = new JButton("...");
        choose.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                fileName.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        okCancel.addActionListener(e -> {
            if ("ok".equals(e.getActionCommand())) {
                String name = fileName.getText().trim();
                if (name.length() == 0) {
                    ClientUtils.showErrorMessageDialog("Укажите файл");
                    return;
                }
                String prefix = fromPrefix.getText().trim();
                if (parent.saveToFile(new File(name), prefix.length() > 0 ? prefix : null)) {
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Коды выгружены в файл " + name);
                    setVisible(false);
                }
            } else {
                setVisible(false);
            }
        });

        add(new JLabel("Начиная с префикса:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(fromPrefix, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(new JLabel("Файл:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(fileName, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(choose, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        add(okCancel, new GridBagConstraints(0, 2, 3, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    public void startEdit() {
        setVisible(true);
    }
}
