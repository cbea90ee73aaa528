/*
 * JAX-WS web service contract whose two operations take a module id and a string command map and
 * return a string.
 */
package ru.seltevo.bgbilling.kernel.wifi.common.service;

import jakarta.jws.WebService;

import ru.seltevo.common.model.MapHolder;

@WebService
public interface WiFiActivateService
{
    public String activateWithForward(int moduleId, MapHolder<String, String> commands) throws Exception;
    public String activate(int moduleId, MapHolder<String, String> commands) throws Exception;
}
