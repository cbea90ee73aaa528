package ru.seltevo.bgbilling.kernel.tariff.server.tree;

/**
 * Описание узла дерева тарифа: является ли узел счётчиком (диапазоном) и его название.
 */
public class TariffTreeNodeMetaData
{
    private final boolean range;
    private final String rangeTitle;

    public TariffTreeNodeMetaData()
    {
        this(false, null);
    }

    public TariffTreeNodeMetaData(boolean range, String rangeTitle)
    {
        this.range = range;
        this.rangeTitle = rangeTitle;
    }

    public boolean isRange()
    {
        return range;
    }

    public String getRangeTitle()
    {
        return rangeTitle;
    }
}
