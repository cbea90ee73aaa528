/*
 * Multiplies the request's service cost by a factor. The factor is the "value" parameter (default
 * 1), or, when multMode is "var", the contract tariff variable tariffVarId when that variable has
 * a value. Returns 1 after multiplying and 0 when the cost is null.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.math.BigDecimal;

import ru.seltevo.common.ParameterMap;

/**
 * Узел умножение стоимости  на число
 *
 */
public class MultCostTariffTreeNode
    extends DefaultTariffTreeNode<AbstractTariffRequest<?>, TariffContext>
{
    private final BigDecimal multiplicand;
    protected final String multMode;
    protected final int tariffVarId;

    public MultCostTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);

        multiplicand = parameterMap.getBigDecimal("value", BigDecimal.ONE);
        multMode = parameterMap.get("multMode", "const");
        tariffVarId = parameterMap.getInt("tariffVarId", 0);
        if(getLogger().isDebugEnabled())
            getLogger().debug("multiplicand = "+multiplicand+"; multMode = "+multMode+"; tariffVarId = "+tariffVarId);
    }

    @Override
    public int executeImpl(Long treeNodeId, AbstractTariffRequest<?> tariffRequest, TariffContext tariffContext)
    {
        if (tariffRequest.serviceCost.cost != null) {
            BigDecimal inMultiplicand = multiplicand;
            // In "var" mode a null variable value falls back to the constant factor. A non-numeric
            // value makes new BigDecimal throw NumberFormatException, which is not caught here.
            if("var".equals(multMode)) {
                String value = tariffRequest.getContractTariffVarValue(tariffVarId);
                if(value != null)
                    inMultiplicand = new BigDecimal(value);
            }
            if(getLogger().isDebugEnabled())
                getLogger().debug("tariffRequest.serviceCost.cost(before) = "+tariffRequest.serviceCost.cost);
            // The product is rounded by the context's MathContext; for example, 10.00 × 1.5 gives
            // 15.000 before any rounding.
            tariffRequest.serviceCost.cost = tariffRequest.serviceCost.cost.multiply(inMultiplicand, tariffContext.mc);
            if(getLogger().isDebugEnabled())
                getLogger().debug("tariffRequest.serviceCost.cost(after) = "+tariffRequest.serviceCost.cost);
            return 1;
        }
        return 0;
    }
}
