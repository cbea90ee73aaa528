/*
 * Swing panel for a group operation that attaches a chosen comment template to the given
 * contracts. setData fills the combo box from the admin ListDirectory reply for mode 17.
 * getTemlate caches that reply in the inherited elements map under "template". doItemOperation
 * sends the selected template with the contract ids in one contract ContractGroupOperation
 * request.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

/**
 * Операция добавления шаблона комментария в договор(а).
 */
public class AddContractTemplateComment extends ContractGroupOperation.ContractGroupOperationItem {

    private BGComboBox<ComboBoxItem> template = new BGComboBox<>();

    public AddContractTemplateComment() {
        super(new GridBagLayout());
    }

    @Override
    protected void jbInit() throws Exception {
        add(new JLabel("Шаблоны:"), new GridBagConstraints(0, 0, 1, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        add(template, new GridBagConstraints(1, 0, 1, 1, 1, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5 ,5 ,0), 0, 0));
    }

    @Override
    protected void setData() {
        try {
            DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();

            // Each child row of the data element becomes an item with its id from f0 and its title
            // from f1. A row is skipped only when both values are null.
            Node node = getTemlate();
            if(node != null && node.hasChildNodes()) {
                NodeList list = node.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {

                    Node item = list.item(i);

                    String item_id = XMLUtils.getAttribute((Element)item, "f0");
                    String item_title = XMLUtils.getAttribute((Element)item, "f1");

                    if(item_id != null || item_title != null) {
                        ComboBoxItem comboBoxItem = new ComboBoxItem(item_id, item_title);
                        model.addElement(comboBoxItem);
                    }
                }
            }
            // The model is replaced even when no data element came back, which leaves the combo
            // box empty.
            template.setModel(model);

        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private Element getTemlate() throws Exception {
        // Returns the cached element when it is present. Otherwise it asks the server and caches
        // the result only if the reply status checks out. After a failed reply it returns null,
        // and the next call tries again.
        Element result = elements.get("template");

        if(result == null) {
            Request req = new Request();
            req.setModule("admin");
            req.setAction("ListDirectory");
            req.setAttribute("mode", "17");
            Document doc = TransferManager.getDocument(req);

            if(ClientUtils.checkStatus(doc)) {
                result = XMLUtils.selectElement(doc, "//table/data");
                elements.put("template", result);
            }
        }
        return result;
    }

    @Override
    protected boolean doItemOperation(String cids) {
        // If no template is selected, item is null and no request is sent.
        ComboBoxItem item = template.getSelectedItem();
        if (item == null) {
            return false;
        }

        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractGroupOperation");
        request.setAttribute("cids", cids);
        request.setAttribute("templateId", item.getObject());
        request.setAttribute("type", "addContractTemplateComment");

        // The template id goes out with the same cids string and a type naming this operation, and
        // the result is the server status check.
        return ClientUtils.checkStatus(TransferManager.getDocument(request));
    }

    @Override
    protected String getOperationTitle() {
        return "Установка шаблона коментария договору";
    }
}
