/*
 * Shows a date range and a list of contract parameters for searching contracts by date parameters,
 * search type "c5". With filter false, the panel has its own "X" and ">>>" buttons, and doFilter
 * sends the dates as strings to the open panel. With filter true, no buttons are built or wired,
 * and the values are only read by getFilter or copied into another map by putParams. The parameter
 * list comes either from a given element or from the "admin" module's ContractParameters action.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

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

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;

public class ContractFilter_Date extends ContractFilter_Default {

    private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

    private JButton resetButton  = new JButton("X");

    private JButton okButton     = new JButton(">>>");

    /**
     * When true, jbInit skips the button row and the constructor adds no listeners, so the panel
     * only supplies values to a caller.
     */
    private boolean filter;

    public ContractFilter_Date() {
        this(false);
    }

    public ContractFilter_Date(boolean filter)
    {
        this.filter = filter;
        jbInit();

        if(!filter) {
            okButton.addActionListener(e -> doFilter(true));
            resetButton.addActionListener(e -> resetAction());
        }
    }

    private void jbInit()
    {
        JPanel topPanel = new JPanel(new GridBagLayout());

        // Кнопки
        if (!filter) {
            JPanel okCancelPanel = new JPanel();
            okCancelPanel.setLayout(new GridBagLayout());

            // The strut holds the only horizontal weight in this row, so the two buttons sit at
            // the right edge.
            okCancelPanel.add(Box.createHorizontalStrut(1),
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            okCancelPanel.add(resetButton,
                    new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            okCancelPanel.add(okButton,
                    new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

            topPanel.add(okCancelPanel,
                    new GridBagConstraints(0, 1, 4, 1, 1, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        }

        // периоды
        topPanel.setBorder(new BGTitleBorder(" Диапазон "));

        topPanel.add(periodPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

        paramsList.setBorder(new BGTitleBorder(" Параметры "));
        this.setLayout(new GridBagLayout());
        this.add(topPanel,
            new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(paramsList,
                new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     *  Установка списка параметров
     */
    public void setParametersList(Element el)
    {
        setParameters(el, "c5", true, false);
    }

    /**
     * Requests type 5 contract parameters and fills the list from //table/data, through tryCall,
     * only when the status check of the reply passes.
     */
    public void setParametersList()
    {
        Request req = new Request();
        req.setModule("admin");
        req.setAction("ContractParameters");
        req.setAttribute("type", "5");
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(doc))
            tryCall(() -> setParameters(XMLUtils.selectElement(doc, "//table/data"), true, false));
    }

    /**
     * Setting data means clearing both dates, and nothing else.
     */
    public void setData()
    {
        resetAction();
    }

    public void resetAction()
    {
        periodPanel.setDateCalendar1(null);
        periodPanel.setDateCalendar2(null);
    }


    public void doFilter(boolean new_page)
    {
        doFilter("c5", new_page);
    }

    /**
     * Dates go as the period panel's strings under "date1" and "date2", and the selected
     * parameters under "parameters". type picks the search on the open panel.
     */
    protected void doFilter(String type, boolean new_page)
    {
        // перевод формата периода в строки
        Map<String, Object> params = new HashMap<>();
        params.put("date1", periodPanel.getDateString1());
        params.put("date2", periodPanel.getDateString2());
        params.put("parameters", paramsList.getListValues());
        openPanel.doFilter(params, type, new_page);
    }

    /**
     * && binds tighter than ||, so null is returned when no parameter is chosen or when both dates
     * are empty. One bound is enough: a start date with no end date still builds a filter.
     */
    public FilterEntityAttr getFilter() {
        List<Integer> list = paramsList.getListIds();

        if(list==null || list.size()==0 || periodPanel.getDateFrom() == null && periodPanel.getDateTo() == null) return null;

        return new FilterEntityAttrDate(new HashSet(paramsList.getListIds()), periodPanel.getDateFrom(), periodPanel.getDateTo());
    }

    /**
     * Puts the same values as doFilter under keys prefixed "dateParameter_", so they can go into
     * another filter's map next to its own "date1", "date2" and "parameters".
     */
    public void putParams(Map<String, Object> params) {
        params.put("dateParameter_date1", periodPanel.getDateString1());
        params.put("dateParameter_date2", periodPanel.getDateString2());
        params.put("dateParameter_parameters", paramsList.getListValues());
    }
}
