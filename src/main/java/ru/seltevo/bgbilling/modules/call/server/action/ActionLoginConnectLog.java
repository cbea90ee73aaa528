package ru.seltevo.bgbilling.modules.call.server.action;

import seltevo.billing.server.ActionConType;

/**
 * Последние сессии логина за текущий месяц (вкладка SPP_ConnectLog).
 */
@ActionConType(2)
public class ActionLoginConnectLog
	extends seltevo.billing.server.call.action.base.ActionLoginConnectLog
{
}
