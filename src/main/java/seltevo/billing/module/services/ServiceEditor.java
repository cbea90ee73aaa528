/*
 * Panel for attaching a service to a contract with a validity period and a comment. setData asks
 * the "ContractService" action for the current record and fills the period, the comment and the
 * service tree, where the "only in use" filter reloads the data when it changes. OK sends one
 * "UpdateContractService" request per selected service and then closes and publishes
 * UpdateContractTreeEvent, but only if at least one request succeeded. Hiding the panel fires a
 * "closeEditor" property change. setEditData fills the fields from values the caller already has.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.admin.TransferManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.List;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGControlPanelTextArea;

public class ServiceEditor
    extends BGPanel
{
    private BGControlPanelPeriod bgControlPanelPeriod = new BGControlPanelPeriod();
    private ServiceEditorListPanel listPanel = new ServiceEditorListPanel();
    private BGControlPanelTextArea bGControlPanel_TextArea = new BGControlPanelTextArea();
    private BGButtonPanelRestoreOkCancelHelp bgControlPanelOkCancel = new BGButtonPanelRestoreOkCancelHelp();

    public ServiceEditor()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Starts hidden; through the override below, this also fires "closeEditor".
        setVisible(false);
    }

    private void jbInit()
        throws
        Exception

    {
        this.setLayout(new GridBagLayout());
        this.setBorder(new BGTitleBorder("Выбор услуги"));
        bGControlPanel_TextArea.setTitle(" Комментарий ");
        bGControlPanel_TextArea.getJTextArea().setColumns(50);
        bGControlPanel_TextArea.getJTextArea().setRows(5);
        bgControlPanelPeriod.setTitleBorderName(" Период действия ");
        this.add(listPanel, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 0), 0, 0));
        this.add(bgControlPanelPeriod, new GridBagConstraints(1, 0, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 10), 0, 0));
        this.add(bGControlPanel_TextArea, new GridBagConstraints(1, 1, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
        this.add(bgControlPanelOkCancel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        bgControlPanelOkCancel.addActionListener(e -> bGControlPanel_02_actionPerformed(e));

        // Actions of the list panel, such as the filter, reload everything through trySetData.
        listPanel.addActionListener(e -> trySetData());
    }

    public void setServicesBoxEnable(boolean b)
    {
        listPanel.setEnabled(b);
    }

    @Override
    public void setData() throws Exception
    {
        Request request;
        Document doc;
        request = new Request();
        request.setModule("contract");
        request.setAction("ContractService");
        request.setAttribute("id", id);
        request.setModuleId(getModuleId());
        // Passes the list panel's filter so the server can limit the tree.
        request.setAttribute("onlyUsing", listPanel.isShowOnlyUsing());
        doc = TransferManager.getDocument(request);
        if(ClientUtils.checkStatus(doc))
        {
            Element service = XMLUtils.selectElement(doc, "//service");
            // Without a "sid" attribute "0" is used; buildList takes it as the service to
            // preselect.
            String sid = XMLUtils.getAttribute(service, "sid", "0");
            // The start defaults to today and is replaced only when "date1" is present, while the
            // end and comment fall back to empty strings.
            bgControlPanelPeriod.setLocalDateFrom(LocalDate.now());
            String date1 = XMLUtils.getAttribute(service, "date1", null);
            if(date1 != null)
                bgControlPanelPeriod.setDateString1(date1);
            bgControlPanelPeriod.setDateString2(XMLUtils.getAttribute(service, "date2", ""));
            bGControlPanel_TextArea.setText(XMLUtils.getAttribute(service, "comment", ""));
            listPanel.buildList(XMLUtils.selectNode(doc, "//tree"), sid);
        }
    }

    void bGControlPanel_02_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("ok".equals(actionCommand))
        {
            // A start date is required before anything is sent.
            if(Utils.isEmptyString(bgControlPanelPeriod.getDateString1()))
            {
                ClientUtils.showErrorMessageDialog("Укажите начало периода");
                return;
            }
            
            int selectedCount = 0;
            List<String> idList = listPanel.getSelectedIdList();
            // Every selected id gets its own request with the same record id, period and comment.
            // With three selected and two succeeding, selectedCount is 2 and the editor closes.
            for(String idService : idList)
            {
                Request request = new Request();
                request.setModule("contract");
                request.setAction("UpdateContractService");
                request.setAttribute("id", id);
                request.setContractId(getContractId());
                request.setAttribute("sid", idService);
                request.setAttribute("date1", bgControlPanelPeriod.getDateString1());
                request.setAttribute("date2", bgControlPanelPeriod.getDateString2());
                request.setAttribute("comment", bGControlPanel_TextArea.getText());
                if(ClientUtils.checkStatus(TransferManager.getDocument(request)))
                    selectedCount++;
            }
           
            // Zero when nothing was selected or every request failed; the message asks to choose a
            // service and the editor stays open.
            if(selectedCount == 0)
            {
                ClientUtils.showErrorMessageDialog("Выберите услугу");
                return;
            }
            setVisible(false);
            
            // Published after hiding, so listeners can reload the contract tree for this module
            // and contract.
            EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
        }
        else if ("cancel".equals(actionCommand))
        {
            setVisible(false);
        }
        else if ("reset".equals(actionCommand))
        {
            trySetData();
        }
        else if ("help".equals(actionCommand))
        {
            openHelp(ServiceEditor.class.getName());
        }
    }

    @Override
    public void setVisible(boolean aFlag)
    {
        super.setVisible(aFlag);
        if (!aFlag)
        {
            // Old and new values differ, because property change support skips the event when they
            // are equal.
            firePropertyChange("closeEditor", "0", "1");
        }
    }

    public void setEditData( String serviceId, String comment, String date)
    {
        listPanel.selectByIds(serviceId);
        // The date is split on "-": with two or more parts the first sets the start and the
        // second sets the end.
        String[] dateParts = date.split("-");
        // A string without "-" leaves the period as it is; parts after the second are ignored.
        if(dateParts.length > 1)
        {
            bgControlPanelPeriod.setDateString1(dateParts[0]);
            bgControlPanelPeriod.setDateString2(dateParts[1]);
        }
        bGControlPanel_TextArea.setText(comment);
    }
}
