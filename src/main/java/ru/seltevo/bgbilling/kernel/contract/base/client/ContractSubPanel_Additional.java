/*
 * Lets the user run an extra server-side action on the current contract and shows the result it
 * returns. setData empties the combo box and refills it from an "AdditionalActionList" request,
 * but only when the reply passes ClientUtils.checkStatus. doAction reads the chosen id and asks
 * for confirmation. It then sends "AdditionalAction" with that id as "action_id" and shows the
 * reply in the read-only pane, as plain text or as HTML. Finally it reloads the action list.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.StringWriter;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Выполнение доп. действий над контрактом.
 */
public class ContractSubPanel_Additional
    extends ContractSubPanel
{
    private BGComboBox<ComboBoxItem> actionCb = new BGComboBox<>();
    /**
     * Holds the last action's output. The content type switches between text/plain and text/html
     * on each reply, so it is always set before setText.
     */
    private JEditorPane reportTa = new JEditorPane();

    public ContractSubPanel_Additional()
    {
        jbInit();
    }

    private void jbInit()
    {
        setLayout(new GridBagLayout());

        // Read-only because the pane only displays the server's report.
        reportTa.setEditable(false);

        BGButton doAction = new BGButton("Выполнить");

        JPanel actionPanel = new JPanel(new GridBagLayout());
        actionPanel.setBorder(new BGTitleBorder(" Действие "));
        // The combo box takes all the horizontal weight (1.0), while the button at weight 0.0
        // keeps its natural width to the right.
        actionPanel.add(actionCb, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        actionPanel.add(doAction, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        JPanel reportPanel = new JPanel(new GridBagLayout());
        reportPanel.setBorder(new BGTitleBorder("Отчет"));
        reportPanel.add(new JScrollPane(reportTa), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // The action row has no vertical weight, so the report panel below it (weighty 1.0) takes
        // all the extra height.
        add(actionPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(reportPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        doAction.addActionListener(e -> doAction());
    }

    @Override
    public void setData() throws Exception
    {
        // Emptied first, so a reply that fails the status check leaves an empty list instead of
        // the previous contract's actions.
        actionCb.removeAllItems();

        Request request = new Request().setModule(module).setAction("AdditionalActionList").setContractId(getContractId());
        Document doc = getDocument(request);

        if(ClientUtils.checkStatus(doc))
        {
            Element list = XMLUtils.selectElement(doc, "//list");

            ClientUtils.buildComboBox(actionCb, list, "");
        }
    }

    private void doAction()
    {
        String id = ClientUtils.getIdFromComboBox(actionCb);

        // A blank id shows an error dialog and returns before any request is sent.
        if(Utils.isBlankString(id))
        {
            ClientUtils.showErrorMessageDialog("Выберите действие!");
            return;
        }

        // Only YES continues; choosing NO or closing the dialog sends nothing.
        if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Выполнить действие?", "Выполнение доп. действия", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            Request request = new Request().setModule(module).setContractId(getContractId()).setAction("AdditionalAction").setAttribute("action_id", id);
            Document doc = getDocument(request);

            if(ClientUtils.checkStatus(doc))
            {
                 tryCall(() ->
                         {
                             // A "report" child of the root element is shown as plain lines. Only
                             // if it is absent is the "html" child serialized and shown as HTML.
                             Element report = XMLUtils.selectElement(doc.getDocumentElement(), "report");
                             if(report != null)
                             {
                                 reportTa.setContentType("text/plain");
                                 reportTa.setText(ClientUtils.linesToString(report));
                             }
                             else
                             {
                                 report = XMLUtils.selectElement(doc.getDocumentElement(), "html");
                                 reportTa.setContentType("text/html");
                                 StringWriter sw = new StringWriter();

                                 // If serialization fails, the error goes to a dialog and the pane
                                 // still gets whatever reached the writer, possibly an empty
                                 // string.
                                 try
                                 {
                                     Properties properties = XMLUtils.getSerializeProperties("UTF-8", true, true);
                                     XMLUtils.serialize(report, new StreamResult(sw), properties);
                                 }
                                 catch(Exception ex)
                                 {
                                     ClientUtils.showErrorMessageDialog(ex);
                                 }
                                 reportTa.setText(sw.toString());
                             }
                         });

                 // Runs after each confirmed request whose reply passes the status check, so the
                 // list reflects the state after the action.
                 trySetData();
            }
        }

    }

}
