/*
 * A settings tab for range maps that works through a RangeMapService port instead of raw requests.
 * An outer BGEditor holds a table form and a RangeMapTreeEditor form. The table's hidden nested
 * editor renames, creates or deletes a map through rangeMapUpdate and rangeMapDelete, and ending
 * any edit reloads the list. rangeMapService stays null until init runs, so setData and the editor
 * actions need init to have been called first. The file also has a SAX handler that builds a tree
 * of GeographicCode objects from nested "n" elements under a given parent node.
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
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Tab listing range maps (range groups) through RangeMapService; the port of the tab's module is
 * taken in init, when the module id is known, and shared with the tree editor.
 */
public class ServiceConfigRangeMap extends ServiceConfigTabbedPanel {
    /**
     * Null until init; afterwards it is the same port instance the tree editor holds.
     */
    RangeMapService
        rangeMapService;

    private BGEditor bgEditor;
    RangeMapTable table;
    private RangeMapTreeEditor rangeMapTreeEditor;

    private class RangeMapEditor extends BGUPanel
    {
        /**
         * Id of the range map being edited, or -1 for a new one; New and Edit set it.
         */
        private int
            currentId;
        private BGTextField
            title;

        @Override
        protected void jbInit()
        {
            setLayout( new GridBagLayout() );
            title = new BGTextField();
            add( new JLabel("Название"),
                new GridBagConstraints( 0, 0, 1, 1, 0.0D, 0.0D,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(3, 3, 3, 5), 0, 0));
            add( title,
                new GridBagConstraints( 1, 0, 1, 1, 1.0D, 0.0D,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(3, 0, 3, 3), 0, 0));
        }

        @Override
        protected void initActions()
        {
            new DefaultAction("ok", "OK")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // With currentId -1 the service receives a map to create; otherwise it
                    // receives the map to rename.
                    RangeMap costMap = new RangeMap();
                    costMap.setId(currentId);
                    costMap.setTitle(title.getText());

                    rangeMapService.rangeMapUpdate(costMap);

                    // Reached only if rangeMapUpdate returns without throwing, so a failed save
                    // leaves the editor open.
                    RangeMapEditor.this.performActionClose();
                }
            };

            new BGActionNew(e -> {
                currentId = -1;
                title.setText("");

                performActionOpen();
            });

            new BGActionEdit(e -> {
                // Without a selection the action does nothing.
                RangeMap rangeMap = table.model.getSelectedRow();
                if( rangeMap != null )
                {
                    currentId = rangeMap.getId();
                    title.setText(rangeMap.getTitle());

                    performActionOpen();
                }
            });

