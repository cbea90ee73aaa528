package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

/**
 * Освобождение ресурсов плагина при остановке сервера или перед перезагрузкой плагинов.
 */
public interface OnDestroyServer {
    public void onDestroyServer(String applicationName);
}
