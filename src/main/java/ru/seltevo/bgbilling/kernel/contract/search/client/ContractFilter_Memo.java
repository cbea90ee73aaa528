package ru.seltevo.bgbilling.kernel.contract.search.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Поиск договоров по тексту примечаний. В поиск по всем параметрам не входит.
 */
public class ContractFilter_Memo extends ContractFilter_Default {
    private JTextField value_TF = new JTextField();

    private JButton resetButton = new JButton("X");

    private JButton okButton = new JButton(">>>");

    public ContractFilter_Memo() {
        jbInit();

        okButton.addActionListener(__ -> doFilter(true));
        resetButton.addActionListener(__ -> resetAction());
        ClientUtils.addEnterDoClickDelegate(value_TF, okButton);
    }

    private void jbInit() {
        value_TF.setHorizontalAlignment(SwingConstants.CENTER);
        value_TF.setMinimumSize(new Dimension(100, 24));
        value_TF.setPreferredSize(new Dimension(100, 24));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder(" Текст примечания "));
        topPanel.add(value_TF, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(resetButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        setLayout(new GridBagLayout());
        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void resetAction() {
        value_TF.setText("");
    }

    @Override
    public void doFilter(boolean newPage) {
        openPanel.doFilter(value_TF.getText().trim());
    }

    @Override
    public void setParametersList(Element element) {
    }
}
