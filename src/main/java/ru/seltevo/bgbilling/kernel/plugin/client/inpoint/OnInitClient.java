package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Инициализация плагина при старте клиента (вызывается для всех плагинов клиента).
 */
public interface OnInitClient {
    public void onInitClient();
}
