package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;

/**
 * Диалог для редактирования параметров типа "E-mail": таблица адресов с именами.
 */
public class ContractParamEmailEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    private static final String EMAIL_REGEXP = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    private final EmailTableModel tableModel = new EmailTableModel();
    private final BGUTable table = new BGUTable( tableModel );

    public ContractParamEmailEditorDialog( String title, ContractParamEditorData data )
    {
        super( title, data, data.getClientContext() );
    }

    @Override
    public void doDialogPanel()
    {
        List<ParamEmailData> rows = new ArrayList<>();
        EntityAttrEmail value = getCurrentValue();
        if( value != null && value.getContactList() != null )
        {
            for( EntityAttrEmail.EmailContact contact : value.getContactList() )
            {
                rows.add( new ParamEmailData( contact.getAddress(), contact.getName() ) );
            }
        }
        tableModel.setData( rows );

        panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
        panel.add( new ParamEmailToolBar( table, tableModel ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( table, 500, 200 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
    }

    private EntityAttrEmail getCurrentValue()
    {
        if( data.getValue() instanceof EntityAttrEmail )
        {
            return (EntityAttrEmail)data.getValue();
        }
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                try
                {
                    EntityAttr attr = data.clientContext.getWebService( ContractService.class, 0 ).contractParameterGet( data.contractId, data.parameterId );
                    if( attr instanceof EntityAttrEmail )
                    {
                        return (EntityAttrEmail)attr;
                    }
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        // значение, ещё находящееся в редакторе ячейки, переносится в строку до проверки
        if( table.isEditing() )
        {
            table.getCellEditor().stopCellEditing();
        }

        EntityAttrEmail attr = new EntityAttrEmail( data.contractId, data.parameterId );
        for( ParamEmailData row : tableModel.getRows() )
        {
            String email = Utils.maskNull( row.getEmail() ).trim();
            if( email.isEmpty() )
            {
                continue;
            }
            if( !email.matches( EMAIL_REGEXP ) )
            {
                ClientUtils.showErrorMessageDialog( "Некорректный адрес e-mail: " + email );
                return false;
            }
            attr.addContact( Utils.maskNull( row.getComment() ).trim(), email );
        }

        switch( data.entityType )
        {
            case NEW_CONTRACT_PARAMETER:
                data.value = attr.getContactList().isEmpty() ? null : attr;
                break;

            case CONTRACT_PARAMETER:
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterEmailUpdate( data.contractId, attr );
                EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
                break;

            default:
                break;
        }
        return true;
    }

    private static class EmailTableModel
        extends BGTableModel<ParamEmailData>
    {
        public EmailTableModel()
        {
            super( EmailTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "E-mail", 200, 300, 400, "email", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Имя", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public boolean isCellEditable( int rowIndex, int columnIndex )
        {
            return true;
        }

        @Override
        public void setValueAt( Object val, int rowIndex, int columnIndex )
        {
            ParamEmailData emailData = getRows().get( rowIndex );
            String identifier = getIdentifier( columnIndex );
            if( "email".equals( identifier ) )
            {
                emailData.setEmail( (String)val );
            }
            else if( "comment".equals( identifier ) )
            {
                emailData.setComment( (String)val );
            }
        }
    }
}
