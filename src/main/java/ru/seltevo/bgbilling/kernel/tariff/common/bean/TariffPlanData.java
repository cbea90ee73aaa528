package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Строка списка тарифных планов: план, комментарий, число наследующих деревьев, активных и всех
 * договоров.
 */
public class TariffPlanData
    extends IdTitle
{
    private String comment;
    private int countChild;
    private int countActive;
    private int countAll;

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public int getCountChild()
    {
        return countChild;
    }

    public void setCountChild( int countChild )
    {
        this.countChild = countChild;
    }

    public int getCountActive()
    {
        return countActive;
    }

    public void setCountActive( int countActive )
    {
        this.countActive = countActive;
    }

    public int getCountAll()
    {
        return countAll;
    }

    public void setCountAll( int countAll )
    {
        this.countAll = countAll;
    }
}
