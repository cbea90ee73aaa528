package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Диалог для редактирования параметров типа "Мультисписок": отметка нескольких значений из списка
 * значений параметра.
 */
public class ContractParamMultiListEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    private BGUCheckList<IdTitle> values = new BGUCheckList<>();

    public ContractParamMultiListEditorDialog( String title, ContractParamEditorData data )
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
            for( ContractParameterMultiListItem item : data.clientContext.getWebService( ContractParameterService.class, 0 ).contractParameterMultiListItemList( data.parameterId ) )
            {
                items.add( new IdTitle( item.getId(), item.getTitle() ) );
            }
            values.setData( items );

            EntityAttr current = data.getValue();
            if( current == null && data.entityType == EntityType.CONTRACT_PARAMETER )
            {
                current = data.clientContext.getWebService( ContractService.class, 0 ).contractParameterGet( data.contractId, data.parameterId );
            }
            if( current instanceof EntityAttrMultiList && ( (EntityAttrMultiList)current ).getValues() != null )
            {
                Set<Integer> ids = new HashSet<>();
                for( IdTitle value : ( (EntityAttrMultiList)current ).getValues() )
                {
                    ids.add( value.getId() );
                }
                values.setSelected( ids );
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
        // значения - в порядке списка
        List<IdTitle> selected = new ArrayList<>();
        Set<Integer> selectedIds = values.getSelectedIds();
        for( IdTitle item : values.getData() )
        {
            if( selectedIds.contains( item.getId() ) )
            {
                selected.add( new IdTitle( item.getId(), item.getTitle() ) );
            }
        }
        EntityAttrMultiList attr = new EntityAttrMultiList( data.contractId, data.parameterId, selected );

        switch( data.entityType )
        {
            case NEW_CONTRACT_PARAMETER:
                data.value = selected.isEmpty() ? null : attr;
                break;

            case CONTRACT_PARAMETER:
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterMultiListUpdate( data.contractId, attr );
                EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
                break;

            default:
                break;
        }
        return true;
    }
}
