package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.LayoutManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.XMLUtils;

/**
 * База групповых операций, которым нужен список тарифных планов.
 */
public abstract class GroupActionBase
    extends ContractGroupOperation.ContractGroupOperationItem
{
    public GroupActionBase( LayoutManager layoutManager )
    {
        super( layoutManager );
    }

    /**
     * Тарифные планы элементом list с дочерними item (id, title): "1" - только используемые,
     * иначе все. Список кешируется в общем для операций elements.
     */
    protected Element getTariffs( String param )
    {
        boolean onlyUsed = "1".equals( param );
        String key = onlyUsed ? "tariffs.used" : "tariffs.all";

        Element result = elements != null ? elements.get( key ) : null;

        if( result == null )
        {
            try
            {
                result = XMLUtils.createElement( XMLUtils.newDocument(), "list" );

                for( TariffPlan tariffPlan : getContext().getDirectory( TariffPlan.class ).list() )
                {
                    if( onlyUsed && !tariffPlan.isUsed() )
                    {
                        continue;
                    }
                    Element item = XMLUtils.createElement( result, "item" );
                    item.setAttribute( "id", String.valueOf( tariffPlan.getId() ) );
                    item.setAttribute( "title", tariffPlan.getTitle() );
                }

                if( elements != null )
                {
                    elements.put( key, result );
                }
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }

        return result;
    }
}
