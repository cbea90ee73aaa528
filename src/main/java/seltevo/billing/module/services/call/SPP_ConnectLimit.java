/*
 * Edits the ordered list of connection limits on a contract's services, held as LimitData rows in
 * tableLimit. Rows come from the server through setData and setDocument, or from pattern
 * parameters through setParams. The toolbar and table keys lead to newItem, copyItem, editItem or
 * deleteItem; the first three load a LimitData into the shared editor and show the "editor" card,
 * and the editor's OK button puts the result back into the table and shows "table" again. The
 * services element is passed to the editor on every init. updateData writes the rows back to the
 * server in table order, and serializeParams writes them as XML.
 */
package seltevo.billing.module.services.call;

import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternModuleTabPanel;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Ограничения на возможность соединения с заданными услугами в рамках договора
 * @class SPP_ConnectLimit
 */
public class SPP_ConnectLimit
    extends ServicePanel
    implements ActionListener, PatternModuleTabPanel.PatternModuleTabPanelItemParams
{

    /**
     * Service list from the last load; it stays null until setDocument or initParams sets it, and
     * is handed unchanged to the editor on every init.
     */
    private Element services = null;

    /**
     * One editor instance is reused for new, copied and edited rows; it holds the LimitData being
     * edited until OK or cancel.
     */
    private LimitEditor serviceConditionEditor = new LimitEditor();

    private BGDialogToolBar dialogToolBar = new BGDialogToolBar();
    private TableLimit tableLimit = new TableLimit();
    private CardLayout limitCardLayout = new CardLayout();

    private JPanel tablePanel = new JPanel(new GridBagLayout());
    private JPanel editorPanel = new JPanel(new GridBagLayout());
    /**
     * Card container holding two cards, "table" for the list and "editor" for the edit form; every
     * item action switches between them with limitCardLayout.show.
     */
    private JPanel limitCardPanel = new JPanel(limitCardLayout);

    /**
     * Конструктор
     */
    public SPP_ConnectLimit()
    {
        try
        {
            // A failure in jbInit is only shown in a dialog, so the constructor still sets up the
            // toolbar afterwards.
            jbInit();
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Toolbar buttons report to actionPerformed below, which matches on the same command names
        // passed to setToolBar.
        dialogToolBar.setDefaultButtons(this);
        dialogToolBar.setOrientation(SwingConstants.VERTICAL);
        dialogToolBar.setToolBar(new String []{"newItem", "copyItem", "editItem", "deleteItem", "separator", "refresh", "separator", "upItem", "downItem"});
        tablePanel.setVisible(true);
        editorPanel.setVisible(false);
    }

    private void jbInit()
        throws Exception
    {
        tablePanel.setBorder(new BGTitleBorder(" Ограничения "));

        BGButtonPanelRestoreOkCancelHelp editorButtonPanel = new BGButtonPanelRestoreOkCancelHelp();
        editorButtonPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editorButtonPanel_actionPerformed(e);
            }
        });

        // The names "table" and "editor" are the keys later passed to limitCardLayout.show;
        // CardLayout shows the first added card, the table, at start.
        limitCardPanel.add(tablePanel, "table");
        limitCardPanel.add(editorPanel, "editor");
        editorPanel.setVisible(false);

        tablePanel.add(dialogToolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        tablePanel.add(new JScrollPane(tableLimit), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        editorPanel.add(serviceConditionEditor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        editorPanel.add(editorButtonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(limitCardPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        dialogToolBar.setFloatable(false);
        tableLimit.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                SPP_ConnectLimit.this.tableLimit_keyPressed(e);
            }
        });

        // Mouse clicks on the table are routed to editItem, the same action as Enter.
        BGSwingUtilites.handleLDMouseClicked(tableLimit, e -> editItem());
    }

    /**
     * загрузить данные
     */
    @Override
    public void setData()
    {
        // The limit list for this contract and limit id goes through setDocument, so the first
        // load and the refresh button share one parse path.
        final Request request = new Request()
            .setModule(module)
            .setModuleId(getModuleId())
            .setAction("ListServicesLimit")
            .setContractId(getContractId())
            .setAttribute("lid", id);
        setDocument(getDocument(request));
    }

    /**
     * Передать документ с данными
     * @param doc документ
     */
    @Override
    public void setDocument(Document doc)
    {
        // On a failed status nothing changes: the table rows and services keep their previous
        // values.
        if (ClientUtils.checkStatus(doc))
        {
            tableLimit.setRowData(XMLUtils.getNode(doc, "limit"));
            services = (Element)XMLUtils.getNode(doc, "services");
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("newItem".equals(actionCommand))
        {
            newItem();
        }
        else if ("copyItem".equals(actionCommand))
        {
            copyItem();
        }
        else if ("editItem".equals(actionCommand))
        {
            editItem();
        }
        else if ("deleteItem".equals(actionCommand))
        {
            deleteItem();
        }
        else if ("refresh".equals(actionCommand))
        {
            setData();
        }
        else if ("upItem".equals(actionCommand))
        {
            // moveRow(0) moves the selected row up and moveRow(1) moves it down; order matters
            // because the row index becomes "num" on save.
            tableLimit.moveRow(0);
        }
        else if ("downItem".equals(actionCommand))
        {
            tableLimit.moveRow(1);
        }
    }

    void tableLimit_keyPressed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_INSERT)
        {
            newItem();
        }
        else if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            editItem();
        }
        else if (e.getKeyCode() == KeyEvent.VK_DELETE)
        {
            deleteItem();
        }
        else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP)
        {
            tableLimit.moveRow(0);
        }
        else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
        {
            tableLimit.moveRow(1);
        }
    }

    /**
     * Новый элемент
     */
    @Override
    public void newItem()
    {
        // The true flag marks the row as new, so OK in the editor appends it rather than replacing
        // the selected row.
        serviceConditionEditor.init(new LimitData(true), services);
        limitCardLayout.show(limitCardPanel, "editor");
    }

    /**
     * Скопировать элемент
     */
    @Override
    public void copyItem()
    {
        int index = tableLimit.getSelectedRow();
        if (index == -1)
        {
            ClientUtils.showErrorMessageDialog("Выберите строку");
            return;
        }
        LimitData limitData = (LimitData) tableLimit.getValueAt(index, 0);
        // The clone keeps edits off the original row; it is flagged new after init, and the flag
        // is read only when OK is pressed, so OK appends it as an extra row.
        final LimitData limitDataClone = (LimitData) limitData.clone();
        serviceConditionEditor.init(limitDataClone, services);
        limitDataClone.setNew(true);
        limitCardLayout.show(limitCardPanel, "editor");
    }

    /**
     * Редактировать элемент
     */
    @Override
    public void editItem()
    {
        int index = tableLimit.getSelectedRow();
        if (index == -1)
        {
            ClientUtils.showErrorMessageDialog("Выберите строку");
            return;
        }
        LimitData limitData = (LimitData) tableLimit.getValueAt(index, 0);
        // The editor gets the table's own LimitData object, and OK writes it back at the selected
        // index.
        serviceConditionEditor.init(limitData, services);
        limitCardLayout.show(limitCardPanel, "editor");
    }

    /**
     * Удалить элемент
     */
    @Override
    public void deleteItem()
    {
        int index = tableLimit.getSelectedRow();
        if (index == -1)
        {
            ClientUtils.showErrorMessageDialog("Выберите строку");
            return;
        }
        // Removal is local; the server sees it only when updateData rewrites the whole list.
        tableLimit.removeRow(index);
    }

    private void editorButtonPanel_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("reset".equals(actionCommand))
        {
            // Reset calls the editor's trySetData; the table is not touched and the editor card
            // stays shown.
            serviceConditionEditor.trySetData();
        }
        else if ("ok".equals(actionCommand))
        {
            // The form values are copied into the LimitData before it is read, so the table
            // receives the edited values.
            serviceConditionEditor.updateLimitData();
            LimitData limitData =  serviceConditionEditor.getLimitData();
            if (limitData.isNew())
            {
                tableLimit.addRow(limitData);
                // Clearing the flag sends a later edit of the same object through the update
                // branch instead of adding it twice.
                limitData.setNew(false);
            }
            else
            {
                // An existing row is written at the currently selected index; with no selection
                // (-1) the table row is not replaced.
                int index = tableLimit.getSelectedRow();
                if (index > -1)
                {
                    tableLimit.updateRow(index, limitData);
                }
            }
            limitCardLayout.show(limitCardPanel, "table");
        }
        else if ("cancel".equals(actionCommand))
        {
            // Cancel returns to the table without calling updateLimitData.
            limitCardLayout.show(limitCardPanel, "table");
        }
    }

    /**
     * Обновить данные
     */
    @Override
    public boolean updateData()
    {
        // Saving is delete-then-insert: DeleteLimit removes the stored limits for this id, then
        // one UpdateLimitService request goes out per row. If the delete fails, no rows are sent;
        // a failing row is reported by checkStatus but the loop goes on, and the method returns
        // true either way.
        Request request = new Request();
        request.setModule(module);
        request.setAction("DeleteLimit");
        request.setAttribute("lid", id);
        request.setModuleId(getModuleId());

        if (ClientUtils.checkStatus(getDocument(request)))
        {
            DefaultTableModel model = tableLimit.getDefaultModel();
            for (int i=0; i < tableLimit.getRowCount(); i++)
            {
                LimitData limitData = (LimitData) model.getValueAt(i, 0);

                request = new Request();
                request.setModule(module);
                request.setAction("UpdateLimitService");
                request.setModuleId(getModuleId());
                request.setAttribute("lid", id);
                // The row index is stored as "num", so three rows are saved with num 0, 1 and 2 in
                // their current table order.
                request.setAttribute("num", String.valueOf(i));
                request.setAttribute("type", String.valueOf(limitData.getType()));
                request.setAttribute("param1", limitData.getParam1());
                request.setAttribute("param2", limitData.getParam2());
                request.setAttribute("date1", limitData.getDate1());
                request.setAttribute("date2", limitData.getDate2());
                request.setAttribute("sid", limitData.getServices());
                request.setAttribute("kr", limitData.getTimeCondition());
                request.setAttribute("comment", limitData.getComment());
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        return true;
    }

    @Override
    public void initParams(int mid)
    {
        // The service list comes from the "service" module for the given mid, not from a contract
        // request, and replaces services.
        Request request = new Request();
        request.setModule("service");
        request.setModuleId(mid);
        request.setAction("GetServiceList");
        Document doc = getDocument(request);

        services = (Element)XMLUtils.getNode(doc, "services");
    }

    @Override
    public void setParams(Element element)
        throws Exception
    {
        // A null element passes null to setRowData instead of looking up a "limit" child.
        if (element != null)
        {
            tableLimit.setRowData(XMLUtils.selectElement(element, "limit"));
        }
        else
        {
            tableLimit.setRowData(null);
        }
    }

    @Override
    public void serializeParams(Element element)
    {
        // Writes one "limit" element with a "service" child per row, using the same attributes
        // that updateData sends.
        Element limit = XMLUtils.createElement(element, "limit");

        DefaultTableModel model = tableLimit.getDefaultModel();
        for (int i=0; i < tableLimit.getRowCount(); i++)
        {
            LimitData limitData = (LimitData) model.getValueAt(i, 0);

            Element limitService = XMLUtils.createElement(limit, "service");
            limitService.setAttribute("num", String.valueOf(i));
            limitService.setAttribute("type", String.valueOf(limitData.getType()));
            limitService.setAttribute("param1", limitData.getParam1());
            limitService.setAttribute("param2", limitData.getParam2());
            limitService.setAttribute("date1", limitData.getDate1());
            limitService.setAttribute("date2", limitData.getDate2());
            limitService.setAttribute("sid", limitData.getServices());
            limitService.setAttribute("kr", limitData.getTimeCondition());
            limitService.setAttribute("comment", limitData.getComment());

            // The time condition is split on "-" into entries and each entry on "_" into hh, dw,
            // dm, mm in that order. Missing trailing fields become "", so "9_2" gives hh=9, dw=2,
            // dm="", mm="". StringTokenizer skips empty tokens, so "9__5" gives hh=9, dw=5. A
            // repeated entry produces one item, so "9_2-9_2" yields a single item.
            Set<String> seenEntries = new HashSet<>();
            StringTokenizer entryTokens = new StringTokenizer(limitData.getTimeCondition(), "-");
            while (entryTokens.hasMoreTokens())
            {
                String entry = entryTokens.nextToken();

                if (seenEntries.contains(entry))
                {
                    continue;
                }

                StringTokenizer st = new StringTokenizer(entry, "_");

                String hh = st.hasMoreTokens() ? st.nextToken() : "";
                String dw = st.hasMoreTokens() ? st.nextToken() : "";
                String dm = st.hasMoreTokens() ? st.nextToken() : "";
                String mm = st.hasMoreTokens() ? st.nextToken() : "";

                Element item = XMLUtils.createElement(limitService, "item");
                item.setAttribute("dm", dm);
                item.setAttribute("dw", dw);
                item.setAttribute("hh", hh);
                item.setAttribute("mm", mm);

                seenEntries.add(entry);
            }
        }
    }

}
