/*
 * Base panel for resource screens: it places the category tree on the left, and subclasses add the
 * rest of the screen in initManager. showForCategory requests actionPrefix+"Table" for the
 * selected category, with any filters a subclass adds, and streams each /data/table/data/row into
 * the table. It asks whether to continue once 10000 rows are reached. The constructor calls init()
 * first, which must set categoriesTree, historyPanel and actionPrefix before jbInit and
 * init(module, mid) use them.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.common.XMLStreamResolver;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLStreamReader;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;

public abstract class ResourceManager extends BGPanel {
    protected BGTable table = new BGTable();
    protected ResourceCategoriesTreePanel categoriesTree;
    protected ResourceUseHistory historyPanel;
    protected String actionPrefix;
    /**
     * Rows added in the current load; reset at the start of each document.
     */
    protected int count = 0;

    public ResourceManager() {
        init();
        jbInit();
    }

    private void jbInit() {
        setLayout(new GridBagLayout());
        // The tree gets no horizontal weight and a 300-pixel minimum and preferred width, so the
        // remaining width goes to what initManager adds.
        add(categoriesTree, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        categoriesTree.setMinimumSize(new Dimension(300, 100));
        categoriesTree.setPreferredSize(new Dimension(300, 100));
        initManager();
    }

    @Override
    public void init(String module, int mid) {
        super.init(module, mid);
        categoriesTree.init(module, mid);
        historyPanel.init(module, mid);
    }

    @Override
    public void setData() {
        // Refreshes only the categories; table rows load in showForCategory.
        categoriesTree.setData();
    }

    protected void showForCategory() {
        Request req = new Request();
        req.setModule(module);
        req.setAction(actionPrefix + "Table");
        req.setModuleId(getModuleId());
        req.setAttribute("category_id", categoriesTree.getSelectedId());
        // A subclass returning false stops the load before any request is sent.
        if (addFilterParams(req)) {
            InputStream is = getInputStream(req);
            XMLStreamResolver.XMLStreamResolverParam tableRes = new XMLStreamResolver.XMLStreamResolverParam("/data/table/data/row", new XMLStreamResolver() {
                @Override
                public void resolveElement(XMLStreamReader r) throws BGException {
                    table.addRow(r);
                    // The prompt fires only when the count equals exactly 10000, so after Yes the
                    // remaining rows load without another prompt. No throws to stop the read,
                    // leaving the rows added so far in the table.
                    if (++count == 10000) {
                        if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Количество строк достигло 10000. Продолжить?", "Подтверждение",
                                JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                            throw new BGException("break");
                        }
                    }
                }
            }) {
                @Override
                protected void startDocument() {
                    // Counter and table are cleared when a new document starts, so each load
                    // replaces the previous rows.
                    count = 0;
                    table.removeRows();
                }
            };
            XMLStreamResolver.XMLStreamResolverReader.processAndCheckStatus(is, this, tableRes);
            try {
                // Closes the stream after processing returns.
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * By default no filters are added and the request always proceeds.
     */
    protected boolean addFilterParams(Request req) {
        return true;
    }

    protected abstract void init();

    /**
     * Called at the end of jbInit, after the tree is placed.
     */
    protected abstract void initManager();

    /**
     * Builds a button that, after a Yes confirmation, sends SynchronizeResources and, on success,
     * reloads the table for the selected category.
     */
    protected BGButton createSyncButton() {
        BGButton syncButton = new BGButton("Синхронизировать занятые");
        syncButton.addActionListener(actionEvent -> {
            if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Синхронизовать занятые ресурсы?", "Синхронизация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                Request request = new Request().setModule(module).setAction("SynchronizeResources").setModuleId(getModuleId());
                if (ClientUtils.checkStatus(getDocument(request)))
                    showForCategory();
            }
        });
        return syncButton;
    }
}
