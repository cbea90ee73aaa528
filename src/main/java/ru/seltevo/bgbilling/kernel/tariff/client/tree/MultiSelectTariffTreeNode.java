/*
 * Abstract tariff tree node that lets the user pick a list of directory items, one combo box row
 * per item, and keeps the picked ids under a subclass-chosen key in the node's data hash. init
 * builds the editor panel once. loadData rebuilds the rows from the stored ids, or adds one blank
 * row. The OK button runs serializeData, saveData and a tree refresh, while Cancel rebuilds the
 * rows from stored data. getView renders the stored ids as an HTML list of directory values;
 * subclasses give the directory name, key, icon and label, and may turn on an OR/AND mode, allow
 * an empty list, add a bottom panel or store extra fields through loadDataImpl/setDataImpl.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.model.IdTitle;

public abstract class MultiSelectTariffTreeNode
    extends DefaultTariffTreeNode
{
    /**
     * Shared by all instances and put on every row's add and delete buttons.
     */
    private static Icon addIcon = ClientUtils.getIcon( "item_add" );
    private static Icon deleteIcon = ClientUtils.getIcon( "item_delete" );

    private JLabel view = new JLabel();
    /**
     * Filled lazily by getDirectory; do not read it directly.
     */
    private Directory dir;
    /**
     * Holds one panel per row, placed in the GridBag row given by that row's pos.
     */
    private JPanel editorsContainer = new JPanel( new GridBagLayout() ); 
    /**
     * Rows in the order they were added; serializeData reads ids from this list, so this order
     * becomes the stored order.
     */
    private List<Editor> editorList = new ArrayList<>();
    private JPanel editor = new JPanel( new GridBagLayout() );
    /**
     * modeOr and modeAnd are created only when needMode() is true and stay null otherwise; every
     * use of them is guarded by needMode().
     */
    private JRadioButton modeOr;
    private JRadioButton modeAnd;

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer,List<Element> > nodes )
    {
        // super.init runs first because makeEditor calls subclass hooks (getViewLabel, needMode,
        // getBottomPanel) that may depend on the initialized node.
        super.init( id, mtree, type, tree, config, parent, nodes );
        view.setIcon( getIcon() );
        makeEditor();
    }

    /**
     * The lookup runs on first use only; a null result is not cached, so the lookup is retried on
     * the next call.
     */
    protected Directory getDirectory()
    {
        if( dir == null )
        {
            dir = getDirManager().getDirectory( getDirName() );
        }
        return dir;
    }
    
    /**
     * Overrides returning true add OR/AND radio buttons to the editor and a "mode" entry to the
     * stored data.
     */
    protected boolean needMode()
    {
        return false;
    }
    
    /**
     * When true, the last row may be deleted and a single row whose id is -1 is stored as an empty
     * list.
     */
    protected boolean canEmpty()
    {
        return false;
    }
    
    private void makeEditor()
    {
        // Grid rows: 0 holds the label, 1 the scroll pane, 3 the optional mode panel, 3 or 4 the
        // optional bottom panel and 10 the OK/Cancel panel. Empty GridBag rows take no space, so
        // the gaps only fix the order.
        editor.add( new JLabel( getViewLabel() ), 
                new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
                                        GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ));
        JScrollPane editorsScroll = new JScrollPane( editorsContainer ); 
        // Fixed 380x200 size so that many rows scroll vertically; horizontal scrolling is turned
        // off below.
        editorsScroll.setMinimumSize( new Dimension( 380, 200 ) );
        editorsScroll.setPreferredSize( new Dimension( 380, 200 ) );
        editorsScroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER  );
        editor.add( editorsScroll, 
                new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
                                        GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ));
        
        BGButtonPanelOkCancel yesNoPane = new BGButtonPanelOkCancel();
        // With the mode panel on row 3, the bottom panel moves down to row 4; without it, the
        // bottom panel takes row 3.
        if( needMode() )
        {
            modeOr = new JRadioButton("ИЛИ");
            modeAnd = new JRadioButton("И");
            ButtonGroup group = new ButtonGroup();
            group.add(modeOr);
            group.add(modeAnd);
            
            JPanel panel = new JPanel();
            panel.add(new JLabel("Режим:"));
            panel.add(modeOr);
            panel.add(modeAnd);
            
            editor.add( panel,
                    new GridBagConstraints( 0, 3, 1, 1, 1., 0., GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                            new Insets( 5, 5, 5, 5 ), 0, 0 ) );
            JPanel bottomPanel = getBottomPanel();
            if( bottomPanel != null )
            {
                editor.add( bottomPanel,
                        new GridBagConstraints( 0, 4, 1, 1, 1., 0., GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                                new Insets( 5, 5, 5, 5 ), 0, 0 ) );
            }
            editor.add( yesNoPane,
                        new GridBagConstraints( 0, 10, 1, 1, 1., 0., GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                                new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        }
        else
        {
            JPanel bottomPanel = getBottomPanel();
            if( bottomPanel != null )
            {
                editor.add( bottomPanel,
                        new GridBagConstraints( 0, 3, 1, 1, 1., 0., GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                                new Insets( 5, 5, 5, 5 ), 0, 0 ) );
            }
            editor.add( yesNoPane,
                        new GridBagConstraints( 0, 10, 1, 1, 1., 0., GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                                new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        }
        
        // Only "ok" and "cancel" are handled. OK copies the rows into the hash, saves them, then
        // refreshes the tree. Cancel drops unsaved edits by rebuilding the rows from the stored
        // data.
        yesNoPane.addActionListener( e -> {
            String command = e.getActionCommand();
            if( command != null )
            {
                if( command.equals( "ok" ) )
                {
                    serializeData();
                    saveData();
                    tree.updateTree();
                    tree.getViewableTree().stopEditing();
                }
                else if( command.equals( "cancel" ) )
                {
                    // Restore data
                    loadData();

                    tree.getViewableTree().stopEditing();
                }
            }
        } );
    }
    
    /**
     * Hook for subclasses; null means no extra panel is added.
     */
    protected JPanel getBottomPanel()
    {
        return null;
    }

    @Override
    protected JPanel getEditorPanel()
    {
        return editor;
    }

    @Override
    public Component getEditor()
    {
        return editor;
    }

    @Override
    public Component getView()
    {
        // The label and the optional "режим ИЛИ/И" text are appended with no separator, then each
        // stored id becomes an indented "-" line with its directory value.
        Map<String, String> data = getDataInHash();
        List<Integer> sids = Utils.toIntegerList( data.get( getStoreKey() ) );
        
        StringBuffer str = new StringBuffer( "<html>" );
        str.append( getViewLabel( data ) );
        if( needMode() )
        {
            // A missing or unparsable mode defaults to 0 and shows as OR; only the value 1 shows
            // AND.
            boolean modeOr = Utils.parseInt( data.get( "mode" ), 0 ) == 0;
            str.append( "режим " ).append( modeOr ? "ИЛИ" : "И" );
        }
        
        for( int sid : sids )
        {
            str.append("<br>&nbsp;&nbsp;&nbsp;-&nbsp;").append( getValue( sid ) );
        }

        view.setText( str.toString() );
        return view;
    }
    
    /**
     * Without a directory the id is shown as a placeholder, e.g. sid 5 gives "???[#5]". A lookup
     * exception shows an error dialog and returns null.
     */
    protected String getValue( int sid )
    {
        try
        {
            if( getDirectory() != null )
            {
                return getDirectory().getValue( sid );
            }
            else
            {
                return "???[#" + sid + "]";
            }
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
            return null;
        }
    }

    @Override
    protected void loadData()
    {
        // Rows and panels are cleared first, so repeated calls such as Cancel do not duplicate
        // rows.
        editorList.clear();
        editorsContainer.removeAll();
    
        Map<String, String> data = getDataInHash();
        List<Integer> sids = Utils.toIntegerList( data.get( getStoreKey() ) );
        // pos counts from 0, so n stored ids take GridBag rows 0 to n-1.
        int pos = 0;
        for (int sid : sids)
        {
            Editor editor = new Editor( pos++ );
            editor.setService( sid );
            addEditor( editor );
        }

        // An empty list still gets one blank row, so the user always has a combo to start from.
        if( sids.size() == 0 )
        {
            Editor editor = new Editor( 0 );
            addEditor( editor );
        }
        
        if( needMode() )
        {
            boolean modeOr = Utils.parseInt( data.get( "mode" ), 0 ) == 0;
            
            if( modeOr )
            {
                this.modeOr.setSelected( true );
            }
            else
            {
                modeAnd.setSelected( true );
            }
        }
        
        // Subclass hook, called after the rows and mode are restored, with the same data map.
        loadDataImpl( data );
    }
    
    protected void loadDataImpl( Map<String, String> data )
    {
    }
    
    protected void setDataImpl( Map<String, String> data )
    {
    }
    
    @Override
    protected void serializeData()
    {
        // Each row contributes its combo's id in row order, including any -1 from a row with
        // nothing picked.
        List<Integer> sids = new ArrayList<>();
        for (Editor editor : editorList)
        {
            sids.add( editor.getService() );
        }
        
        // Only a lone -1 is dropped, and only when canEmpty(); e.g. ids [-1] become [], while [-1,
        // 4] are kept as they are.
        if( this.canEmpty() && sids.size() == 1 &&  sids.contains( -1 ) )
        {
            sids.clear();
        }
        
        Map<String, String> data = new HashMap<>();
        data.put( getStoreKey(), Utils.toString( sids ) );
        
        if( needMode() )
        {
            // AND is stored as "1" and anything else as "0", which matches how getView and
            // loadData read it.
            data.put("mode", modeAnd.isSelected() ? "1" : "0");
        }
        // setDataImpl runs before setDataInHash so that subclass fields are added to the same map
        // that gets stored.
        setDataImpl( data );
        setDataInHash( data );
    }

    protected abstract String getDirName();
    
    protected abstract String getStoreKey();
    
    protected abstract Icon getIcon();
    
    protected abstract String getViewLabel();
    
    
    protected String getViewLabel( Map<String, String> data )
    {
        return getViewLabel();
    }
    
    /**
     * One row of the editor: a directory combo plus add and delete buttons. The row is the
     * listener for its own two buttons.
     */
    private class Editor implements ActionListener
    {
        private JPanel panel = new JPanel();
        private BGComboBox<IdTitle> serviceCombo = new BGComboBox<>();
        /**
         * GridBag row index; it is not renumbered after deletions, so gaps can appear.
         */
        private int pos;

        public Editor( int pos )
        {
            this.pos = pos;
            serviceCombo.setMaximumSize( new Dimension( 300, 24 ) );
            serviceCombo.setPreferredSize( new Dimension( 300, 24 ) );

            JButton addButton = new JButton( addIcon );
            addButton.setToolTipText( "Добавить" );
            addButton.setActionCommand( "add" );
            addButton.setMargin( new Insets( 2, 2, 2, 2 ) );

            JButton deleteButton = new JButton( deleteIcon );
            deleteButton.setToolTipText( "Удалить" );
            deleteButton.setActionCommand( "delete" );
            deleteButton.setMargin( new Insets( 2, 2, 2, 2 ) );

            panel.add( serviceCombo );
            panel.add( addButton );
            panel.add( deleteButton );
            
            addButton.addActionListener( this );
            deleteButton.addActionListener( this );

            try
            {
                // A failure to fill the combo shows an error dialog and leaves the row with an
                // empty combo.
                buildDirectoryCombo( getDirectory(), serviceCombo );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }

        public int getPos()
        {
            return pos;
        }
        
        public void setService( int sid )
        {
            setDirectoryItemSelection( serviceCombo, sid );
        }

        public int getService()
        {
            return getIdFromDirectoryCombo( serviceCombo );
        }
        
        public JPanel getPanel()
        {
            return panel;
        }
        
        @Override
        public void actionPerformed( ActionEvent e )
        {
            String command = e.getActionCommand();
            
            // The new row always goes below the last row, not below the clicked one. Its pos is
            // one more than the last row's pos, so gaps do not collide: rows at pos 0 and 2 get a
            // new row at pos 3.
            if (command.equals( "add" ))
            {
                int pos = 0;
                int size = editorList.size();
                if( size > 0 )
                {
                    Editor lastEditor = editorList.get( size - 1 );
                    
                    pos = (lastEditor.getPos()) + 1;
                }
                
                Editor editor = new Editor( pos );
                addEditor( editor );
            }
            else
            {
                // Deleting is refused when it would leave no rows, unless canEmpty() allows an
                // empty list.
                if( editorList.size() <= 1 && !canEmpty() )
                {
                    ClientUtils.showErrorMessageDialog("Удаление невозможно\nДолжно быть хотя бы одно значение");
                }
                else
                {
                    editorList.remove( this );
                    editorsContainer.remove( getPanel() );
                    
                    // editor here is the outer node's editor panel, not a row; updateUI makes it
                    // lay out again without the removed row.
                    editor.updateUI();
                }
            }
        }
    }
    
    private void addEditor( Editor editor )
    {
        editorList.add( editor );
        // Each row is placed at GridBag row pos, anchored north with no fill.
        editorsContainer.add( editor.getPanel(), new GridBagConstraints( 0, editor.getPos(), 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        
        // Refreshes the outer editor panel so the new row appears at once.
        this.editor.updateUI();
    }

    @Override
    public void serializeToXML( Element el ) throws Exception
    {
        // The whole data string goes into a single "data" attribute, followed by the children.
        el.setAttribute( "data", getData() );
        serializeChildsToXML( el );
    }

    @Override
    public void loadFromXML( Element el ) throws Exception
    {
        String data = el.getAttribute( "data" );
        // DOM getAttribute returns "" for a missing attribute, so an absent or empty value keeps
        // the current data unsaved; children are still loaded.
        if( data.length() > 0 )
        {
            setData( data );
            saveData();
        }
        loadChildsFromXML( el );
    }
}
