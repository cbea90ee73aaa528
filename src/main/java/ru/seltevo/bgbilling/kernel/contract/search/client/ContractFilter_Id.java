/*
 * Single-field search by contract number. The typed text is parsed as an integer and, when it is
 * at least 1, handed straight to openPanel.doFilter(int) with no parameter map. The >>> button and
 * Enter in the field both run doFilter, and X only clears the text.
 */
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
import ru.seltevo.common.Utils;

public class ContractFilter_Id extends ContractFilter_Default {
    private JTextField value_TF = new JTextField();

    private JButton resetButton = new JButton("X");

    private JButton okButton = new JButton(">>>");

    private String borderTitle = "";

    /**
     * The title is stored before jbInit runs because jbInit reads it for the border; the listeners
     * are attached once the layout is built.
     */
    public ContractFilter_Id(String borderTitle) {
        this.borderTitle = borderTitle;
        jbInit();

        okButton.addActionListener(e -> doFilter(true));
        resetButton.addActionListener(e -> resetAction());
        ClientUtils.addEnterDoClickDelegate(value_TF, okButton);
    }

    private void jbInit() {
        value_TF.setHorizontalAlignment(SwingConstants.CENTER);
        value_TF.setMinimumSize(new Dimension(100, 24));
        value_TF.setPreferredSize(new Dimension(100, 24));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder(borderTitle));
        // Anchor 10 is GridBagConstraints.CENTER. Only the text field has horizontal weight, so it
        // stretches while the two buttons keep their natural width.
        topPanel.add(value_TF, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(resetButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        setLayout(new GridBagLayout());
        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // An empty label with weighty 1.0 takes all spare height, which keeps the input row pinned
        // to the top of the panel.
        add(new JLabel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void resetAction() {
        value_TF.setText("");
    }

    @Override
    public void doFilter(boolean new_page) {
        // Any result below 1, such as the -1 default given to parseInt, stops here with an error
        // dialog and no search is made; new_page is not used.
        int contractId = getParameter();
        if (contractId < 1) {
            ClientUtils.showErrorMessageDialog("Ошибка парсинга ID договора");
            return;
        }

        openPanel.doFilter(contractId);
    }

    public int getParameter() {
        return Utils.parseInt(value_TF.getText(), -1);
    }

    @Override
    public void setParametersList(Element e) {

    }

}
