/*
 * Holds one tariff variable together with its dated values. Both setters return this for chaining,
 * and the values list starts empty and is stored as passed.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;

public class TariffVarRuntime
{
    private TariffVar tariffVar = null;
    private List<TariffVarValue> values = new ArrayList<>();

    public TariffVar getTariffVar()
    {
        return tariffVar;
    }

    public List<TariffVarValue> getValues()
    {
        return values;
    }

    public TariffVarRuntime setTariffVar( TariffVar tariffVar )
    {
        this.tariffVar = tariffVar;
        return this;
    }

    public TariffVarRuntime setValues( List<TariffVarValue> values )
    {
        this.values = values;
        return this;
    }
}
