package ru.seltevo.common.model;

/**
 * Элемент списка: код и заголовок.
 */
public interface ListItem
	extends Idable
{
	public String getTitle();
}
