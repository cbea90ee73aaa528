package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Остановка плагина перед отключением клиента от сервера.
 */
public interface OnStop {
    public void onStop();
}
