/*
 * Describes a parameter of an object: id and title come from IdTitle, while this class adds a type
 * id, an optional comment and a history flag. Its setters return this so several fields can be set
 * in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.ListItem;

/**
 * Описание параметра объекта.
 *
 */
public class ObjectParam
    extends IdTitle
    implements ListItem
{
    private int typeId;
    /**
     * Comment is null and history is false until a setter changes them.
     */
    private String comment = null;
    private boolean history = false;

    public ObjectParam()
    {
        super();
    }

    public ObjectParam( int paramId, String title)
    {
        super( paramId, title );
    }

    public int getTypeId()
    {
        return typeId;
    }

    public ObjectParam setTypeId( int typeId )
    {
        this.typeId = typeId;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ObjectParam setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public boolean isHistory()
    {
        return history;
    }

    public ObjectParam setHistory( boolean history )
    {
        this.history = history;
        return this;
    }
}
