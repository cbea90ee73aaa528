package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Освобождение ресурсов плагина при закрытии клиента (вызывается для всех плагинов клиента).
 */
public interface OnDestroyClient {
    public void onDestroyClient();
}