            new BGActionDelete(e -> {
                RangeMap rangeMap = table.model.getSelectedRow();
                if (
                    rangeMap != null
                        &&
                    BGSwingUtilites.confirmDelete( "группу диапазонов" ))
                {
                    rangeMapService.rangeMapDelete( rangeMap.getId() );
                    // Reload right after deleting, because the edit listener is not involved here.
                    ServiceConfigRangeMap.this.setData();
                }
            });
        }
    }

    class RangeMapTable extends BGUPanel
    {
        BGTableModel<RangeMap>
            model;
        private BGUTable
            table;
        private BGEditor bgEditor;
        private RangeMapEditor rangeMapEditor;

        public RangeMapTable()
        {
            super(new GridBagLayout());
            setName( "table" );

            build();
        }

        @Override
        protected void jbInit()
        {
            // Model keyed "rangeMap" with an id column and a title column bound to "title".
            model = new BGTableModel<RangeMap>( "rangeMap" )
            {
                @Override
                protected void initColumns()
                {
                    addColumnId();
                    addColumn("Группа диапазонов", -1, 150, -1, "title", true);
                }
            };
            table = new BGUTable(model);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            rangeMapEditor = new RangeMapEditor();

            bgEditor = new BGEditor();
            bgEditor.setBorder(new BGTitleBorder(" Редактор "));
            bgEditor.addForm(rangeMapEditor, "editor");
            bgEditor.setVisible( false );

            bgEditor.addPropertyChangeListener( "edit", e -> {
                // Disables the table while editing (old value false) and enables it again once
                // editing ends (old value true).
                table.setEnabled((Boolean) e.getOldValue());
                if (Boolean.FALSE.equals(e.getNewValue()))
                {
                    // Ending an edit reloads the whole tab.
                    ServiceConfigRangeMap.this.setData();
                }
            } );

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
            table.addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if( e.getClickCount() == 2 )
                    {
                        // Called for any double-clicked row; the tree editor's setData decides
                        // what to load.
                        rangeMapTreeEditor.setData();
                    }
                }
            } );
        }

        public void setData()
        {
            // result stays null if the service call fails, and then the model keeps its previous
            // rows rather than being cleared.
            List<RangeMap> result = null;
            try
            {
                // Passes "id" as the list argument.
                result = rangeMapService.rangeMapList( "id" );
            }
            catch(Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }

            if (result != null)
            {
                model.setData(result);
            }
        }
    }

    public ServiceConfigRangeMap()
    {
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    protected void jbInit()
    {
        // Created with "table", the name RangeMapTable sets on itself.
        bgEditor = new BGEditor( "table" );
        setLayout(new BorderLayout());
        add(bgEditor, BorderLayout.CENTER);

        bgEditor.addPropertyChangeListener( "edit", e -> {
            if( Boolean.FALSE.equals( e.getNewValue() ) )
            {
                setData();
            }
        } );

        bgEditor.addForm( table = new RangeMapTable() );
        // The tree editor gets this tab; its service field is filled in later by init.
        bgEditor.addForm( rangeMapTreeEditor = new RangeMapTreeEditor( this ) );
    }

    @Override
    public void init(String module, int moduleId)
    {
        super.init(module, moduleId);
        // The chained assignment gives this tab and the tree editor the same port for moduleId; it
        // runs after super.init, and before it both fields are null.
        rangeMapService = rangeMapTreeEditor.rangeMapService = getKernelContext().getPort(RangeMapService.class, moduleId);
    }

    @Override
    public void setData()
    {
        // Delegates to the table, which queries rangeMapService.
        table.setData();
    }

    @Override
    public void deleteItem()
    {
        // The toolbar commands only pass an action name to the outer editor.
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
     * Each "n" element becomes a child of the innermost open "n" element, or of the given parent
     * at top level. Attributes c, t, d, sl and el fill the code, destination, destination id,
     * start level and end level. Other elements are ignored and change no state.
     */
    final class GeographicCodeParser extends DefaultHandler implements ContentHandler
    {
        // stack of currently open "n" elements, path[0] is the given parent
        private GeographicCode[] path;
        /**
         * Index in path of the innermost open node; 0 means only the given parent is open. With 20
         * slots, at most 19 "n" elements can be nested.
         */
        private int level;

        public GeographicCodeParser(GeographicCode parent)
        {
            path = new GeographicCode[20];
            level = 0;
            path[level] = parent;
        }

        @Override
        public void startElement(final String namespace, final String localname,
                final String type, final Attributes attributes)
                        throws SAXException
        {
            // Matches on the qualified name passed as type.
            if (type.equals("n"))
            {
                GeographicCode curr = new GeographicCode();
                curr.setCode(attributes.getValue("c"));
                curr.setDestination(attributes.getValue("t"));
                curr.setDestinationId(Utils.parseInt(attributes.getValue("d")));
                curr.setStartLevel(Utils.parseInt(attributes.getValue("sl")));
                curr.setEndLevel(Utils.parseInt(attributes.getValue("el")));

                // Attaches the new node to its enclosing node, then pushes it. Example: for <n
                // c="7"><n c="71"/></n>, "7" goes under the parent at level 1, "71" goes under "7"
                // at level 2, and the two end tags bring level back to 0.
                path[level].addChild(curr);
                path[++level] = curr;
            }
        }

        @Override
        public void endElement(final String namespace, final String localname,
                final String type) throws SAXException
        {
            if (type.equals("n"))
            {
                // Only "n" end tags pop, matching the pushes in startElement, so unrelated
                // elements leave the depth balanced.
                level--;
            }
        }
    }
}
