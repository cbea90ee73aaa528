package ru.seltevo.common.model;

import java.util.List;

/**
 * Узел дерева с дочерними узлами.
 * 
 * @param <N> тип узла
 */
public interface TreeNode<N extends TreeNode<N>>
{
	public List<N> getChildren();
}
