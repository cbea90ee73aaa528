package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Запуск плагина после подключения клиента к серверу.
 */
public interface OnStart {
    public void onStart();
}
