package seltevo.billing.server.contract.hierarchy.action.base;

/**
 * Базовый класс операций иерархии договоров (головной договор и субдоговоры).
 */
public abstract class ActionBase
	extends seltevo.billing.server.contract.action.base.ActionBase
{
}
