package seltevo.billing.server.admin.resource.action.base;

import java.util.List;

import org.w3c.dom.Element;

import seltevo.billing.server.admin.resource.bean.ResourceCategory;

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
}
