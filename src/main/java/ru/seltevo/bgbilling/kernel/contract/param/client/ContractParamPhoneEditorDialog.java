package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.PhoneUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/**
 * Диалог для редактирования параметров типа "Телефон": таблица номеров с именами. При сохранении
 * номера приводятся к виду по кодам из настройки сервера "phones.formats".
 */
public class ContractParamPhoneEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    private final String formats;
    private final ParamPhoneTableModel tableModel = new ParamPhoneTableModel();
    private final BGUTable table = new BGUTable( tableModel );

    public ContractParamPhoneEditorDialog( String title, ContractParamEditorData data, String formats )
    {
        super( title, data, data.getClientContext() );
        this.formats = formats;
    }

    @Override
    public void doDialogPanel()
    {
        List<ParamPhoneData> rows = new ArrayList<>();
        EntityAttrPhone value = getCurrentValue();
        if( value != null && value.getContactList() != null )
        {
            for( EntityAttrPhone.PhoneContact contact : value.getContactList() )
            {
                rows.add( new ParamPhoneData( contact.getPhone(), contact.getComment() ) );
            }
        }
        tableModel.setData( rows );

        panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
        panel.add( new ParamPhoneToolBar( table, tableModel ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( table, 500, 200 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
    }

    private EntityAttrPhone getCurrentValue()
    {
        if( data.getValue() instanceof EntityAttrPhone )
        {
            return (EntityAttrPhone)data.getValue();
        }
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                try
                {
                    EntityAttr attr = data.clientContext.getWebService( ContractService.class, 0 ).contractParameterGet( data.contractId, data.parameterId );
                    if( attr instanceof EntityAttrPhone )
                    {
                        return (EntityAttrPhone)attr;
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
        if( table.isEditing() )
        {
            table.getCellEditor().stopCellEditing();
        }

        EntityAttrPhone attr = new EntityAttrPhone( data.contractId, data.parameterId );
        for( ParamPhoneData row : tableModel.getRows() )
        {
            String phone = Utils.maskNull( row.getPhone() ).trim();
            // пустые строки пропускаются
            if( phone.isEmpty() )
            {
                continue;
            }
            if( !phone.matches( "^[0-9+()\\-\\s]+$" ) || EntityAttrPhone.phoneUnformatted( phone ).isEmpty() )
            {
                ClientUtils.showErrorMessageDialog( "Некорректный номер телефона: " + phone );
                return false;
            }
            attr.addContact( PhoneUtils.phoneToFormat( formats, phone ), Utils.maskNull( row.getComment() ).trim() );
        }

        switch( data.entityType )
        {
            case NEW_CONTRACT_PARAMETER:
                // договор ещё не создан - значение остаётся в данных редактора
                data.value = attr.getContactList().isEmpty() ? null : attr;
                break;

            case CONTRACT_PARAMETER:
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterPhoneUpdate( data.contractId, attr );
                EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
                break;

            default:
                break;
        }
        return true;
    }
}
