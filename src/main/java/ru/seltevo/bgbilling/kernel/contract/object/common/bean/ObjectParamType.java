/*
 * Links an object type to a parameter at a given position, holding only the three ids with
 * chainable setters and no other logic.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Привязка типа объекта и параметра к указанной позиции.
 * 
 */
public class ObjectParamType
{
    /** id типа */
    private int typeId;

    /** id параметра */
    private int paramId;

    /** позиция параметра */
    private int pos;

    public int getParamId()
    {
        return paramId;
    }

    public ObjectParamType setParamId( int paramId )
    {
        this.paramId = paramId;
        return this;
    }

    public int getPos()
    {
        return pos;
    }

    /**
     * Position is 0 until set; like the other setters it returns this so a binding can be filled
     * in one expression.
     */
    public ObjectParamType setPos( int pos )
    {
        this.pos = pos;
        return this;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public ObjectParamType setTypeId( int typeId )
    {
        this.typeId = typeId;
        return this;
    }
}
