/*
 * A web log viewer panel with three tabs (web requests, successful logons and failed logons) that
 * share one period, contract selection, request filter and page control shown above them. The show
 * button, the refresh action and page moves all lead into setQuery. setQuery picks the tab by its
 * selected index, passes it the current page, dates, contract id and filter, and sets the page
 * count from the returned table element. Switching tabs re-initialises the pager and clears all
 * three tables.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGControlPanelMonthAndDays;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.time.LocalDate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.DialogContractSelect;
import ru.seltevo.common.model.Page;

public class WebLogViewer extends BGUPanel {

    /**
     * An empty string means no contract filter. The clear button resets it to empty, never null,
     * and only the selection dialog sets a real id.
     */
    private String conId = "";

    private WebLogTabQuery webLogTabQuery = null; //вкладка Query
    private WebLogTabLogon webLogTabLogonOk = null; //вкладка LogonLog c "ok"
    private WebLogTabLogon webLogTabLogonError = null; //вкладка LogonLog c "error"

    private JTextField contractMask = new JTextField();
    private JTabbedPane tabbedPane = new JTabbedPane();

    private BGTextField filterQuery = new BGTextField();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    /**
     * The same period instance is handed to both logon tabs, which read it for their table
     * reloads, so the period shown here is the one they load.
     */
    private BGControlPanelMonthAndDays period = new BGControlPanelMonthAndDays();

    public WebLogViewer(ClientContext clientContext) {
        super(clientContext);
    }

    protected void jbInit() {

        webLogTabQuery = new WebLogTabQuery();
        // These strings must match WebLogTabLogon.LOG_TYPE_OK and LOG_TYPE_ERROR exactly;
        // otherwise the tab binds no table model.
        webLogTabLogonOk = new WebLogTabLogon("ok", period);
        webLogTabLogonError = new WebLogTabLogon("error", period);

        // Tabs are added in the order 0 query, 1 successful, 2 failed. setQuery dispatches on
        // these indexes, so any reordering here must be mirrored there.
        tabbedPane.add(webLogTabQuery, "Web-запросы");
        tabbedPane.add(webLogTabLogonOk, "Web-авторизации (успешные)");
        tabbedPane.add(webLogTabLogonError, "Web-авторизации (безуспешные)");
        // The pager is re-initialised so the next query on the newly selected tab does not reuse
        // the previous tab's page settings, and every tab is cleared so no stale rows remain.
        tabbedPane.addChangeListener(e -> {
            //очищаем данные при смене вкладки
            pagePanel.init();

            webLogTabQuery.clearTable();
            webLogTabLogonOk.clearTable();
            webLogTabLogonError.clearTable();
        });


        setLayout(new GridBagLayout());
        add(getPeriodPanel(), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(getTopRigthPanel(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        add(tabbedPane, new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getPeriodPanel() {
        // The period defaults to today's date when the panel is built.
        period.setDate(LocalDate.now());
        period.setBorder(BorderFactory.createTitledBorder(" Период "));

        JPanel res = new JPanel(new GridBagLayout());
        res.add(period, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return res;
    }

    private JPanel getTopRigthPanel() {
        JPanel res = new JPanel(new GridBagLayout());
        res.add(getContractPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        res.add(Box.createVerticalStrut(5), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        res.add(getPagesPanel(), new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(-1, 0, 0, 0), 0, 0));

        return res;
    }

    private JPanel getPagesPanel() {
        pagePanel.init();
        pagePanel.setKey(getClass().getName());

        // Every property change of the pager is forwarded, but pageChange acts only on names
        // beginning with "to".
        pagePanel.addPropertyChangeListener(e -> pageChange(e));

        JPanel res = new JPanel(new GridBagLayout());
        res.add(getTextPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        res.add(getShowButtonPanel(), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(1, 7, 0, 10), 0, 0));
        res.add(pagePanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

        return res;
    }

    private JPanel getTextPanel() {
        JPanel res = new JPanel(new GridBagLayout());
        res.add(new JLabel("Фильтр по запросу:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        res.add(filterQuery, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        return res;
    }

    private JPanel getShowButtonPanel() {
        JButton showButton = new JButton("Вывести");
        showButton.setAlignmentX(0.0F);
        showButton.setMnemonic('0');
        showButton.setVerticalAlignment(SwingConstants.CENTER);
        // The pager is re-initialised before querying so a new search does not keep the page
        // position of the previous result.
        showButton.addActionListener(e -> {
            pagePanel.init();
            setQuery();
        });

        // Панель для размещения кнопки "Вывести"
        JPanel res = new JPanel(new GridBagLayout());
        res.add(showButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return res;
    }

    private JPanel getContractPanel() {

        JButton contractMaskClear = new JButton("X");
        contractMaskClear.setMargin(new Insets(2, 2, 2, 2));
        contractMaskClear.addActionListener(e -> contractMaskClear_actionPerformed(e));


        JButton contractMaskFind = new JButton(">>>");
        contractMaskFind.setMargin(new Insets(2, 2, 2, 2));
        contractMaskFind.addActionListener(e -> contractMaskFind_actionPerformed(e));

        // The field is display-only: it is not editable but stays enabled, with black
        // disabled-text colour. Its text is changed only by the dialog and the clear button.
        contractMask.setHorizontalAlignment(JTextField.CENTER);
        contractMask.setEnabled(true);
        contractMask.setDisabledTextColor(Color.black);
        contractMask.setEditable(false);
        contractMask.setColumns(20);

        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.setBorder(BorderFactory.createTitledBorder(" Контракт "));
        jPanel.add(contractMask, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        jPanel.add(contractMaskClear, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        jPanel.add(contractMaskFind, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        return jPanel;
    }

    protected void initActions() {
        // Refresh does the same as the show button: it re-initialises the pager, then runs the
        // query for the selected tab.
        new AbstractBGUPanel.BGActionRefresh(e -> {
            pagePanel.init();
            setQuery();
        });
    }

    private void pageChange(PropertyChangeEvent e) {
        String name = e.getPropertyName();
        // A null property name is skipped. Only names beginning with "to" trigger a reload; all
        // others are ignored.
        if (name != null && name.startsWith("to")) {
            setQuery();
        }
    }

    private void setQuery() {

        Document doc = null;
        // Any other index, for example -1 when no tab is selected, leaves doc null and the page
        // count unchanged.
        int selectedTabIndex = tabbedPane.getSelectedIndex();
        if(selectedTabIndex == 0){
            doc = webLogTabQuery.setQuery(pagePanel.getPageIndex(), pagePanel.getPageSize(), period.getDateString1(), period.getDateString2(), conId, filterQuery.getText());
        } else if(selectedTabIndex == 1){
            doc = webLogTabLogonOk.setQuery(pagePanel.getPageIndex(), pagePanel.getPageSize(), period.getDateString1(), period.getDateString2(), conId, filterQuery.getText());
        } else if(selectedTabIndex == 2){
            doc = webLogTabLogonError.setQuery(pagePanel.getPageIndex(), pagePanel.getPageSize(), period.getDateString1(), period.getDateString2(), conId, filterQuery.getText());
        }

        if(doc != null) {
            // The page count is read from the reply's table element. A count of 0 or less becomes
            // 1, so for example 0 is shown as a single page.
            int maxPages = Page.getPageCount(XMLUtils.getElement(doc, "table"));
            if(maxPages <= 0)
                maxPages = 1;

            pagePanel.setPageCount(maxPages);
        }
    }

    /**
     * The visible text and conId are cleared together so they stay in step. The next query from a
     * logon tab then sends no contract filter.
     */
    private void contractMaskClear_actionPerformed(ActionEvent e) {
        this.contractMask.setText("");
        this.conId = "";
    }

    private void contractMaskFind_actionPerformed(ActionEvent e) {
        String[] selected = null;

        DialogContractSelect dialog = new DialogContractSelect();
        dialog.setVisible(true);

        // Element 0 of the selection is stored as the contract id sent with queries, and element 1
        // is the text shown in the field.
        selected = dialog.getSelected();
        this.conId = selected[0];
        this.contractMask.setText(selected[1]);

        // The dialog is disposed only after its selection has been read.
        dialog.dispose();
    }

}
