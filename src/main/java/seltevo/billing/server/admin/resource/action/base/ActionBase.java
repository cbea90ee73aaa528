package seltevo.billing.server.admin.resource.action.base;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import seltevo.billing.server.admin.resource.bean.ResourceCategory;

import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Base of the resource actions: adds the category tree output.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	/**
	 * Writes the category with its subcategories as nested "item" elements (id, title, comment,
	 * parent). A category added right under the root node goes into its "data" element, which is
	 * created on first use.
	 */
	protected void addSubcategories( ResourceCategory<?> category, Element parent )
	{
		Element target = parent;
		if( parent == rootNode )
		{
			target = null;
			for( org.w3c.dom.Node node = rootNode.getFirstChild(); node != null; node = node.getNextSibling() )
			{
				if( node instanceof Element && "data".equals( node.getNodeName() ) )
				{
					target = (Element)node;
					break;
				}
			}
			if( target == null )
			{
				target = createElement( rootNode, "data" );
			}
		}

		Element item = createElement( target, "item" );
		item.setAttribute( "id", String.valueOf( category.getId() ) );
		item.setAttribute( "title", category.getTitle() != null ? category.getTitle() : "" );
		item.setAttribute( "comment", category.getComment() != null ? category.getComment() : "" );
		item.setAttribute( "parent", String.valueOf( category.getParentId() ) );

		List<? extends ResourceCategory<?>> subCategories = category.getSubCategories();
		if( subCategories != null )
		{
			for( ResourceCategory<?> subCategory : subCategories )
			{
				addSubcategories( subCategory, item );
			}
		}
	}

	/** Наибольшее число номеров, открываемых одним запросом. */
	private static final int MAX_NUMBER_RESOURCES = 100000;

	/**
	 * Разбирает список номеров: номера и диапазоны "от-до" через запятую, точку с запятой или
	 * пробел, например "3512001-3512005, 3512100". Номера диапазона сохраняют длину (ведущие нули)
	 * начального номера.
	 */
	protected List<String> parseNumberResources( String numbers )
		throws BGMessageException
	{
		List<String> result = new ArrayList<>();
		for( String token : numbers.split( "[,;\\s]+" ) )
		{
			if( token.isEmpty() )
			{
				continue;
			}
			int dash = token.indexOf( '-' );
			String from = dash < 0 ? token : token.substring( 0, dash );
			String to = dash < 0 ? token : token.substring( dash + 1 );
			if( !from.matches( "\\d+" ) || !to.matches( "\\d+" ) )
			{
				throw new BGMessageException( "Неверный номер или диапазон: " + token );
			}
			BigInteger first = new BigInteger( from );
			BigInteger last = new BigInteger( to );
			if( first.compareTo( last ) > 0 )
			{
				throw new BGMessageException( "Начало диапазона больше конца: " + token );
			}
			if( last.subtract( first ).add( BigInteger.ONE ).add( BigInteger.valueOf( result.size() ) ).compareTo( BigInteger.valueOf( MAX_NUMBER_RESOURCES ) ) > 0 )
			{
				throw new BGMessageException( "Слишком много номеров, не более " + MAX_NUMBER_RESOURCES + " за раз" );
			}
			for( BigInteger n = first; n.compareTo( last ) <= 0; n = n.add( BigInteger.ONE ) )
			{
				StringBuilder number = new StringBuilder( n.toString() );
				while( number.length() < from.length() )
				{
					number.insert( 0, '0' );
				}
				result.add( number.toString() );
			}
		}
		return result;
	}
}
