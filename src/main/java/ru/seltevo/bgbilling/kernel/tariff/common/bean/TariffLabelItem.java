package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка тарифных планов (узел дерева меток): родитель (0 - верхний уровень), число связанных
 * тарифов и отметка выбора в клиенте.
 */
public class TariffLabelItem
    extends IdTitle
{
    private int parentId;
    private int tariffLinkCount;
    private boolean selected;

    public TariffLabelItem()
    {
    }

    @XmlAttribute
    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    @XmlAttribute
    public int getTariffLinkCount()
    {
        return tariffLinkCount;
    }

    public void setTariffLinkCount( int tariffLinkCount )
    {
        this.tariffLinkCount = tariffLinkCount;
    }

    @XmlAttribute
    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }

    @Override
    public String toString()
    {
        return getTitle();
    }
}
