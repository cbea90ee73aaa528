package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import ru.seltevo.common.model.IdTitle;

/**
 * Общая часть типов платежей и расходов: узел дерева типов.
 * type: 1 - группа (папка), 0 - элемент.
 */
public class BalanceBaseType
    extends IdTitle
    implements Serializable
{
    private int type = 0;

    protected boolean editable = true;

    protected Integer parentId = 0;

    public BalanceBaseType()
    {
        super();
    }

    public BalanceBaseType( int id, String title, int type, boolean editable, Integer parentId )
    {
        super( id, title );
        this.type = type;
        this.editable = editable;
        this.parentId = parentId;
    }

    @XmlAttribute
    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
    }

    @XmlAttribute
    public boolean getEditable()
    {
        return editable;
    }

    public void setEditable( boolean editable )
    {
        this.editable = editable;
    }

    @XmlAttribute
    public Integer getParentId()
    {
        return parentId;
    }

    public void setParentId( Integer parentId )
    {
        this.parentId = parentId;
    }
}
