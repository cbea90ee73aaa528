/*
 * Shows a contract's connection log in a read-only table. setData requests "LoginConnectLog" for
 * this contract and id, and setDocument fills the table from the response's "table" node.
 * updateData saves nothing and returns true.
 */
package seltevo.billing.module.services.call;

import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

/**
 *
 * @class SPP_ConnectLog  логи соединения
 */
public class SPP_ConnectLog
    extends ServicePanel
{
    private BGTable table = new BGTable();

    /**
     * Конструктор
     */
    public SPP_ConnectLog()
    {
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // The header is built from rb_name and moduleDoc under the "login_session" key; it runs
        // even when jbInit failed, because that error is only shown in a dialog.
        table.setHeader(rb_name, moduleDoc, "login_session");
    }

    private void jbInit()
        throws Exception
    {
        JPanel logPanel = new JPanel(new GridBagLayout());
        logPanel.setBorder(new BGTitleBorder(" Логи ( 50 последних сессий за текущий месяц )"));

        logPanel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(logPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Обновить данные
     */
    @Override
    public boolean updateData()
    {
        return true;
    }

    /**
     * Загрузить данные
     */
    @Override
    public void setData()
    {
        fl = true;
        Request request = new Request();
        request.setModule(module);
        request.setAction("LoginConnectLog");
        request.setModuleId(getModuleId());
        request.setContractId(getContractId());
        // The id is sent as a string attribute named "id", unlike the limit panel's "lid".
        request.setAttribute("id", String.valueOf(id));
        setDocument(getDocument(request));
    }

    /**
     * Передать данные
     * @param doc документ
     */
    @Override
    public void setDocument(Document doc)
    {
        // On a failed status the table keeps the rows from the previous load.
        if (ClientUtils.checkStatus(doc))
        {
            table.updateData(XMLUtils.getNode(doc, "table"));
        }
    }

}
