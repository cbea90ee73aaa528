package ru.seltevo.bgbilling.kernel.container.security.server;

/**
 * Действие из справочника действий модуля (actions/&lt;модуль&gt;.xml): код и название.
 */
public abstract class ModuleAction
{
    final String id;
    /** Название действия. */
    public final String title;

    protected ModuleAction( String id, String title )
    {
        this.id = id;
        this.title = title;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public String toString()
    {
        return id + ": " + title;
    }
}
