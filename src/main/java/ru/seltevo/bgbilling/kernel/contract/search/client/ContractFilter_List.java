/*
 * Search by a list-type parameter: a combo picks the parameter and a multi-select panel shows its
 * allowed values. Changing the combo selection reloads the values from the admin module, so
 * setParameters must fill the combo before setParamValues can show anything. The user's choice
 * then leaves the panel in one of three forms: a search request through openPanel, a
 * FilterEntityAttr from getFilter, or entries written into a caller's map by putParams. Subclasses
 * adjust behaviour through the protected fields and by overriding setParamValues.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;

public class ContractFilter_List extends ContractFilter_Default {
    private JPanel topPanel = new JPanel();

    /**
     * Protected so subclasses can read the chosen values and rebuild the list.
     */
    protected BGControlPanelListSelect valuesPanel = new BGControlPanelListSelect();

    /**
     * Server action names and the filter type code are protected fields, so a subclass can replace
     * them.
     */
    protected String actionValues = "ListValues";

    protected String actionParamsInfo = "ListParamsInfo";

    protected String parameterType = "c4";

    /**
     * Decides what getFilter builds: true gives FilterEntityAttrList, false gives
     * FilterEntityAttrMultiList.
     */
    protected boolean flagList = true;

    private boolean filter;

    public ContractFilter_List() {
        this(false);
    }

    /**
     * With filter set to true the panel is built without its >>> button, so it only supplies
     * values through getFilter or putParams.
     */
    public ContractFilter_List(boolean filter) {
        this.filter = filter;
        jbInit();
    }

    private void jbInit() {

        paramsCombo.addActionListener(__ -> setParamValues());

        valuesPanel.setBorder(new BGTitleBorder(" Значения "));

        topPanel.setLayout(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder(" Параметр "));
        // Anchor 17 is GridBagConstraints.WEST.
        topPanel.add(paramsCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 17, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 1, 1));

        if (!filter) {
            JButton okButton = new JButton(">>>");
            okButton.addActionListener(__ -> doFilter(true));

            JPanel okCancelPanel = new JPanel(new GridBagLayout());
            // The strut in column 0 takes all extra width, pushing the button to the right edge.
            okCancelPanel.add(Box.createHorizontalStrut(1), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            okCancelPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
            topPanel.add(okCancelPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        }

        setLayout(new GridBagLayout());
        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(valuesPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    protected void setParamValues() {
        ComboBoxItem pidItem = paramsCombo.getSelectedItem();
        // With no parameter selected nothing is requested, and the values list keeps its current
        // content.
        if (pidItem != null) {
            Request request = new Request();
            request.setModule("admin");
            request.setAction(actionValues);
            request.setAttribute("pid", pidItem.getObject());
            Document doc = getDocument(request);
            // If the reply fails checkStatus, the list is not rebuilt.
            if (ClientUtils.checkStatus(doc)) {
                tryCall(() -> {
                    Element values = XMLUtils.selectElement(doc, "//values");
                    ClientUtils.buildList(valuesPanel.getList(), valuesPanel.getListModel(), values);
                });

            }
        }
    }

    @Override
    public void setParametersList(Element element) {
        // Uses the parameter list given by the caller, then loads the values for whichever
        // parameter the combo now shows.
        setParameters(element, String.valueOf(parameterType), false, true);
        setParamValues();
    }

    /**
     * This variant fetches the parameter list itself through actionParamsInfo and reads the
     * //params element of the reply.
     */
    public void setParametersList() {
        Request req = new Request();
        req.setModule("admin");
        req.setAction(actionParamsInfo);

        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(doc)) {
            tryCall(() -> {
                setParameters(XMLUtils.selectElement(doc, "//params"), false, true);
                setParamValues();
            });
        }
    }

    @Override
    public void doFilter(boolean new_page) {
        HashMap<String, Object> params = new HashMap<>();
        ComboBoxItem pidItem = paramsCombo.getSelectedItem();
        // Without a selected parameter no search is made; an empty values string is still sent.
        if (pidItem == null) {
            return;
        }
        String values = valuesPanel.getListValues();
        params.put("pid", pidItem.getObject());
        params.put("values", values);
        openPanel.doFilter(params, parameterType, new_page);
    }

    @Override
    public FilterEntityAttr getFilter() {
        ComboBoxItem pidItem = paramsCombo.getSelectedItem();
        List<Integer> list = valuesPanel.getListIds();
        // No filter is produced when nothing is selected or no value is ticked. The pid object is
        // cast to String, so the combo items must hold strings.
        if (pidItem == null || list.size() == 0)
            return null;
        else if (flagList)
            return new FilterEntityAttrList(Utils.parseInt((String) pidItem.getObject()), new HashSet<>(list));
        else
            return new FilterEntityAttrMultiList(Utils.parseInt((String) pidItem.getObject()), new HashSet<>(list));
    }

    public void putParams(Map<String, Object> params) {
        ComboBoxItem pidItem = paramsCombo.getSelectedItem();
        String values = valuesPanel.getListValues();
        // The keys are removed when the selection is incomplete, so a reused map does not keep an
        // earlier choice.
        if (pidItem != null && values.length() > 0) {
            params.put("listParameter_pid", pidItem.getObject());
            params.put("listParameter_values", values);
        } else {
            params.remove("listParameter_pid");
            params.remove("listParameter_values");
        }
    }

    @Override
    public void setData() {
        // Refreshes the values for the current combo selection.
        setParamValues();
    }

}
