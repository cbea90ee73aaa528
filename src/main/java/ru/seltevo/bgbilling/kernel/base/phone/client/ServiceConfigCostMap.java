/*
 * An abstract settings tab for cost maps, where subclasses supply the list of maps and the tree
 * editor. An outer BGEditor holds two forms: a table of maps and a CostMapTreeEditor. The table's
 * hidden nested editor edits a map's title and sends "update" or "delete" requests built by
 * costMapRequest. Whenever either editor's "edit" property turns false, the whole list is reloaded
 * through setData, so the table shows the server's state after a save or a close. A double click
 * on a row calls the tree editor's setData.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;

public abstract class ServiceConfigCostMap
    extends ServiceConfigTabbedPanel
{
    /**
     * Created with "table", the same name CostMapTable gives itself through setName.
     */
    private BGEditor bgEditor;
    /**
     * Shared with CostMapEditor, which reads the selected map from table.model for edit and
     * delete.
     */
    CostMapTable table;
    /**
     * Built in jbInit with this tab and the tree from getCostMapTree; the table's double-click
     * handler calls its setData.
     */
    private CostMapTreeEditor costMapTreeEditor;

    public ServiceConfigCostMap()
    {
        try
        {
            // A failure here is shown as a dialog instead of thrown, so the tab can be left with
            // the fields after the failing step still null.
            jbInit();
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    protected void jbInit()
    {
        bgEditor = new BGEditor( "table" );
        setLayout(new BorderLayout());
        add(bgEditor, BorderLayout.CENTER);

        // The listener reloads the list once editing in the outer editor ends.
        bgEditor.addPropertyChangeListener("edit", e -> {
            if( Boolean.FALSE.equals( e.getNewValue() ) )
            {
                setData();
            }
        });

        // The table is assigned before the tree editor is built.
        bgEditor.addForm( table = new CostMapTable() );
        // getCostMapTree is called from this class's constructor, before any subclass field
        // initialisers have run, so an override must not depend on subclass fields.
        bgEditor.addForm( costMapTreeEditor = new CostMapTreeEditor( this, getCostMapTree() ) );
    }

    @Override
    public void setData()
    {
        // Goes through the table, which asks getCostMapList for fresh data.
        table.setData();
    }

    @Override
    public void deleteItem()
    {
        // The tab's toolbar commands only pass an action name to the outer editor.
        bgEditor.performAction( "delete" );
    }

    @Override
    public void editItem()
    {
        bgEditor.performAction( "edit" );
    }

    @Override
    public void newItem()
    {
        bgEditor.performAction( "new" );
    }

    /**
     * Request of the module's cost map action (ActionCostMap) with the given operation.
     */
    protected Request costMapRequest(String operation)
    {
        // Module id comes from getModuleId, so the request targets the module instance this tab
        // belongs to; callers add the remaining attributes.
        Request req = new Request();
        req.setModule("base.phone");
        req.setModuleId(getModuleId());
        req.setAction("CostMap");
        req.setAttribute("operation", operation);
        return req;
    }

    /**
     * Called on every reload; an exception from it is shown as a dialog by CostMapTable.setData.
     */
    protected abstract List<CostMap> getCostMapList();
    /**
     * Called once, while the tab is being constructed.
     */
    protected abstract CostMapTree getCostMapTree();

    class CostMapTable extends BGUPanel
    {
        BGTableModel<CostMap>
            model;
        private BGUTable
            table;
        private BGEditor bgEditor;
        private CostMapEditor costMapEditor;

        public CostMapTable()
        {
            super(new GridBagLayout());
            setName( "table" );

            build();
        }

        @Override
        protected void jbInit()
        {
            // Model keyed "costMap" with an id column and a title column bound to the map's
            // "title".
            model = new BGTableModel<CostMap>( "costMap" )
            {
                @Override
                protected void initColumns()
                {
                    addColumnId();
                    addColumn("Карта цен", -1, 150, -1, "title", true);
                }
            };
            table = new BGUTable(model);
            // Single selection, so getSelectedRow gives the one map that edit and delete act on.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getClickCount() == 2)
                    {
                        // Runs whatever row was double-clicked; the tree editor's own setData
                        // decides what to load.
                        costMapTreeEditor.setData();
                    }
                }
            });
            costMapEditor = new CostMapEditor();

            bgEditor = new BGEditor();
            bgEditor.setBorder(new BGTitleBorder(" Редактор "));
            bgEditor.addForm(costMapEditor, "editor");
            // Hidden until the editor is opened by New or Edit.
            bgEditor.setVisible( false );

            bgEditor.addPropertyChangeListener( "edit", e -> {
                // The table takes the old edit value: when editing starts (false to true) the
                // table is disabled, and when it ends (true to false) it is enabled again.
                table.setEnabled((Boolean) e.getOldValue());
                if (Boolean.FALSE.equals(e.getNewValue()))
                {
                    // Ending an edit reloads the whole tab, not just this table.
                    ServiceConfigCostMap.this.setData();
                }
            } );

            // The table row has weighty 1.0 and takes all spare height; the editor row below has
            // weighty 0.0 and keeps its natural height.
            add(new JScrollPane(table),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH,
                                       new Insets(3, 3, 3, 3), 0, 0));
            add(bgEditor,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH,
                                       new Insets(0, 3, 3, 3), 0, 0));

        }

        public void setData()
        {
            try
            {
                // On failure the error is shown and the model keeps its previous rows.
                model.setData( ServiceConfigCostMap.this.getCostMapList() );
            }
            catch(Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    private class CostMapEditor extends BGUPanel {
        /**
         * Id of the map being edited, or -1 for a new map; New and Edit set it before opening the
         * editor.
         */
        private int
            currentId;
        private BGTextField
            title;

        @Override
        protected void jbInit() {
            title = new BGTextField();

            setLayout(new java.awt.GridBagLayout());

            add(new JLabel("Название"), new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new java.awt.Insets(3, 3, 3, 5), 0, 0));
            add(title, new java.awt.GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new java.awt.Insets(3, 0, 3, 3), 0, 0));
        }

        @Override
        protected void initActions() {
            // OK saves the title (a new map for currentId -1); closing triggers a reload through
            // the edit listener.
            new DefaultAction("ok", "OK") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {
                    try {
                        // An update request carries the id and the new title.
                        Request req = costMapRequest("update");
                        req.setAttribute("id", currentId);
                        req.setAttribute("title", title.getText());
                        // The editor closes only if checkStatus returns true; otherwise it stays
                        // open with the typed title.
                        if (ClientUtils.checkStatus(ServiceConfigCostMap.this.getDocument(req)))
                            CostMapEditor.this.performActionClose();
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            };

            new AbstractBGUPanel.BGActionNew(e -> {
                // -1 marks the map as new for the update request.
                currentId = -1;
                title.setText("");

                performActionOpen();
            });

            new AbstractBGUPanel.BGActionEdit(e -> {
                // With no row selected nothing happens: currentId is kept and the editor is not
                // opened.
                CostMap costMap = table.model.getSelectedRow();
                if( costMap != null )
                {
                    currentId = costMap.getId();
                }

                try {
                    if (costMap != null) {
                        title.setText(costMap.getTitle());
                        performActionOpen();
                    }
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            });

            new AbstractBGUPanel.BGActionDelete(e -> {
                CostMap costMap = table.model.getSelectedRow();
                // The && short-circuits, so the confirmation dialog appears only when a row is
                // selected.
                if (
                    costMap != null
                        &&
                    JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите удалить карту цен?", "Подтверждение удаления", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
                )
                {
                    try {
                        Request req = costMapRequest("delete");
                        // Delete names the map with "costMapId", while update uses "id".
                        req.setAttribute("costMapId", costMap.getId());
                        ClientUtils.checkStatus(ServiceConfigCostMap.this.getDocument(req));
                        // The list is reloaded right after the request, since this path does not
                        // go through the edit listener.
                        ServiceConfigCostMap.this.setData();
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            });
        }
    }
}
