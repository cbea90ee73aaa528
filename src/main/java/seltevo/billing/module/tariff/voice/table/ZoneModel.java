/*
 * Holds a two-column tree table of regions and their zones, rebuilt from XML on each load. load
 * discards the old nodes and clears the attached JTree, then streams the XML through a SAX handler
 * that keeps a cursor node. Each n element is added under the cursor and becomes the new cursor,
 * and its end tag moves the cursor back to the parent. After parsing, the top two levels are
 * flagged as folders. init must supply the JTree before load is called.
 */
package seltevo.billing.module.tariff.voice.table;

import java.io.InputStream;
import java.io.StringReader;

import javax.swing.JTree;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.bgbilling.client.common.table.tree.AbstractTreeTableModel;
import ru.seltevo.bgbilling.client.common.table.tree.TreeTableModel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class ZoneModel extends AbstractTreeTableModel implements TreeTableModel {

    /**
     * These are parallel arrays indexed by column; the count comes from cNames, so both must keep
     * the same length.
     */
    protected static String[] cNames = {"Регион", "Зона"};
    protected static Class<?>[] cTypes = {TreeTableModel.class, String.class};

    /**
     * The initial empty root is flagged loaded, as load later does for each new root.
     */
    public ZoneModel() {
        super(new ZoneNode());
        ((ZoneNode) getRoot()).loaded = true;
    }

    public int getColumnCount() {
        return cNames.length;
    }

    public String getColumnName(int column) {
        return cNames[column];
    }

    public Class<?> getColumnClass(int column) {
        return cTypes[column];
    }

    /**
     * Parses an InputStream directly; any other object is cast to String and parsed as XML text.
     * Parse errors are shown in a dialog and leave the nodes built so far under the new root.
     */
    public void load(Object source) {
        clear();
        tree.removeAll();
        tree.updateUI();
        root = new ZoneNode();
        ZoneNode root = (ZoneNode) this.root;
        root.code = "";
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // внешние сущности не загружаются
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader parser = saxParser.getXMLReader();
            // The same handler instance is reused across loads, so its cursor must be reset to the
            // new root before parsing.
            zoneNodeParser.setNode(root);
            parser.setContentHandler(zoneNodeParser);
            if (source instanceof InputStream) {
                parser.parse(new InputSource((InputStream) source));
            } else {
                parser.parse(new InputSource(new StringReader((String) source)));
            }
            // Example: for n c=1 containing n c=11 containing n c=111, node 1 becomes loaded and
            // folder, node 11 only folder, and node 111 is left unchanged.
            for (ZoneNode node : root.child) {
                for (ZoneNode n : node.child) {
                    n.folder = true;
                }
                node.loaded = true;
                node.folder = true;
            }
            root.loaded = true;
            root.folder = true;
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private JTree tree = null;

    public void init(JTree tree) {
        this.tree = tree;
    }

    private ZoneNodeParser zoneNodeParser = new ZoneNodeParser();

    private final class ZoneNodeParser extends DefaultHandler implements
            ContentHandler {

        private ZoneNode node;

        public void setNode(ZoneNode node) {
            this.node = node;
        }

        public ZoneNodeParser() {
        }

        public void startElement(final String uri, final String localName,
                final String qName, final Attributes attributes)
                throws SAXException {
            if (qName.equals("n")) {
                ZoneNode curr = new ZoneNode();
                curr.code = attributes.getValue("c");
                curr.title = attributes.getValue("t");
                String _zoneId = attributes.getValue("i");
                // Zone name and id are read only when the i attribute is present and non-empty;
                // otherwise zone stays unset even if z is given.
                if (_zoneId != null && _zoneId.length() > 0) {
                    curr.zone = attributes.getValue("z");
                    curr.zoneId = Utils.parseInt(_zoneId);
                }
                node.addChild(curr);
                node = curr;
            }
        }

        public void endElement(final String uri, final String localName,
                final String qName) throws SAXException {
            if (qName.equals("n")) {
                node = node.getParent();
            }
        }
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        if (node == root || node == root.getChild(0)) // корневой узел и его первый дочерний узел не редактируются
        {
            return false;
        }
        return super.isCellEditable(node, column);
    }
}
