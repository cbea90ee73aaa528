package ru.seltevo.common.model;

/**
 * Объект с целочисленным идентификатором.
 */
public interface Idable
{
	public int getId();
}
