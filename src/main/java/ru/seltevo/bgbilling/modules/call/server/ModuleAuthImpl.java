package ru.seltevo.bgbilling.modules.call.server;

/**
 * Авторизация по логину модуля Dial-Up (ModuleCache берёт её по pack_server + ".ModuleAuthImpl").
 */
public class ModuleAuthImpl
	extends seltevo.billing.server.call.ModuleAuthImpl
{
}
