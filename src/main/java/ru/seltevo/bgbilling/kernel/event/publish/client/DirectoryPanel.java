package ru.seltevo.bgbilling.kernel.event.publish.client;

import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Панель справочника настроек публикации в MQ (карточка в общем окне справочников).
 */
public abstract class DirectoryPanel
    extends AbstractBGUPanel
{
    /**
     * Код справочника.
     */
    public abstract int getId();

    /**
     * Название справочника.
     */
    public abstract String getTitle();

    /**
     * Имя карточки панели в окне справочников.
     */
    public abstract String getCardName();
}
