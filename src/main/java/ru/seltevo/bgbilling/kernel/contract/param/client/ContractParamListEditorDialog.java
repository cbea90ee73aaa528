package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Диалог для редактирования параметров типа "Список" договора или объекта договора: выбор одного
 * значения из списка значений параметра (без выбора - значение снимается).
 */
public class ContractParamListEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    private BGUCheckList<IdTitle> values = new BGUCheckList<>( true );

    public ContractParamListEditorDialog( String title, ContractParamEditorData data )
    {
        super( title, data, data.getClientContext() );
    }

    @Override
    public void doDialogPanel()
    {
        values.setPreferredSize( new Dimension( 350, 300 ) );

        panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
        panel.add( values, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

        try
        {
            List<IdTitle> items = new ArrayList<>();
            EntityAttr current = data.getValue();
            switch( data.entityType )
            {
                case OBJECT_PARAMETER:
                {
                    ContractObjectService service = data.clientContext.getWebService( ContractObjectService.class, 0 );
                    for( ListValue value : service.getValuesForListParameter( data.parameterId ) )
                    {
                        items.add( new IdTitle( value.getId(), value.getTitle() ) );
                    }
                    if( current == null )
                    {
                        current = service.objectParameterGet( data.contractId, data.objectId, data.parameterId );
                    }
                    break;
                }
                default:
                {
                    for( ContractParameterListItem item : data.clientContext.getWebService( ContractParameterService.class, 0 ).contractParameterListItemList( data.parameterId ) )
                    {
                        items.add( new IdTitle( item.getId(), item.getTitle() ) );
                    }
                    if( current == null && data.entityType == EntityType.CONTRACT_PARAMETER )
                    {
                        current = data.clientContext.getWebService( ContractService.class, 0 ).contractParameterGet( data.contractId, data.parameterId );
                    }
                    break;
                }
            }
            values.setData( items );
            if( current instanceof EntityAttrList )
            {
                values.setSelected( Collections.singleton( ( (EntityAttrList)current ).getValue() ) );
            }
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        Set<IdTitle> selected = values.getSelected();
        IdTitle item = selected.isEmpty() ? null : selected.iterator().next();
        int valueId = item != null ? item.getId() : 0;
        String valueTitle = item != null ? item.getTitle() : null;

        switch( data.entityType )
        {
            case NEW_CONTRACT_PARAMETER:
                data.value = item == null ? null : new EntityAttrList( data.contractId, data.parameterId, valueId, valueTitle );
                break;

            case CONTRACT_PARAMETER:
                data.clientContext.getWebService( ContractService.class, 0 )
                    .contractParameterListUpdate( data.contractId, new EntityAttrList( data.contractId, data.parameterId, valueId, valueTitle ) );
                EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
                break;

            case OBJECT_PARAMETER:
                data.clientContext.getWebService( ContractObjectService.class, 0 )
                    .objectParameterListUpdate( data.contractId, new EntityAttrList( data.objectId, data.parameterId, valueId, valueTitle ) );
                break;
        }
        return true;
    }
}
