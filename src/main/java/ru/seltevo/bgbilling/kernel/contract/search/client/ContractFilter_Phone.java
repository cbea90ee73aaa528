/*
 * Phone-number search over chosen contract parameters. The number is typed in a text field, and
 * the parameters are ticked in paramsList, which setParametersList fills with parameters of type
 * c10. The >>> button or Enter sends a search with type c10, while getFilter returns the same
 * choice as a FilterEntityAttrPhone.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;

public class ContractFilter_Phone extends ContractFilter_Default {
    private JTextField phone_TF = new JTextField();

    private JButton resetButton = new JButton("X");

    private JButton okButton = new JButton(">>>");

    public ContractFilter_Phone() {
        jbInit();

        okButton.addActionListener(__ -> doFilter(true));
        resetButton.addActionListener(__ -> resetAction());

        ClientUtils.addEnterDoClickDelegate(phone_TF, okButton);
    }

    private void jbInit() {
        paramsList.setBorder(new BGTitleBorder(" Параметры "));

        phone_TF.setHorizontalAlignment(SwingConstants.CENTER);
        phone_TF.setMinimumSize(new Dimension(100, 24));
        phone_TF.setPreferredSize(new Dimension(100, 24));

        JPanel okCancelPanel = new JPanel(new GridBagLayout());
        // A gridx of -1 is GridBagConstraints.RELATIVE, so each component lands right after the
        // previous one in row 0.
        okCancelPanel.add(resetButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        okCancelPanel.add(okButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder(" Номер телефона "));
        // The text field has the only horizontal weight in this row, so it widens while the
        // buttons keep their size.
        topPanel.add(phone_TF, new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        topPanel.add(okCancelPanel, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0, 10, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        setLayout(new GridBagLayout());
        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, 10, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void doFilter(boolean newPage) {
        Map<String, Object> params = new HashMap<>();
        // Every run of non-digits is stripped, so "8 (123) 45-67" becomes "81234567"; the ticked
        // parameter values are sent with it.
        params.put("phone", phone_TF.getText().replaceAll("[^\\d]+", ""));
        params.put("parameters", paramsList.getListValues());
        openPanel.doFilter(params, "c10", newPage);
    }

    @Override
    public FilterEntityAttr getFilter() {
        // Unlike doFilter, this keeps the trimmed text with its non-digit characters. It returns
        // null unless at least one parameter is ticked and the text is not blank.
        List<Integer> list = paramsList.getListIds();
        String values = phone_TF.getText().trim();
        return (list.size() > 0) && Utils.notBlankString(values) ? new FilterEntityAttrPhone(new HashSet<>(list), values) : null;
    }

    /**
     * Clears only the number; ticked parameters stay selected.
     */
    @Override
    public void resetAction() {
        phone_TF.setText("");
    }

    @Override
    public void setParametersList(Element element) {
        setParameters(element, "c10", true, false);
    }

}
