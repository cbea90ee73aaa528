package ru.seltevo.bgbilling.server.api.rest;

/**
 * Пользовательский REST API из динамического кода. Реализация отмечается {@link CustomApiClass},
 * её методы - {@link CustomApiMethod} (один параметр - тело запроса: String, JSONObject или бин
 * из JSON) и имеет конструктор (HttpServletRequest, HttpServletResponse, ServerContext, Setup).
 */
public interface CustomApi
{
}
