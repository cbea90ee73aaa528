package ru.seltevo.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import ru.seltevo.common.model.Idable;
import ru.seltevo.common.model.Node;

/**
 * Операции над древовидными списками
 */
public class TreeUtils
{
	/**
	 * Поиск узла по id рекурсивно сверху вниз
	 * 
	 * @param root
	 * @param id
	 * @return найденный узел или null
	 */
	@SuppressWarnings( "unchecked" )
	public static <N extends Node<N> & Idable> N find( final Node<N> node, final int id )
	{
		final N root = (N)node;
		// Depth-first search in child order; the first match wins. Recursion depth equals tree
		// depth, and root must not be null.
		if( root.getId() == id )
			return root;
		
		List<N> children = root.getChildren();
		if(children != null) {
			// RandomAccess lists are walked by index so no iterator is allocated.
			if(children instanceof RandomAccess) {
				final int size = children.size();
				for(int i = 0; i < size; i++) {
					N child = children.get(i);
					N result = find(child, id);
					if(result != null)
						return result;
				}
			} else {
				for(N child : children) {
					N result = find(child, id);
					if(result != null)
						return result;
				}
			}
		}

		return null;
	}

	/**
	 * Создание дерева из плоского списка.
	 * 
	 * @param list плоский список узлов
	 * @param root корень дерева
	 * @return root
	 * @throws Exception
	 */
	@SuppressWarnings( "unchecked" )
	public static <N extends Node<N> & Idable> N tree( final List<N> list, final Node<N> rootNode ) throws Exception
	{
		final N root = (N)rootNode;
		final Map<Integer, N> map = new HashMap<>();
		map.put( root.getId(), root );
		for( N d : list )
			map.put( d.getId(), d );

		for( N d : list )
		{
			// Existing child lists are appended to, not replaced, so a second call duplicates
			// children. A node whose parent id is its own id becomes its own child.
			N parent = map.get( d.getParentId() );
			if( parent != null )
			{
				if( parent.getChildren() == null )
					parent.setChildren( new ArrayList<N>() );
				parent.getChildren().add( d );
			}
			else
			{
				// узел без найденного родителя добавляется в корень
				if( root.getChildren() == null )
					root.setChildren( new ArrayList<N>() );
				root.getChildren().add( d );
			}
		}

		return root;
	}


	/**
	 * Строит дерево из плоского списка и возвращает узел с указанным id (или null).
	 * Списки дочерних узлов у всех узлов списка создаются заново.
	 */
	public static <N extends Node<N> & Idable> N tree(final List<N> list, final int id) {
		// Unlike the overload above, nodes without a parent in the list are dropped rather than
		// attached anywhere; null is returned if no node has the id.
		assert id > 0;
		Map<Integer, N> map = new HashMap<Integer, N>();
		N root = null;
		for(N n : list) {
			map.put(n.getId(), n);
			n.setChildren(new ArrayList<N>());
		}
		for(N n : list) {
			if(n.getId() == id) {
				root = n;
			}
			N parent = map.get(n.getParentId());
			if(parent != null) {
				parent.getChildren().add(n);
			}
		}

		return root;
	}
}
