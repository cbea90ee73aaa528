/*
 * List filter for object parameters. The combo is filled with parameters of type o4, and the
 * values come from ContractObjectService instead of the admin XML request. The search is sent to
 * openPanel with type o2.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.ComboBoxItem;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;

public class ObjectFilter_List extends ContractFilter_List {
    @Override
    public void setParametersList(Element el) {
        setParameters(el, "o4", false, true);
        setParamValues();
    }

    @Override
    public void doFilter(boolean new_page) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        ComboBoxItem pidItem = paramsCombo.getSelectedItem();
        String values = valuesPanel.getListValues();
        // Unlike the parent, nothing is sent unless a parameter is selected and at least one value
        // is ticked.
        if (pidItem != null && values.length() > 0) {
            params.put("pid", pidItem.getObject());
            params.put("values", values);
            openPanel.doFilter(params, "o2", new_page);
        }
    }

    @Override
    protected void setParamValues() {
        ComboBoxItem pidItem = paramsCombo.getSelectedItem();
        if (pidItem != null) {
            try {
                // The pid string is parsed with -1 as the default. Any exception from the service
                // is shown in an error dialog instead of being thrown.
                List<ListValue> values = getContext().getWebService(ContractObjectService.class, 0).getValuesForListParameter(Utils.parseInt((String) pidItem.getObject(), -1));
                ClientUtils.buildList(valuesPanel.getList(), values);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }
}
