package ru.seltevo.common.xml;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Итератор по элементам (узлам типа Element) списка узлов DOM; прочие узлы пропускаются.
 */
public class NodeListElementIterator
	implements Iterator<Element>
{
	private final NodeList nodeList;
	private int index = 0;

	public NodeListElementIterator( NodeList nodeList )
	{
		this.nodeList = nodeList;
		skip();
	}

	private void skip()
	{
		while( nodeList != null && index < nodeList.getLength() && nodeList.item( index ).getNodeType() != Node.ELEMENT_NODE )
		{
			index++;
		}
	}

	@Override
	public boolean hasNext()
	{
		return nodeList != null && index < nodeList.getLength();
	}

	@Override
	public Element next()
	{
		if( !hasNext() )
		{
			throw new NoSuchElementException();
		}
		Element result = (Element)nodeList.item( index++ );
		skip();
		return result;
	}
}
