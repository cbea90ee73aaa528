package ru.seltevo.bgbilling.kernel.container.ws.common;

/**
 * Источник портов веб-сервисов, связанный с сервером (адрес и авторизация берутся у реализации).
 * Порт сервиса модуля вызывает {@code <адрес>/executer/<модуль>/[<код модуля>/]<Сервис>}.
 */
public interface WSLinkedClient
{
    /**
     * @param iface интерфейс веб-сервиса
     * @param moduleId код экземпляра модуля (0 - ядро)
     * @return порт веб-сервиса
     */
    public <T> T getPort( Class<T> iface, int moduleId );
}
