package seltevo.billing.module.tariff.voice;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Загрузка географических кодов из файла (UTF-8, формат выгрузки): префикс к кодам, добавлять ли
 * новые и изменять ли существующие коды.
 */
public class ImportEditor extends JPanel {
    private final ServiceConfigGeographicCode parent;

    private final JTextField fileName = new JTextField(30);
    private final JTextField prefix = new JTextField(20);
    private final JCheckBox addNew = new JCheckBox("Добавлять новые коды", true);
    private final JCheckBox updateExist = new JCheckBox("Изменять существующие коды", true);

    public ImportEditor(ServiceConfigGeographicCode parent) {
        super(new GridBagLayout());
        this.parent = parent;
        setBorder(new BGTitleBorder(" Загрузка кодов "));

        JButton choose = new JButton("...");
        choose.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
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
                try {
                    String data = new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
                    if (parent.loadFromFile(data, prefix.getText().trim(), addNew.isSelected(), updateExist.isSelected())) {
                        parent.setData();
                        setVisible(false);
                    }
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            } else {
                setVisible(false);
            }
        });

        add(new JLabel("Файл:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(fileName, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(choose, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        add(new JLabel("Префикс к кодам:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(prefix, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(addNew, new GridBagConstraints(0, 2, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(updateExist, new GridBagConstraints(0, 3, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        add(okCancel, new GridBagConstraints(0, 4, 3, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    public void startEdit() {
        setVisible(true);
    }
}
