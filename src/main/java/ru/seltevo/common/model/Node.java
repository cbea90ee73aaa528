package ru.seltevo.common.model;

import java.util.List;

/**
 * Узел дерева, строящегося из плоского списка по коду родителя.
 * 
 * @param <N> тип узла
 */
public interface Node<N extends Node<N>>
	extends Idable
{
	/**
	 * Код родительского узла.
	 */
	public int getParentId();

	public List<N> getChildren();

	public void setChildren( List<N> children );
}
