package seltevo.billing.server.tariff.action;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.XMLUtils;

/**
 * Экспорт тарифного плана в XML файл (tpid - код плана). Ответ - сам файл: корень "tariffPlan" с
 * атрибутами плана, в нём по элементу "module" (id - код модуля, parentTree - дерево-предок) на
 * каждое поддерево модуля; узлы дерева записываются так же, как их пишет выгрузка поддерева в XML
 * (XMLTariffLoader): имя элемента - тип узла; данные узлов, чьи классы пишут их целиком (время,
 * стоимость, настройки тарификации, конфигурация и др.), и данные не из пар "ключ&значение" -
 * атрибутом "data", прочие - атрибутами ключ=значение; вложенные элементы - дочерние узлы.
 */
public class ActionExportTariffPlan
    extends ActionBase
{
    /** Типы узлов, классы которых пишут свои данные целиком атрибутом "data" (их serializeToXML). */
    private static final Set<String> DATA_TYPES = Set.of( "time", "voice_config", "config", "cost", "contract_labels",
        "destination", "domain", "product_spec", "month_mode", "day_mode" );

    @Override
    public void doAction()
        throws Exception
    {
        int tpid = getIntParameter( "tpid", -1 );
        if( tpid <= 0 )
            throw new BGIllegalArgumentException();

        Document doc = XMLUtils.newDocument();
        Element plan = getTariffPlan( tpid );
        if( plan == null )
            throw new BGMessageException( "Тарифный план не найден!" );

        Element root = (Element)doc.importNode( plan, true );
        doc.appendChild( root );
        plan.getParentNode().removeChild( plan );

        try( PreparedStatement ps = con.prepareStatement( "SELECT id, mid, parent_tree FROM module_tariff_tree WHERE tree_id=? ORDER BY mid" ) )
        {
            ps.setInt( 1, Integer.parseInt( root.getAttribute( "tree_id" ) ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Element module = createElement( root, "module" );
                    module.setAttribute( "id", rs.getString( "mid" ) );
                    module.setAttribute( "parentTree", rs.getString( "parent_tree" ) );
                    addNodes( module, rs.getInt( "id" ) );
                }
            }
        }

        request.setAttribute( "contentType", ActionResultContentType.binary );
        getResponse().setContentType( "text/xml; charset=UTF-8" );
        OutputStream out = getResponseOut();
        XMLUtils.serialize( doc, out, "UTF-8" );
        out.flush();
    }

    private void addNodes( Element module, int mtreeId )
        throws Exception
    {
        Map<Integer, List<String[]>> childs = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, parent_node, type, data FROM mtree_node WHERE mtree_id=? ORDER BY pos, id" ) )
        {
            ps.setInt( 1, mtreeId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    childs.computeIfAbsent( rs.getInt( "parent_node" ), k -> new ArrayList<>() )
                        .add( new String[] { rs.getString( "id" ), rs.getString( "type" ), rs.getString( "data" ) } );
                }
            }
        }
        addChilds( module, 0, childs );
    }

    private void addChilds( Element parent, int parentId, Map<Integer, List<String[]>> childs )
    {
        List<String[]> list = childs.get( parentId );
        if( list == null )
            return;

        for( String[] node : list )
        {
            Element el = createElement( parent, node[1] );
            String data = node[2] == null ? "" : node[2];
            // данные из пар "ключ&значение" через "%" - атрибуты ключ=значение (serializeHashToXML),
            // данные узлов DATA_TYPES и данные не из таких пар - целиком атрибут "data"
            if( DATA_TYPES.contains( node[1] ) || !data.matches( "([A-Za-z_][\\w.-]*&[^&%]*(%|$))*" ) )
            {
                el.setAttribute( "data", data );
            }
            else if( data.length() > 0 )
            {
                for( String pair : data.split( "%" ) )
                {
                    String[] keyValue = pair.split( "&", 2 );
                    el.setAttribute( keyValue[0], keyValue[1] );
                }
            }
            addChilds( el, Integer.parseInt( node[0] ), childs );
        }
    }
}
