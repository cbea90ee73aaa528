/*
 * A Swing panel that shows one kind of web logon log, either successful or failed, chosen once by
 * the constructor's logType. The owning viewer calls setQuery with paging, period, contract and
 * filter values. setQuery sends an admin WebLogonLog request and then reloads whichever of the two
 * data-source table models is bound to the table. It returns the reply document so the caller can
 * read the page count from it. clearTable empties the same bound model.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGControlPanelMonthAndDays;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.XMLUtils;

public class WebLogTabLogon  extends BGUPanel {

    private BGUTable table;

    public static final String LOG_TYPE_OK = "ok";
    public static final String LOG_TYPE_ERROR = "error";

    private String logType = null;
    private BGControlPanelMonthAndDays period;

    /**
     * Both models are created for every instance, but only the one matching logType is set on the
     * table, loaded or cleared.
     */
    private BGDataSourceTableModel okTableModel;
    private BGDataSourceTableModel errorTableModel;

    public WebLogTabLogon(String logType, BGControlPanelMonthAndDays period) {

        super();

        table = new BGUTable(null);

        okTableModel = new BGDataSourceTableModel("WebLogonLogOk");
        errorTableModel = new BGDataSourceTableModel("WebLogonLogError");

        this.period = period;

        // Only "ok" and "error" bind a model. Any other value, including null, leaves logType null
        // and the table without a model, so setQuery and clearTable then touch neither model.
        if (logType != null && LOG_TYPE_OK.equals(logType)) {
            this.logType = logType;
            table.setModel(okTableModel);
        } else if (logType != null &&  LOG_TYPE_ERROR.equals(logType)) {
            this.logType = logType;
            table.setModel(errorTableModel);
        } else
            this.logType = null;

    }

    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        add(new JScrollPane(table),
            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                   new Insets(5, 5, 5, 5), 0, 0));
    }


    public Document setQuery(int pageIndex, int pageSize, String date1, String date2, String conId, String filterQuery) {
        Request request = new Request();
        request.setModule("admin");
        request.setAction("WebLogonLog");
        request.setPageIndex(pageIndex);
        request.setPageSize(pageSize);


        // logType is sent as given, so the server side tells the two logon tabs apart by this
        // attribute alone.
        request.setAttribute("logType", logType);
        request.setAttribute("query_filter", filterQuery);
        // Dates are attached only when present, so a null bound is left out of the request rather
        // than sent as a value.
        Optional.ofNullable(date1).ifPresent(value -> request.setAttribute("date1", value));
        Optional.ofNullable(date2).ifPresent(value -> request.setAttribute("date2", value));


        // An empty contract id, which is what the viewer holds after its contract field is
        // cleared, sends no contracts attribute at all.
        if(conId != null && conId.length() > 0){
            request.setAttribute("contracts", conId);
        }

        Document doc = TransferManager.getDocument(request);
        if (ClientUtils.checkStatus(doc)) {
            XMLUtils.getNode(doc, "table");
        }

        // The table reload takes its period from the shared period panel, not from the date1 and
        // date2 strings passed in.
        BGUTableParams params = new BGUTableParams().setPeriod(period.getPeriod());

        if(LOG_TYPE_OK.equals(logType))
            okTableModel.loadData(getKernelContext(), params);
        else if(LOG_TYPE_ERROR.equals(logType))
            errorTableModel.loadData(getKernelContext(), params);

        return doc;
    }

    public void clearTable(){
        if(LOG_TYPE_OK.equals(logType))
            okTableModel.deleteRows();
        else if(LOG_TYPE_ERROR.equals(logType))
            errorTableModel.deleteRows();
    }

}
