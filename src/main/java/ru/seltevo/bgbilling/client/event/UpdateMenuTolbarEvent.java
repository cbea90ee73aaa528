package ru.seltevo.bgbilling.client.event;

/**
 * Меню и панель инструментов нужно заново получить с сервера.
 */
public class UpdateMenuTolbarEvent {

    public UpdateMenuTolbarEvent() {
    }
}
