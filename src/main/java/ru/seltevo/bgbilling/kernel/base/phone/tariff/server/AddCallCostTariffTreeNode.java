package ru.seltevo.bgbilling.kernel.base.phone.tariff.server;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.common.ParameterMap;

/**
 * Надбавка к стоимости звонка: знак (operation: "+" - надбавка, "-" - скидка), величина
 * (value) и к чему применяется (subject: 1 - за минуту, иначе - за сессию). Узел записывает себя
 * в текущую стоимость запроса, расчёт стоимости применяет надбавку.
 */
public class AddCallCostTariffTreeNode
    extends DefaultTariffTreeNode<AbstractPhoneTariffRequest<AbstractPhoneServiceCost>, TariffContext>
{
    private final String operation;
    private final BigDecimal value;
    private final boolean perMinute;

    public AddCallCostTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        this.operation = parameterMap.get( "operation", "+" );
        this.value = parameterMap.getBigDecimal( "value", BigDecimal.ZERO );
        this.perMinute = parameterMap.getInt( "subject", 0 ) == 1;
    }

    public String getOperation()
    {
        return operation;
    }

    public BigDecimal getValue()
    {
        return value;
    }

    public boolean isPerMinute()
    {
        return perMinute;
    }

    @Override
    protected int executeImpl( Long treeNodeId, AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req, TariffContext context )
    {
        if( req.serviceCost != null )
        {
            req.serviceCost.addCost = this;
        }
        return RESULT_OK;
    }
}
