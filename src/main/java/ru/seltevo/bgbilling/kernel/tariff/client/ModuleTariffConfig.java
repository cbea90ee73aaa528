/*
 * Reads a tariff module's XML configuration once and answers questions about tariff tree node
 * types from it. The constructor indexes each /data/tree/node element by its type attribute,
 * records the root type from /data/tree/@root and collects the /data/directory entries; no method
 * after the constructor changes these fields. createNodeByType, getDirectories and getMenuItems
 * load classes named in the document by reflection. getRootNode builds the top of a TariffTree and
 * hands the remaining loaded rows, together with this config, to the root's init.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.TariffDirectory;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.util.StringCache;

public class ModuleTariffConfig
{
	/**
	 * Корень дерева
 	 */
	private String rootType;

	/**
	 * Справочник соответствия типов узлов дерева и их ссылок в файле конфигурации.
	 */
	private Map<String,Element> typesElements = new LinkedHashMap<String,Element>();

	/**
	 * Классы соответствующие типам узлов.
	 */
	private Map<String,String> typesClasses = new HashMap<String,String>();

	/**
	 * Справочники тарифной модуля.
	 */
	private Map<String,Dir> directories = new HashMap<String,Dir>();

	private Document doc;

    class Dir
    {
    	final String className, type;
    	Dir( String className, String type )
    	{
    		this.className = className;
    		this.type = STRING_CACHE.intern( type );
    	}
    }

	private static final StringCache STRING_CACHE = new StringCache( 8 );

	/**
	 * doc is stored first because each loader queries it; the three loaders read separate parts of
	 * the document and fill separate fields.
	 */
	public ModuleTariffConfig( Document doc )
	throws Exception
	{
		this.doc = doc;

		loadNodeTypes();

		loadRootNode();

		initDirs();
	}

	private void loadNodeTypes()
	throws Exception
	{
		for( Element el : XMLUtils.selectElements( doc.getDocumentElement(), "/data/tree/node" ) )
		{
			String type = el.getAttribute( "type" );
			// The class comes from the class1 attribute, not from class.
			String className = el.getAttribute( "class1" );

			if( type != null )
			{
				typesElements.put( type, el );

				if( className != null )
				{
					typesClasses.put( type, className );
				}
			}
		}
	}

	/**
	 * Установка типа корневого узла дерева
	 */
	private void loadRootNode()
	throws Exception
	{
    	rootType = XMLUtils.selectText( doc.getDocumentElement(), "/data/tree/@root" );
	}

	private void initDirs()
	throws Exception
	{
		for( Element dir : XMLUtils.selectElements( doc.getDocumentElement(), "/data/directory" ) )
		{
			String className = dir.getAttribute( "class" );
			String dirName = dir.getAttribute( "name" );
			String type = dir.getAttribute( "type" );

			if( className != null && dirName != null )
			{
				directories.put( dirName, new Dir( className, type ) );
			}
		}
	}

	/**
	 * Any failure, including a type with no recorded class (Class.forName throws on null), is
	 * printed to stderr and yields null, so callers must handle a null node.
	 */
	public TariffTreeNode createNodeByType( String type )
	{
    	TariffTreeNode result = null;
		String className = typesClasses.get( type );

		try
		{
			result = (TariffTreeNode)Class.forName( className ).getConstructor().newInstance();
		}
		catch( Exception ex )
		{
			System.err.println( "Can't create node TYPE => " + type + "; ClassName => " + className );
		}

		return result;
	}

    public TariffTreeNode getRootNode( int mtree, Map<Integer,List<Element>> nodes, TariffTree tree )
    {
    	TariffTreeNode result = null;

    	int rootId = -1;
    	// The entry keyed 0 is taken out of the map, so the map passed to init below no longer
    	// holds it; its first element carries the stored root's id and data.
    	List<Element> rootEl = nodes.remove( 0 );
		if( rootEl == null )
		{
			// With no stored root, a node of the root type is created through the tree and the id
			// it returns is used; such a root gets no data below.
			rootId = tree.createNode( mtree, rootType, 0 );
		}
		else
		{
			rootId = Integer.parseInt( rootEl.get( 0 ).getAttribute( "id" ) );
		}

		result = createNodeByType( rootType );
		result.init( rootId, mtree, rootType, tree, this, null, nodes );
		result.setEditable( false );

		if( rootEl != null )
		{
			String data = rootEl.get( 0 ).getAttribute( "data" );
		    result.setData( data );
		}

    	return result;
    }

    /**
     * Получение списка титулов дочерних нодов для заданного типа.
     */
    public Map<String,String> getType_TitleChilds( String type )
    {
    	Map<String,String> result = new LinkedHashMap<String,String>();

    	Element typeRef = typesElements.get( type );

    	if( typeRef != null )
    	{
	    	// getChildNodes also returns text and comment nodes, hence the name check before the
	    	// cast; only direct node children count.
	    	NodeList childs = typeRef.getChildNodes();
			int size = childs.getLength();

			for( int i = 0; i<size; i++ )
			{
				Node node = childs.item( i );

				if( node.getNodeName().equals( "node" ) )
				{
					Element el = (Element)node;
					String tp = el.getAttribute( "type" );
					String title = getTypeTitle( tp );
					result.put( tp, title );
				}
			}

			String category = typeRef.getAttribute( "category" );
			// A type with category "directory" and no declared children offers every known type
			// instead, in document order, skipping deprecated ones and those with a blank title.
			// Example: with types A, B (deprecated) and C (no title attribute), only A is listed.
			if( result.size() == 0 && "directory".equals( category ) )
			{
				// все доступные нод если не указано обратное
				for( Element el : typesElements.values() )
				{
					category = el.getAttribute( "category" );

					if( category.equals( "deprecated" ) )
						continue;

					String typeName = el.getAttribute( "type" );
					String typeTitle = getTypeTitle( typeName );
	                if( Utils.notBlankString( typeTitle ))
	                    result.put( typeName, typeTitle );
				}
			}
    	}

    	return result;
    }

    public String getTypeTitle( String type )
    {
    	// Unknown types get this fixed placeholder; a known type without a title attribute gives
    	// an empty string, since getAttribute returns "" for a missing attribute.
    	String result = "Безымянный тип";

    	Element typeRef = typesElements.get( type );

    	if( typeRef != null )
    	{
    		result = typeRef.getAttribute( "title" );
    	}

    	return result;
    }

    public Element getTypeElement( String type )
    {
    	return typesElements.get( type );
    }

    /**
     * Получение рабочих справочников тарифной модуля.
     */
    public Vector<Directory> getDirectories()
    {
    	Vector<Directory> result = new Vector<Directory>();
    	// Iterates a HashMap, so the result order does not follow the document.
    	Iterator<String> it = directories.keySet().iterator();
    	while( it.hasNext() )
    	{
    		String dirName = it.next();
    		Dir dir = directories.get( dirName );

    		try
    		{
    		    // проверим реализация данной директории через универсальный механизм
    		    @SuppressWarnings( { "rawtypes", "unchecked" } )
                Class<? extends IdTitle> clazz = (Class)Class.forName( dir.className );

    	        // IdTitle classes are wrapped in a TariffDirectory with the entry's type; any
    	        // other class must itself be a Directory with a public no-argument constructor.
    	        if( IdTitle.class.isAssignableFrom( clazz ))
    	        {
    	            Directory directory = new TariffDirectory( clazz, dir.type );

                    if( directory != null )
                    {
                        directory.setName( dirName );
                        result.add( directory );
                    }
    	        }
    	        else
    	        {
        			Directory directory = (Directory)Class.forName( dir.className ).getConstructor().newInstance();
                    if( directory != null )
                    {
                        directory.setName( dirName );
                        result.add( directory );
                    }
    	        }
    		}
    		catch( Exception ex )
    		{
    			// A failing entry is reported in a dialog and skipped; the rest are still
    			// returned.
    			ClientUtils.showErrorMessageDialog( ex );
    		}
    	}
    	return result;
    }

    /**
     * Проверка необходимости сортировки дочерних нодов
     */
    public boolean childsSortNeed( String type )
    {
    	boolean result = false;
    	Element el = typesElements.get( type );
    	// True only for a known type whose sort_childs is exactly "true"; a missing attribute
    	// reads as "" and gives false.
    	result = el != null ? el.getAttribute( "sort_childs" ).equals( "true" ) : result;
    	return result;
    }

    /**
     * Получение меню для ноды определённого типа.
     */
    public TariffNodeMenuItem[] getMenuItems( String type )
    {
    	TariffNodeMenuItem[] result = null;

    	Element el = typesElements.get( type );

    	if( el == null )
    	{
    		System.err.println( "ModuleTariffConfig::getMenuItems Can't find reference of " + type );
    	}
    	else
    	{
	    	// getElementsByTagName matches menu elements at any depth under the type element, so
	    	// menus inside nested node elements are included too.
	    	NodeList nl = el.getElementsByTagName( "menu" );
	    	int length = nl.getLength();
	    	if( length > 0 )
	    	{
	    		// One slot per menu element; an item whose class cannot be created leaves its slot
	    		// null after an error dialog, and the method returns null for an unknown type or
	    		// one without menus.
	    		result = new TariffNodeMenuItem[length];
	    		for( int i = 0; i<length; i++ )
	    		{
	    			Element menuRef = (Element)nl.item( i );
	    			String className = menuRef.getAttribute( "class" );
	    			String title = menuRef.getAttribute( "title" );

	    			try
	    			{
	    				TariffNodeMenuItem item = (TariffNodeMenuItem)Class.forName( className ).getConstructor().newInstance();
	    				item.setTitle( title );
	    				result[i] = item;
	    			}
	    			catch( Exception ex )
	    			{
		    			ClientUtils.showErrorMessageDialog( ex );
	    			}
	    		}
	    	}
    	}

    	return result;
    }

}
