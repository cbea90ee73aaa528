/*
 * Mutable bean for one contract group, loaded and saved by ContractGroupManager; its setters
 * return this so a group can be built in one chained expression, and its natural order follows the
 * title, ignoring case.
 */
package seltevo.billing.server.contract.bean;

/**
 * Группа договоров
 */
public class ContractGroup
    implements Comparable<ContractGroup>
{
    /**
     * Идентификатор группы
     */
    private int id = -1;

    /**
     * Название
     */
    private String title = null;

    /**
     * Активность
     */
    private boolean enabled = true;

    /**
     * Возможность редактирования
     */
    private boolean editable = true;

    /**
     * Описание
     */
    private String comment = null;

    public int getId()
    {
        return id;
    }

    /**
     * Returning this lets rows be mapped into a group in a single chain, as getGroupList does.
     */
    public ContractGroup setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractGroup setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public ContractGroup setEnabled( boolean enabled )
    {
        this.enabled = enabled;
        return this;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public ContractGroup setEditable( boolean editable )
    {
        this.editable = editable;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractGroup setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    @Override
    public int compareTo( ContractGroup o )
    {
        // Compares lowercased titles, so alpha sorts before Beta; a null title on either side
        // throws NullPointerException.
        return title.toLowerCase().compareTo( o.title.toLowerCase() );
    }
}
