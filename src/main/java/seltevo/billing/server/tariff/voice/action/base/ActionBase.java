package seltevo.billing.server.tariff.voice.action.base;

/**
 * Базовый класс операций справочников тарификации телефонии (зоны, географические коды, карты
 * зон).
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
