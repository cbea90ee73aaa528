package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

/**
 * Инициализация плагина после загрузки плагинов в приложении.
 */
public interface OnInitServer {
    public void onInitServer(String applicationName);
}
