package ru.seltevo.common.model;

/**
 * Объект, у которого есть заголовок для показа в интерфейсе (списки, выпадающие списки).
 */
public interface GuiTitlable
{
	public String getGuiTitle();
}
