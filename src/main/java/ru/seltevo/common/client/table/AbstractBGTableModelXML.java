/*
 * Builds table columns from an XML module description and reads cell values from DOM row elements.
 * The constructor finds /module/tables/table[@id=tableId] and turns each child element into a Col,
 * which reads a row attribute, or an ExpCol, which evaluates an XPath against the row; titles come
 * from a resource bundle. Each column holds a FieldResolver, chosen by its declared class, that
 * converts the raw string into the cell value. Rows are not filled here; getValueAt and setValueAt
 * index rows by row and columns by column, and the column order follows the XML.
 */
package ru.seltevo.common.client.table;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.beanutils.ConvertUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public abstract class AbstractBGTableModelXML
        extends AbstractBGTableModel {
    private XPathFactory xPathFactory;
    /**
     * Compiled XPath expressions keyed by their source text, shared by every ExpCol of this model,
     * so each distinct expression is compiled once.
     */
    private final Map<String, XPathExpression> xPathCache = new HashMap<String, XPathExpression>();
    /**
     * Date and Calendar columns parse with this day.month.four-digit-year pattern.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    List<Col> columns = new ArrayList<Col>();

    List<Element> rows = new ArrayList<Element>();

    /**
     * Converts the raw attribute or node text of a cell into the column's value type.
     */
    abstract class FieldResolver {
        abstract Object getValue(String val);
    }

    /**
     * Picks a converter by exact class equality, so a subclass of a listed type falls through to
     * the ConvertUtils branch; Object and String columns keep the raw string, and the numeric and
     * date branches delegate to Utils and TimeUtils with this model's date format.
     */
    private FieldResolver getResolver(final Class<?> clazz) {
        if (clazz.equals(Object.class) || clazz.equals(String.class)) {
            return new FieldResolver() {
                @Override
                public Object getValue(String val) {
                    return val;
                }
            };
        } else if (clazz.equals(BigDecimal.class)) {
            return new FieldResolver() {
                @Override
                public Object getValue(String val) {
                    return Utils.parseBigDecimal(val, BigDecimal.ZERO);
                }
            };
        } else if (clazz.equals(Integer.class)) {
            return new FieldResolver() {
                @Override
                public Object getValue(String val) {
                    return Utils.parseInt(val);
                }
            };
        } else if (clazz.equals(Long.class)) {
            return new FieldResolver() {
                @Override
                public Object getValue(String val) {
                    return Utils.parseLong(val);
                }
            };
        } else if (clazz.equals(Float.class)) {
            return new FieldResolver() {
                @Override
                public Object getValue(String val) {
                    return Utils.parseFloat(val, 0);
                }
            };
        } else if (clazz.equals(Double.class)) {
            return new FieldResolver() {
                @Override
                public Object getValue(String val) {
                    // Double columns are parsed at full double precision.
                    return Utils.parseDouble(val, 0);
                }
            };
        } else if (clazz.equals(Date.class)) {
            return new FieldResolver() {
                @Override
                public Object getValue(String val) {
                    return TimeUtils.parseDate(val, dateFormat);
                }
            };
        } else if (clazz.equals(Calendar.class)) {
            return new FieldResolver() {
                @Override
                public Object getValue(String val) {
                    return TimeUtils.parseCalendar(val, dateFormat);
                }
            };
        } else {
            return new FieldResolver() {
                @Override
                public Object getValue(String val) {
                    // Any other class goes to commons-beanutils conversion, trimmed first so
                    // whitespace around the XML value does not affect it.
                    return ConvertUtils.convert(val.trim(), clazz);
                }
            };
        }
    }

    /**
     * Column bound to the row attribute whose name is the column id; its resolver is fixed at
     * construction from the declared class.
     */
    class Col
            extends BGTableModelColumn<Element> {

        final FieldResolver resolver;

        public Col(String name, String title, Class<?> clazz, int minWidth,
                int prefferedWidth, int maxWidth, boolean editable,
                boolean sortable) {
            super(name, title, clazz, minWidth, prefferedWidth, maxWidth,
                    sortable, editable);
            this.resolver = getResolver(clazz);
        }

        public Object getValue(Element e) {
            // DOM getAttribute yields an empty string for a missing attribute, so an absent value
            // reaches the resolver as "" rather than null.
            return resolver.getValue(e.getAttribute(name));
        }
        
        /**
         * Reads the same attribute from a StAX start element, mapping a missing attribute to "" to
         * match the DOM path.
         */
        public Object getValue(StartElement e) {
            Attribute attr = e.getAttributeByName(new QName(name));
            return resolver.getValue(attr != null ? attr.getValue() : "");
        }

        /**
         * Stores the value's string form, so null is written as the text "null"; ExpCol does not
         * override this, so it also writes to the attribute named by the id.
         */
        public void setValue(Element e, Object value) {
            e.setAttribute(name, String.valueOf(value));
        }
    }

    private XPathFactory getXPathFactory() {
        if (xPathFactory == null) {
            xPathFactory = XPathFactory.newInstance();
        }
        return xPathFactory;
    }

    /**
     * Evaluates with the row element as context, so relative expressions resolve from that row,
     * and returns the first matching node or null.
     */
    private Node selectNode(Element element, String expression)
            throws XPathExpressionException {
        Node node = null;

        XPathExpression xPathExpression = xPathCache.get(expression);
        if (xPathExpression == null) {
            xPathExpression = getXPathFactory().newXPath()
                    .compile(expression);
            xPathCache.put(expression, xPathExpression);
        }

        node = (Node) xPathExpression.evaluate(element,
                XPathConstants.NODE);

        return node;
    }

    /**
     * Column whose value comes from the XPath in the "select" attribute rather than from a plain
     * attribute.
     */
    private class ExpCol
            extends Col {
        final String expression;

        public ExpCol(String name, String expression, String title,
                Class<?> clazz, int minWidth, int prefferedWidth, int maxWidth,
                boolean editable, boolean sortable) {
            super(name, title, clazz, minWidth, prefferedWidth, maxWidth,
                    editable, sortable);

            this.expression = expression;
        }

        @Override
        public Object getValue(Element e) {
            Node node = null;

            try {
                node = selectNode(e, expression);
            } catch (XPathExpressionException ex) {
                // The checked XPath error becomes unchecked because the table model getter cannot
                // declare it.
                throw new RuntimeException(
                        "XPath selection failed. Expression: " + this.name, ex);
            }

            if (node != null) {
                return resolver.getValue(getText(node));
            } else {
                // A row with no matching node is converted from "", the same as a missing
                // attribute in Col.
                return resolver.getValue("");
            }
        }
    }

    /**
     * Collects a node's direct text: text and CDATA children are joined and entity references are
     * expanded recursively, while child elements and comments are skipped, so
     * <a>x<![CDATA[y]]><b>z</b></a> gives "xy". A childless node returns its own value.
     */
    private String getText(Node node) {
        if (!node.hasChildNodes()) {
            return Utils.maskNull(node.getNodeValue());
        }
        StringBuilder result = new StringBuilder();
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node subnode = list.item(i);
            if (subnode.getNodeType() == Node.TEXT_NODE) {
                String value = subnode.getNodeValue();
                if (value != null) {
                    result.append(value);
                }
            } else if (subnode.getNodeType() == Node.CDATA_SECTION_NODE) {
                String value = subnode.getNodeValue();
                if (value != null) {
                    result.append(value);
                }
            } else if (subnode.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                String value = getText(subnode);
                if (value != null) {
                    result.append(value);
                }
            }
        }
        return result.toString();
    }

    /**
     * Splits width lists on commas with any whitespace around them.
     */
    private static final Pattern patternComma = Pattern.compile("\\s*,\\s*");

    /**
     * 
     * @param moduleDoc описание таблиц модуля в формате /module/tables/table[@id='syslog']/column[@id='id'] [@class='java.lang.Integer']
     * @param baseName локализация
     * @param id id таблицы. соответствует в описании таблиц /module/tables/table[@id='syslog'], в локализации соответствует table.syslog.column.id
     * @throws Exception 
     */
    public AbstractBGTableModelXML(Node moduleDoc, String baseName,
            String id) throws Exception {
        // ResourceBundle.getBundle throws MissingResourceException when the bundle is absent; a
        // null baseName passes a null bundle, which leaves the model without columns.
        this(moduleDoc, baseName != null
                ? ResourceBundle.getBundle(baseName)
                : null, id);
    }

    /**
     * Columns are built only when all three arguments are non-null and a matching table element
     * exists; otherwise the model has none.
     */
    public AbstractBGTableModelXML(Node moduleDoc, ResourceBundle rb,
            String tableId) throws Exception {
        super(tableId);
        
        if (rb != null && moduleDoc != null && tableId != null) {
            final Element table = XMLUtils.selectElement(moduleDoc,
                    "/module/tables/table[@id='" + tableId + "']");

            if (table != null) {
                // Every direct element child becomes a column in document order, so that order
                // fixes the column indexes.
                for (Node node = table.getFirstChild(); node != null; node = node
                        .getNextSibling()) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element col = (Element) node;

                        final String id = col.getAttribute("id");
                        String title;
                        // A missing title key, or any other lookup error, gives the placeholder
                        // "?" instead of failing the whole table.
                        try {
                            title = rb.getString(
                                    "table." + tableId + ".column." + id
                                            + ".title");
                        } catch (Exception ex) {
                            title = "?";
                        }
                        String widthProto = col.getAttribute("width");
                        String widthProtos[] = patternComma.split(widthProto);
                        int minWidth, prefferedWidth, maxWidth;
                        // Three values mean min, preferred and max, so "50, 100 ,200" gives 50,
                        // 100 and 200. With fewer values only the first is used, as preferred, and
                        // min and max become -1: "80,120" yields preferred 80.
                        if (widthProtos.length > 2) {
                            minWidth = Utils.parseInt(widthProtos[0]);
                            prefferedWidth = Utils.parseInt(widthProtos[1]);
                            maxWidth = Utils.parseInt(widthProtos[2]);
                        } else {
                            minWidth = -1;
                            prefferedWidth = Utils.parseInt(widthProtos[0]);
                            maxWidth = -1;
                        }

                        // Only the exact text "yes" turns editable or sortable on; any other
                        // value, or no attribute, means false.
                        String editableValue = col.getAttribute("editable");
                        String sortableValue = col.getAttribute("sortable");
                        String className = col.getAttribute("class");
                        String select = col.getAttribute("select");

                        Class<?> clazz;

                        if (className.length() > 0) {
                            try {
                                // An unknown class name falls back to Object, which the resolver
                                // treats as a plain string, after an error dialog; loading then
                                // continues with the remaining columns.
                                clazz = Class.forName(className);
                            } catch (ClassNotFoundException ex) {
                                clazz = Object.class;
                                ClientUtils.showErrorMessageDialog(ex);
                            }
                        } else {
                            clazz = Object.class;
                        }

                        // A non-empty select attribute makes an XPath column; otherwise the value
                        // is read from the attribute named by the id.
                        if (select != null && select.length() > 0) {
                            columns.add(new ExpCol(id, select, title, clazz,
                                    minWidth, prefferedWidth, maxWidth,
                                    "yes".equals(editableValue),
                                    "yes".equals(sortableValue)));
                        } else {
                            columns.add(new Col(id, title, clazz, minWidth,
                                    prefferedWidth, maxWidth,
                                    "yes".equals(editableValue),
                                    "yes".equals(sortableValue)));
                        }
                    }
                }
            }
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columns.get(columnIndex).clazz;
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column).title;
    }

    @Override
    public boolean isColumnSortable(int column) {
        return columns.get(column).sortable;
    }

    @Override
    public int getColumnPrefferedWidth(int column) {
        return columns.get(column).prefferedWidth;
    }

    @Override
    public int getColumnMinWidth(int column) {
        return columns.get(column).minWidth;
    }

    @Override
    public int getColumnMaxWidth(int column) {
        return columns.get(column).maxWidth;
    }

    @Override
    public int getColumnCount() {
        return this.columns.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column picks the row element and converts its value on every call; nothing is
        // cached, so each repaint parses the string again.
        return columns.get(columnIndex).getValue(rows.get(rowIndex));
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Writes back into the row element, so later getValueAt calls convert the new text.
        columns.get(columnIndex).setValue(rows.get(rowIndex), value);
    }
}
