/*
 * Lists the attributes that can be set on contract objects and lets the user add, edit and delete
 * them. Refresh fills the table through a data source model keyed "DirectoryContractObjectAttr".
 * New and edit open ObjectParamEditor, which reloads an existing attribute from
 * ContractObjectService, saves it on apply and then triggers the directory's refresh action by
 * name. Delete asks for confirmation, removes the attribute by id and refreshes. The service is
 * looked up once and shared by the directory and its editor dialogs.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

public class ObjectParamDirectory
    extends BGUPanel
{
    private BGDataSourceTableModel tableModel = new BGDataSourceTableModel( "DirectoryContractObjectAttr" );
    private ContractObjectService contractObjectService;

    @Override
    protected void jbInit()
    {
        BGUTable table = new BGUTable( tableModel );
        // Single selection, because edit and delete act on the one selected row.
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        setLayout( new GridBagLayout() );
        add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // Links the table to this panel's "edit" action through BGSwingUtilites.handleEdit.
        BGSwingUtilites.handleEdit( table, this, "edit" );
    }

    /**
     * Resolved on first use and cached in the field; the delete action and the editor dialog both
     * go through here.
     */
    private ContractObjectService getContractObjectService()
    {
        if( contractObjectService == null )
            contractObjectService = getContext().getWebService(ContractObjectService.class);
        return contractObjectService;
    }

    @Override
    protected void initActions()
    {
        // Delete and apply reach this reload by calling performAction("refresh").
        new BGActionRefresh( e -> tableModel.loadData( getKernelContext(), null ) );
        new BGActionNew( e -> {
            // A fresh bean, which the editor treats as new unless its id is positive.
            new ObjectParamEditor( "Редактор параметра объекта", new ObjectParameterGroupAttr() ).open();
        } );
        new BGActionEdit( e -> {
            // No selected row means nothing happens.
            ObjectParameterGroupAttr contractObjectParam = tableModel.getSelectRow( ObjectParameterGroupAttr.class );
            if( contractObjectParam != null )
            {
                new ObjectParamEditor( "Редактор параметра объекта", contractObjectParam ).open();
            }
        } );
        new BGActionDelete( e -> {
            ObjectParameterGroupAttr contractObjectParam = tableModel.getSelectRow( ObjectParameterGroupAttr.class );
            if( contractObjectParam != null )
            {
                // Only a Yes answer deletes; No or closing the dialog leaves the row in place.
                if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить параметр?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                {
                    getContractObjectService().objectParamDelete( contractObjectParam.getId() );
                    performAction( "refresh" );
                }
            }
        } );
    }

    class ObjectParamEditor
        extends BGEditorDialog<ObjectParameterGroupAttr>
    {
        /**
         * Attribute type choices; the id of the selected IdTitle is what gets stored as the type.
         */
        private BGUComboBox<IdTitle> type_CB = new BGUComboBox<IdTitle>();
        private JCheckBox history = new JCheckBox( "история" );
        private BGTextField title = new BGTextField( 40 );
        private JTextArea comment = new JTextArea( 3, 40 );

        public ObjectParamEditor( String title, ObjectParameterGroupAttr data )
        {
            super( title, data );
        }

        @Override
        public void doDialogPanel()
        {
            comment.setLineWrap( true );
            comment.setMargin( new Insets( 3, 3, 3, 3 ) );

            // gridx 0 with gridy -1 (RELATIVE) stacks every label and field in a single column,
            // each below the one before.
            panel.add( new JLabel( "Тип:" ), new GridBagConstraints( 0, -1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 10, 0, 0 ), 0, 0 ) );
            panel.add( type_CB, new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, -1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            panel.add( title, new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            panel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, -1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            panel.add( new JScrollPane( comment ), new GridBagConstraints( 0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            panel.add( history, new GridBagConstraints( 0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 0 ), 0, 0 ) );

            // Ids are not in display order; index 0 carries id 1, the default type for a new
            // attribute.
            type_CB.setData( Arrays.asList( new IdTitle[]{
                new IdTitle( 1, "текст" ),
                new IdTitle( 4, "список" ),
                new IdTitle( 5, "дата" ),
                new IdTitle( 8, "адрес" ),
                new IdTitle( 3, "флаг" ),
            } ) );

            // Resets all fields first, so a new attribute starts blank with the first type and
            // history off.
            title.setText( "" );
            comment.setText( "" );
            type_CB.setSelectedIndex( 0 );
            history.setSelected( false );

            // A positive id marks an existing attribute, whose current state is reloaded from the
            // service rather than taken from the table row.
            if( data.getId() > 0 )
            {
                try
                {
                    data = getContractObjectService().objectParamGet( data.getId() );
                    title.setText( data.getTitle() );
                    ClientUtils.setComboBoxSelection( type_CB, data.getType() );
                    comment.setText( data.getComment() );
                    history.setSelected( data.isHistory() );
                    // Once an attribute exists its type is locked; only title, comment and history
                    // can change.
                    type_CB.setEnabled( false );
                }
                catch( Exception e )
                {
                    // If loading fails, the error is shown and the form keeps its blank defaults
                    // with the type still selectable.
                    ClientUtils.showErrorMessageDialog( e );
                }
            }
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            // A blank title returns false before anything is sent to the service.
            if( Utils.isBlankString( title.getText() ) )
            {
                ClientUtils.showErrorMessageDialog( "Введите название!" );
                return false;
            }
            data.setTitle( title.getText() );
            // Stores the id of the chosen entry; for example, "дата" stores 5.
            data.setType( type_CB.getSelectedItem().getId() );
            data.setComment( comment.getText() );
            data.setHistory( history.isSelected() );

            try
            {
                // The same update call serves new and existing attributes, and the refresh
                // afterwards shows the saved row in the directory.
                getContractObjectService().objectParamUpdate( data );
                ObjectParamDirectory.this.performAction( "refresh" );
            }
            catch( BGException e )
            {
                // Only BGException is caught here; other exceptions leave through the throws
                // clause before true is returned.
                ClientUtils.showErrorMessageDialog( e );
            }

            return true;
        }
    }
}
