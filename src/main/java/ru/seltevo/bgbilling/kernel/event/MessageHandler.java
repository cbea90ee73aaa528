package ru.seltevo.bgbilling.kernel.event;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Обработчик пачки событий перед публикацией из {@link PoolEventPublisher}.
 */
public interface MessageHandler
{
    public void handle( List<? extends Event> list );
}
