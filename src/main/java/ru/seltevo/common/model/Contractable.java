package ru.seltevo.common.model;

/**
 * Объект, привязанный к договору.
 */
public interface Contractable
{
	public int getContractId();
}
