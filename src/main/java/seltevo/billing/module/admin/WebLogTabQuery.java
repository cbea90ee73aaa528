package seltevo.billing.module.admin;

import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

/**
 * Вкладка журнала web-запросов: время, договор, IP, модуль и текст запроса.
 */
public class WebLogTabQuery extends BGUPanel {

    private BGTable table = new BGTable();

    public WebLogTabQuery() {
        super();

        table.addColumn("dtime", "Время", new int[] { 130, 130, 130 }, false);
        table.addColumn("contract", "Договор", new int[] { 100, 150, 300 }, false);
        table.addColumn("ip", "IP", new int[] { 100, 110, 150 }, false);
        table.addColumn("module", "Модуль", new int[] { 80, 120, 250 }, false);
        table.addColumn("query", "Запрос", new int[] { 200, 600, Integer.MAX_VALUE }, false);
    }

    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        add(new JScrollPane(table),
            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                   new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Запрашивает страницу журнала web-запросов за период с фильтрами по договору и тексту запроса
     * и выводит строки в таблицу. Возвращает ответ сервера, из которого окно берёт число страниц.
     */
    public Document setQuery(int pageIndex, int pageSize, String date1, String date2, String conId, String filterQuery) {
        Request request = new Request();
        request.setModule("admin");
        request.setAction("WebQueryLogTable");
        request.setPageIndex(pageIndex);
        request.setPageSize(pageSize);

        request.setAttribute("query_filter", filterQuery);
        Optional.ofNullable(date1).ifPresent(value -> request.setAttribute("date1", value));
        Optional.ofNullable(date2).ifPresent(value -> request.setAttribute("date2", value));

        // Пустой код договора - без фильтра по договору.
        if (conId != null && conId.length() > 0) {
            request.setAttribute("contracts", conId);
        }

        Document doc = TransferManager.getDocument(request);
        if (ClientUtils.checkStatus(doc)) {
            table.updateData(XMLUtils.getNode(doc, "table"));
        }

        return doc;
    }

    public void clearTable() {
        table.removeRows();
    }
}
