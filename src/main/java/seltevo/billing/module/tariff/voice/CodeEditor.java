package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.tariff.voice.table.CodeNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Редактор географического кода: код, направление (из справочника направлений, новое можно
 * создать по названию), уровни начала и окончания.
 */
public class CodeEditor extends JPanel {
    private final ServiceConfigGeographicCode parent;

    private final JTextField code = new JTextField(20);
    private final BGComboBox<ComboBoxItem> destCombo = new BGComboBox<ComboBoxItem>();
    private final JTextField newDest = new JTextField(20);
    private final JTextField levelStart = new JTextField(5);
    private final JTextField levelEnd = new JTextField(5);

    public CodeEditor(ServiceConfigGeographicCode parent) {
        super(new GridBagLayout());
        this.parent = parent;
        setBorder(new BGTitleBorder(" Географический код "));

        JButton createDest = new JButton("Создать");
        createDest.setToolTipText("Создать направление с указанным названием");
        createDest.addActionListener(e -> {
            String title = newDest.getText().trim();
            if (title.length() == 0) {
                ClientUtils.showErrorMessageDialog("Введите название направления");
                return;
            }
            try {
                parent.createDest(title, destCombo);
                newDest.setText("");
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        okCancel.addActionListener(e -> {
            if ("ok".equals(e.getActionCommand())) {
                if (save()) {
                    setVisible(false);
                }
            } else {
                setVisible(false);
            }
        });

        int y = 0;
        add(new JLabel("Код:"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(code, new GridBagConstraints(1, y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(new JLabel("Направление:"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(destCombo, new GridBagConstraints(1, y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(new JLabel("Новое направление:"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(newDest, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(createDest, new GridBagConstraints(2, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        add(new JLabel("Уровень начала:"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(levelStart, new GridBagConstraints(1, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        add(new JLabel("Уровень окончания:"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(levelEnd, new GridBagConstraints(1, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        add(okCancel, new GridBagConstraints(0, y, 3, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Открывает редактор: node - изменяемый код, null - новый код.
     */
    public void startEdit(CodeNode node) {
        try {
            parent.loadDest(destCombo);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        if (node != null) {
            code.setText(node.prefix);
            code.setEditable(false);
            ClientUtils.setComboBoxSelection(destCombo, String.valueOf(node.destId));
            levelStart.setText(String.valueOf(node.levelStart));
            levelEnd.setText(String.valueOf(node.levelEnd));
        } else {
            code.setText("");
            code.setEditable(true);
            levelStart.setText("0");
            levelEnd.setText("0");
        }
        newDest.setText("");
        setVisible(true);
    }

    private boolean save() {
        String prefix = code.getText().trim();
        if (prefix.length() == 0) {
            ClientUtils.showErrorMessageDialog("Введите код");
            return false;
        }
        ComboBoxItem dest = destCombo.getSelectedItem();
        if (dest == null) {
            ClientUtils.showErrorMessageDialog("Выберите направление");
            return false;
        }

        CodeNode node = new CodeNode();
        node.prefix = prefix;
        node.destId = Utils.parseInt(String.valueOf(dest.getObject()), 0);
        node.dest = dest.toString();
        node.levelStart = Utils.parseInt(levelStart.getText().trim(), 0);
        node.levelEnd = Utils.parseInt(levelEnd.getText().trim(), 0);

        if (parent.updateCode(node)) {
            // дерево перечитывается, чтобы код встал на своё место среди префиксов
            parent.setData();
            return true;
        }
        return false;
    }
}
