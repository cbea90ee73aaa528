/*
 * Loads a component's action description from XML files in the actions directory under the working
 * directory and turns it into DOM nodes or an ActionData tree. fillXml reads name.xml, merges the
 * optional name.custom.xml into it and copies the result under a caller's element.
 * getActionDataRoot runs fillXml on a fresh document and then walks the result with
 * buildActionTree. Custom entries either overwrite matching services and actions or are added to a
 * dedicated custom group.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class BGSActionUtils
{
    public static Element fillXml(Element rootNode, String name, String moduleId, String title) throws BGException
    {
        File file = actionsFile( name + ".xml" );
        // When the base file is missing or unreadable, nothing is appended and rootNode comes back
        // unchanged; the custom file is read only when the base file exists.
        if( file != null && file.exists() && file.canRead() )
        {
            try
            {
                Element rootElement;
                try( FileInputStream fileInputStream = new FileInputStream( file );
                    Reader reader = new InputStreamReader( fileInputStream ) )
                {
                    Document document = XMLUtils.parseDocument( new InputSource( reader ) );
                    // If selectElement finds no actions element and returns null, setAttribute
                    // throws, and the catch below wraps that in BGException.
                    rootElement = XMLUtils.selectElement( document, "//actions" );
                    rootElement.setAttribute( "id", moduleId );
                    rootElement.setAttribute( "title", title );
                }

                //customization
                file = actionsFile( name + ".custom.xml" );
                if( file != null && file.exists() && file.canRead() )
                {
                    try( FileInputStream fileInputStream = new FileInputStream( file );
                        Reader reader = new InputStreamReader( fileInputStream ) )
                    {
                        Document document = XMLUtils.parseDocument( new InputSource( reader ) );
                        Element element = XMLUtils.selectElement( document, "//actions" );
                        importCustom( element, rootElement );
                    }
                }

                // rootElement belongs to the parsed document, so it must be deep-imported into
                // rootNode's document before it can be appended.
                rootNode.appendChild( rootNode.getOwnerDocument().importNode( rootElement, true ) );
            }
            catch( Exception ex )
            {
                throw new BGException( ex );
            }
        }
        return rootNode;
    }

    private static File actionsFile( String fileName )
    {
        try
        {
            // Both paths are normalized, so a name such as ../x.xml resolves outside the base and
            // yields null, as does a name the platform cannot turn into a path.
            Path base = Paths.get( "actions" ).toAbsolutePath().normalize();
            Path path = base.resolve( fileName ).normalize();
            return path.startsWith( base ) ? path.toFile() : null;
        }
        catch( InvalidPathException ex )
        {
            return null;
        }
    }

    public static ActionData getActionDataRoot( String componentName) throws Exception
    {
        ActionData actionData = new ActionData();

        Document doc = XMLUtils.newDocument();
        Element rootNode = XMLUtils.createElement( doc, "data" );

        // Module id "0" and the upper-cased component name become the id and title attributes of
        // the actions element.
        fillXml( rootNode, componentName,"0", componentName.toUpperCase() );

        buildActionTree(actionData, rootNode);

        // The root ActionData only holds the data element's children; its first child, built from
        // the actions element, is returned, or the empty holder when no file was loaded.
        return actionData.getChildren() != null ? actionData.getChildren().get(0) : actionData;
    }

    private static void buildActionTree( ActionData parentActionData, Element parentNode )
    {
        NodeList list = parentNode.getChildNodes();
        // Walks depth-first, and only actions, group and service elements become nodes, so action
        // elements and any other children are skipped.
        for( int index = 0, len = list.getLength(); index < len; index++ )
        {
            Node node = list.item( index );
            if( node.getNodeType() == Node.ELEMENT_NODE && ("actions".equals( node.getNodeName()) ||
                    "group".equals( node.getNodeName()) ||
                    "service".equals( node.getNodeName()) ) )
            {
                ActionData actionData = new ActionData();

                // Attributes missing from the element read as empty strings.
                actionData.setTitle( ((Element)node).getAttribute( "title" ) );
                actionData.setServiceId( Utils.parseInt( ((Element)node).getAttribute( "id" ) ) );
                actionData.setServiceName( ((Element)node).getAttribute( "name" ) );
                actionData.setServiceOperation( ((Element)node).getAttribute( "operation" ) );

                // Children lists are created lazily, so a node with no matching child elements
                // keeps null children.
                List<ActionData> childrens = parentActionData.getChildren();
                if (childrens == null)
                {
                    childrens = new ArrayList<>();
                    parentActionData.setChildren( childrens );
                }

                childrens.add( actionData );
                buildActionTree( actionData, (Element)node );
            }
        }
    }

    private static void importCustom( Element fromElement, Element toElement ) throws Exception
    {
        // Looks for the custom group among toElement's direct children, and creates and appends
        // one when the lookup returns null.
        Element customGroupElement = XMLUtils.selectElement( toElement, "group[@title=" + "Пользовательские" + "]" );
        if( customGroupElement == null )
        {
            customGroupElement = toElement.getOwnerDocument().createElement( "group" );
            customGroupElement.setAttribute( "title", "Пользовательские" );
            toElement.appendChild( customGroupElement );
        }

        //сервисы
        for( Element element : XMLUtils.selectElements( fromElement, "//service" ) )
        {
            String id = element.getAttribute( "id" );
            // Services without an id are skipped; a service whose id already appears in the target
            // document has its name, operation and title overwritten, even with empty values when
            // the custom file omits them, and an unknown id is added to the custom group.
            if( Utils.notBlankString( id ) )
            {
                Element el = XMLUtils.selectElement( toElement, "//service[@id=" + id + "]" );
                if( el == null )
                {
                    el = toElement.getOwnerDocument().createElement( "service" );
                    el.setAttribute( "id", id );
                    customGroupElement.appendChild( el );
                }

                el.setAttribute( "name", element.getAttribute( "name" ) );
                el.setAttribute( "operation", element.getAttribute( "operation" ) );
                el.setAttribute( "title", element.getAttribute( "title" ) );
            }
        }

        //действия
        for( Element element : XMLUtils.selectElements( fromElement, "//action" ) )
        {
            String id = element.getAttribute( "id" );
            if( Utils.notBlankString( id ) )
            {
                // Like the //service lookup above, this searches the whole target document, not
                // only toElement; a match gets its mask and title replaced.
                Element el = XMLUtils.selectElement( toElement, "//action[@id=" + id + "]" );
                if( el == null )
                {
                    el = toElement.getOwnerDocument().createElement( "action" );
                    el.setAttribute( "id", id );
                    customGroupElement.appendChild( el );
                }
                el.setAttribute( "mask", element.getAttribute( "mask" ) );
                el.setAttribute( "title", element.getAttribute( "title" ) );
            }
        }
    }
}
