/*
 * Shows one billing module's services as a selectable list inside the contract pattern editor and
 * turns the selection into pattern XML. setData asks the server for the module's service tree and
 * builds the list from it. It then selects the services that the pattern lists under addServices
 * for this module id. Both serialise overloads read the current selection: one adds the ids to a
 * list, the other writes a services block. The module id given to the constructor drives both the
 * server request and the XPath filter, so it must be set before setData runs.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.services.ServiceEditorListPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

public class PatternModuleServicePanel extends BGPanel
{
    /**
     * The -1 is always replaced by the constructor argument, since the only constructor sets the
     * field before anything reads it.
     */
    private int moduleId = -1;
    private JPanel editPanel = null;
    private ServiceEditorListPanel listPanel = new ServiceEditorListPanel();

    public PatternModuleServicePanel(int moduleId) {
        this.moduleId = moduleId;
        jbInit();
    }

    public void setMid(int mid) {
        this.moduleId = mid;
    }

    public int getMid() {
        return moduleId;
    }

    private void jbInit() {
        this.setLayout(new GridBagLayout());
        this.add(getEditPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * The list is rebuilt only when the server reply passes checkStatus; otherwise the previous
     * list and its selection remain as they were.
     */
    public void setData(Element pattern) throws Exception {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ModuleServices");
        request.setModuleId(moduleId);
        request.setAttribute("treeMode", "true");

        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(doc))
        {
            Node treeNode = XMLUtils.selectNode(doc, "//tree");
            listPanel.buildList(treeNode, "");
        }

        if (pattern != null) {
            StringBuilder selected = new StringBuilder();
            // The leading // makes the path search the whole document that owns the pattern
            // element, so any element with a matching mid counts. For mid 5, items with sid 3 and
            // 7 produce "3,7".
            for(Element itemElement : XMLUtils.selectElements(pattern, "//*[@mid="+moduleId+"]/addServices/item"))
            {
                String sid = itemElement.getAttribute("sid");
                // The comma is added only once something is already in the builder, so the string
                // never starts with a separator.
                selected.append(selected.length() > 0 ? "," : "").append(sid);
            }
            listPanel.selectByIds(selected.toString());
        }
    }

    /**
     * The panel is created lazily, on the first call, which comes from jbInit; later calls return
     * the same instance.
     */
    private JPanel getEditPanel() {
        if (editPanel == null) {
            editPanel = new JPanel();
            editPanel.setLayout(new GridBagLayout());
            editPanel.add(listPanel, new GridBagConstraints(0, 0, 1, 2, 1.0,
                    1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        return editPanel;
    }

    // A new pattern gets the module's service list with nothing ticked.
    public void reset() {
        try {
            setData(null);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public void serialise(List<String> list){
        // Adds the selected service ids to the caller's list and clears nothing already in it.
        list.addAll(listPanel.getSelectedIdList());
    }

    public void serialise(Element element)
    {
        // The block is built in the same document as the target element, so it can be appended
        // without importing nodes.
        Document doc = element.getOwnerDocument();

        // serialise all module block
        Element module = doc.createElement("services");
        // The result is services mid=N, containing addServices, containing one item sid per
        // selected service. setData's XPath reads back exactly this shape by mid.
        element.appendChild(module);
        module.setAttribute("mid", String.valueOf(moduleId));
        Element addServices = doc.createElement("addServices");
        module.appendChild(addServices);
        for(String sid : listPanel.getSelectedIdList())
        {
            Element item = XMLUtils.createElement(addServices, "item");
            item.setAttribute("sid", String.valueOf(sid));
        }
    }
}
