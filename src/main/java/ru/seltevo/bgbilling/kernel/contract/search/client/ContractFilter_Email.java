/*
 * Lets the user search contracts by e-mail text among chosen contract parameters, search type
 * "c9". The ">>>" button, or Enter in the text field through the delegate, sends the raw text
 * under "mail" to the open panel. "X" only empties the field. getFilter builds the same condition
 * as a FilterEntityAttrEmail.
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
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;

public class ContractFilter_Email extends ContractFilter_Default {

    private JTextField email_TF = new JTextField();

    private JButton    resetButton  = new JButton("X");
    private JButton    okButton     = new JButton(">>>");

    public ContractFilter_Email() {
        jbInit();

        okButton.addActionListener(e -> doFilter(true));
        resetButton.addActionListener(e -> resetAction());
        // enter-do-click-delegate
        ClientUtils.addEnterDoClickDelegate(email_TF, okButton);
    }

    private void jbInit() {

        paramsList.setBorder(new BGTitleBorder("Параметры"));
        email_TF.setHorizontalAlignment(SwingConstants.CENTER);
        // Minimum and preferred sizes match, so the layout keeps the field at 100 by 24 pixels
        // when the panel narrows.
        email_TF.setMinimumSize(new Dimension(100, 24));
        email_TF.setPreferredSize(new Dimension(100, 24));

        // RELATIVE places each button right after the previous one in row 0, so reset comes before
        // ok.
        JPanel okCancelPanel = new JPanel(new GridBagLayout());
        okCancelPanel.add(resetButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        okCancelPanel.add(okButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder("E-mail"));
        // The text field holds the only horizontal weight in this row, so it takes the spare width
        // and the buttons stay at their natural size.
        topPanel.add(email_TF,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        topPanel.add(okCancelPanel,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(topPanel,
            new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(paramsList,
                new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * The text is sent untrimmed, while getFilter trims it.
     */
    public void doFilter(boolean new_page){
        Map<String, Object> params = new HashMap<>();

        params.put("mail", email_TF.getText());
        params.put("parameters", paramsList.getListValues());

        openPanel.doFilter(params, "c9", new_page);
    }

    /**
     * Returns null unless at least one parameter is chosen and the trimmed text is not blank. With
     * two parameters chosen, "  " gives null, while " abc " gives a filter on "abc".
     */
    public FilterEntityAttr getFilter() {
        List<Integer> list = paramsList.getListIds();
        String values = email_TF.getText().trim();

        if(!(list.size() > 0 && Utils.notBlankString( values ))) return null;

        return new FilterEntityAttrEmail(new HashSet(list), values );
    }

    /**
     * Only the text is cleared, and the parameter selection stays.
     */
    public void resetAction(){
        email_TF.setText("");
    }

    public void setParametersList(Element el){
        setParameters(el, "c9", true, false);
    }
}
