package ru.seltevo.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.xml.NodeListElementIterator;

/**
 * Helpers for building, parsing, querying and serializing DOM documents and for reading XML as a
 * StAX stream.
 */
public class XMLUtils {
    protected final static String ELEMENT_NAME_ROW = "row";
    protected final static String ELEMENT_NAME_ITEM = "item";
    protected final static String ELEMENT_NAME_LIST = "list";

    protected final static Pattern slashPattern = Pattern.compile("/");


    public interface BGXMLEventReader extends XMLEventReader {
        // получить текущую вложенность (вложенный относительно рутового узла)
        public int getCurrentDepth();

        @Deprecated
        public Iterable<StartElement> newStartElementIterator(String path);

        public Iterable<StartElement> iterable(String path);

        public String getAttributeValue(StartElement element, String name);
        public Map<String, String> getAttributes(StartElement element);
    }

    public static final XMLInputFactory newXMLInputFactory() {
        XMLInputFactory xmlif = XMLInputFactory.newInstance();

        xmlif.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
        // External entities are not resolved, so a parsed stream cannot pull content from outside
        // the document.
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // состояние поддержки неймспейсов в обрабатываемых документах
        xmlif.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        // соседние текстовые события объединяются в одно событие CHARACTERS
        xmlif.setProperty(XMLInputFactory.IS_COALESCING, true);

        return xmlif;
    }

    public static final BGXMLEventReader newXMLEventReader(Reader reader) throws Exception {
        return newXMLEventReader(newXMLInputFactory(), reader);
    }

    public static final BGXMLEventReader newXMLEventReader(InputStream is) throws Exception {
        return newXMLEventReader(newXMLInputFactory(), is);
    }

    public static final BGXMLEventReader newXMLEventReader(XMLInputFactory xmlif, Reader reader) throws Exception {
        XMLEventReader xmlr = xmlif.createXMLEventReader(reader);

        return new BGXMLEventReaderImpl(xmlif, xmlr);
    }

    public static final BGXMLEventReader newXMLEventReader(XMLInputFactory xmlif, InputStream is) throws Exception {
        XMLEventReader xmlr = xmlif.createXMLEventReader(is);

        return new BGXMLEventReaderImpl(xmlif, xmlr);
    }

    /**
     * Создать пустой DOM-документ
     * @return
     */
    public static final Document newDocument() {
        try {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

            return docBuilder.newDocument();
        }
        catch (Exception ex) {
            throw new BGRuntimeException(ex);
        }
    }

    /**
     * Создать элемент
     * @param parent
     * @param name
     * @return
     */
    public static final Element createElement(Document parent, String name) {
        // The element becomes a direct child of the document, and a document can hold only one
        // root element.
        Element result = parent.createElement(name);
        parent.appendChild(result);
        return result;
    }

    public static Element createElement(Element parentElement, String name) {
        Element element = null;

        // Returns null instead of throwing when the parent or name is null.
        if (parentElement != null && name != null) {
            element = parentElement.getOwnerDocument().createElement(name);
            parentElement.appendChild(element);
        }

        return element;
    }

    /**
     * Создать элемент c поддержкой указанного пространства имён
     * @param parent
     * @param xmlns
     * @param name
     * @return
     */
    public static final Element createElementNS(Document parent, String xmlns, String name) {
        Element result = parent.createElementNS(xmlns, name);
        parent.appendChild(result);
        return result;
    }

    /**
     * Добавить строковое значение к элементу DOM
     * @param node
     * @param text
     */
    public static void createTextNode(Node node, String text) {
        if (node != null && text != null) {
            node.appendChild(node.getOwnerDocument().createTextNode(text));
        }
    }

    /**
     * Создать XML-узел по списку объектов
     * @param parentElement
     * @param name
     * @param list
     * @param clazz
     * @return
     * @throws java.lang.Exception
     */
    public static Element createListElement(Element parentElement, String name, List<?> list, Class<?> clazz) throws Exception {
        return createListElement(parentElement, name, list, clazz, null);
    }

    /**
     * Создать XML-узел по списку объектов
     * @param parentElement
     * @param name
     * @param list
     * @param clazz
     * @param fields
     * @return
     * @throws java.lang.Exception
     */
    public static Element createListElement(Element parentElement, String name, List<?> list, Class<?> clazz,
                                            String[] fields) throws Exception {
        return createListElement(parentElement, name, ELEMENT_NAME_ITEM, list, clazz, fields);
    }

    /**
     * Создать XML-узел по списку объектов. Для каждого объекта создаётся дочерний элемент,
     * в атрибутах которого записаны значения свойств объекта.
     * @param parentElement
     * @param name
     * @param itemName имя дочерних элементов
     * @param list
     * @param clazz
     * @param fields
     * @return
     * @throws java.lang.Exception
     */
    public static Element createListElement(Element parentElement, String name, String itemName, List<?> list,
                                            Class<?> clazz, String[] fields) throws Exception {
        Element listElement = null;

        if (parentElement != null && name != null) {
            listElement = createElement(parentElement, name);

            if (list != null) {
                // For array types each list item is expected to be a String[] mapped by position
                // onto the names in fields; extra strings are ignored, missing ones leave the
                // attribute unset, and items of any other type give empty elements.
                if (clazz.isArray()) {
                    for (Object object : list) {
                        Element itemElement = createElement(listElement, itemName);
                        if (object instanceof String[]) {
                            String[] strings = (String[]) object;
                            for (int index = 0; index < fields.length; index++) {
                                if (index < strings.length) {
                                    itemElement.setAttribute(fields[index], strings[index]);
                                }
                            }
                        }
                    }
                }
                else {
                    // With no fields, every public method of the class whose name starts with
                    // "get" is used, and each name loses those three characters before becoming
                    // an attribute; fields names are turned into getters, so "id" reads getId().
                    Method[] methods = clazz.getMethods();
                    if (fields != null && fields.length > 0) {
                        List<Method> methodList = new ArrayList<>();
                        for (String field : fields) {
                            String methodName = "get".concat(
                                field.substring(0, 1).toUpperCase()
                            ).concat(field.substring(1));

                            // getMethod throws NoSuchMethodException for an unknown field, which
                            // stops the whole call; it never returns null.
                            Method method = clazz.getMethod(methodName);
                            if (method != null) {
                                methodList.add(method);
                            }
                        }

                        methods = methodList.toArray(new Method[0]);
                    }

                    for (Object object : list) {
                        Element itemElement = createElement(listElement, itemName);
                        for (Method method : methods) {
                            String attrName = method.getName();
                            if (!attrName.startsWith("get") || attrName.length() <= 3) {
                                continue;
                            }
                            attrName = attrName.substring(3);
                            attrName = attrName.substring(0, 1).toLowerCase().concat(attrName.substring(1));

                            try {
                                // A getter that throws is skipped, leaving that attribute off; a
                                // null value is written as an empty string.
                                Object attrValue = method.invoke(object, (Object[]) null);
                                itemElement.setAttribute(attrName, (attrValue == null) ? "" : attrValue.toString());
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        return listElement;
    }

    /**
     * Добавить в указанный xml-элемент свойства с заданным id и titl-ом
     * @param node
     * @param id
     * @param title
     * @return
     */
    public static Element addListItem(Node node, int id, String title) {
        return addListItem(node, ELEMENT_NAME_ITEM, String.valueOf(id), title);
    }

    /**
     * Добавить в указанный xml-элемент свойства с заданным id и titl-ом
     * @param node
     * @param id
     * @param title
     * @return
     */
    public static Element addListItem(Node node, String id, String title) {
        return addListItem(node, ELEMENT_NAME_ITEM, id, title);
    }

    /**
     * Добавить в указанный xml-элемент свойства с заданным id и titl-ом
     * @param node
     * @param nameNode наименование ноды
     * @param id
     * @param title
     * @return
     */
    public static Element addListItem(Node node, String nameNode, String id, String title) {
        // The node must be an Element, or the cast fails.
        Element element = createElement((Element) node, nameNode);
        element.setAttribute("id", id);
        element.setAttribute("title", title);
        return element;
    }

    /**
     * Установить аттрибуты страничности
     * @param element
     * @param page
     */
    public static void setPageAttribute(Element element, Page page) {
        if (element != null && page != null) {
            element.setAttribute("recordCount", String.valueOf(page.getRecordCount()));
            element.setAttribute("pageCount", String.valueOf(page.getPageCount()));
            element.setAttribute("pageSize", String.valueOf(page.getPageSize()));
            element.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));
        }
    }

    /**
     * Установить аттрибут xml-узла
     * @param element
     * @param name
     * @param value
     */
    public static void setAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    /**
     * Преобразовать текстовый документ к DOM
     * @param data - входящий документ
     * @return - дом структура документа или null в случае ошибки
     */
    public static Document parseDocument(String data) {
        return parseDocument(new InputSource(new StringReader(data)));
    }

    public static Document parseDocument(byte[] data) {
        return parseDocument(new InputSource(new ByteArrayInputStream(data)));
    }

    public static Document parseDocument(byte[] data, ErrorShowType errorShowType) {
        return parseDocument(new InputSource(new ByteArrayInputStream(data)), errorShowType);
    }

    public static Document parseDocument(InputSource source) {
        return parseDocument(source, ErrorShowType.LOG);
    }

    /**
     * Преобразовать документ из потока ввода
     * @param source
     * @param errorShowType - способ отображения ошибки, возникшей при парсинге
     * @return
     */
    public static Document parseDocument(InputSource source, ErrorShowType errorShowType) {
        Document result = null;

        if (source != null) {
            try {
                DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
                dFactory.setNamespaceAware(true);
                dFactory.setValidating(false);
                // внешние сущности и DTD не загружаются
                dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

                result = docBuilder.parse(source);
            }
            catch (Exception ex) {
                // EXCEPTION rethrows; LOG logs the error and, like SILENT, returns null for a
                // document that cannot be parsed.
                switch (errorShowType) {
                    case LOG:
                        BGLogger.error("error parse xml-document", ex);
                        break;
                    case EXCEPTION:
                        throw new BGRuntimeException("error parse xml-document", ex);
                    case SILENT:
                    default:
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Разобрать XML документ
     * @param source
     * @param handler
     * @throws java.lang.Exception
     */
    public static void parseDocument(InputSource source, ContentHandler handler) throws Exception {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // внешние сущности и DTD не загружаются
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = saxParserFactory.newSAXParser();
        XMLReader parser = saxParser.getXMLReader();

        parser.setContentHandler(handler);
        parser.parse(source);
    }

    /**
     * Получить указанный элемент. Если он не существует - создать его
     * @param doc
     * @param elementName
     * @return
     */
    public static Element getElement(Document doc, String elementName) {
        return (Element) getNode(doc, elementName);
    }

    /**
     * Получить указанный узел. Если он не существует - создать
     * @param doc
     * @param nodeName
     * @return
     */
    public static Node getNode(Document doc, String nodeName) {
        Node node = null;

        if (doc == null) {
            return node;
        }

        NodeList list = doc.getElementsByTagName(nodeName);

        if ((list != null) && (list.getLength() > 0)) {
            node = list.item(0);
        }
        else {
            // A missing element is created under the root element, so the document must already
            // have one.
            node = doc.createElement(nodeName);
            doc.getDocumentElement().appendChild(node);
        }

        return node;
    }

    /**
     * Возвращает первый найденный по указанному expression элемент
     * @param node
     * @param expression
     * @return
     * @throws java.lang.Exception
     */
    public static Element selectElement(Node node, String expression) throws Exception {
        return (Element) selectNode(node, expression);
    }

    /**
     * Возвращает первую найденную по указанному expression ноду
     * @param node
     * @param expression
     * @return
     * @throws java.lang.Exception
     */
    public static Node selectNode(Node node, String expression) throws Exception {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        // The expression is compiled on every call, with a new XPath factory each time.
        XPathExpression xPathExpression = xPath.compile(expression);

        return (Node) xPathExpression.evaluate(node, XPathConstants.NODE);
    }


    /**
     * Возвращает все найденные по указанному expression элементы
     * @param element - ведущий элемент
     * @param expression - выражение поиска
     * @return
     */
    public static Iterable<Element> selectElements(Node element, String expression) {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();

        try {
            XPathExpression xPathExpression = xPath.compile(expression);
            NodeList nodeList = (NodeList) xPathExpression.evaluate(element, XPathConstants.NODESET);

            return XMLUtils.elements(nodeList);
        }
        catch (Exception ex) {
            // The cause is not passed on, so a bad expression shows up only as a bare runtime
            // exception.
            throw new BGRuntimeException();
        }
    }

    /**
     * Вернуть итератор на узлы которые есть в nodeList и являются типом Element
     * @param nodeList
     * @return
     */
    public static Iterable<Element> elements(final NodeList nodeList) {
        return new Iterable<Element>() {
            @Override
            public Iterator<Element> iterator() {
                return new NodeListElementIterator(nodeList);
            }
        };
    }

    /**
     * Возвращает текст ноды по указанному expression или null, если такой ноды нет
     * @param node
     * @param expression
     * @return
     * @throws java.lang.Exception
     */
    public static String selectText(Node node, String expression) throws Exception {
        return selectText(node, expression, null);
    }

    /**
     * Возвращает текст ноды по указанному expression или def значение, если такой ноды нет
     * @param node
     * @param expression
     * @param def
     * @return
     * @throws java.lang.Exception
     */
    public static String selectText(Node node, String expression, String def) throws Exception {
        Node result = selectNode(node, expression);

        return (result != null) ? result.getTextContent() : def;
    }

    /**
     * Получить указанный атрибут, если он определен для элемента element
     * @param element
     * @param name
     * @return
     */
    public static String getAttribute(Element element, String name) {
        return getAttribute(element, name, null);
    }

    /**
     * Получить указанный атрибут, если он определен для элемента element
     * @param element
     * @param name
     * @return
     */
    public static String getAttribute(Element element, String name, String def) {
        return (element != null && element.hasAttribute(name)) ? element.getAttribute(name) : def;
    }

    /**
     * Получить целочисленное значение атрибута или defaultValue, если его нет или оно не число
     * @param element
     * @param name
     * @param defaultValue
     * @return
     */
    public static int getAttributeIntValue(Element element, String name, int defaultValue) {
        int value = defaultValue;

        try {
            // A missing attribute gives parseInt a null, which throws and leaves the default in
            // place; a non-numeric value does the same.
            value = Integer.parseInt(getAttribute(element, name, null));
        }
        catch (Exception e) {
        }

        return value;
    }

    /**
     * With needEmpty false, attributes with empty values are left out of the map.
     */
    private static Map<String, String> attributesToMap0(final Element element, boolean needEmpty) {
        NamedNodeMap attributes = element.getAttributes();
        int size = attributes.getLength();
        Map<String, String> result = new HashMap<String, String>(size);
        for (int i = 0; i < size; i++) {
            Node attribute = attributes.item(i);
            String value = attribute.getNodeValue();
            String name = attribute.getNodeName();
            if (needEmpty) {
                result.put(name, value);
            }
            else {
            	if(value!=null && value.length()>0)
            		result.put(name, value);
            }
        }
        return result;
    }

    private static class ElementParameterMap extends ParameterMap {
        private Element element;
        private boolean needEmpty;
        private Map<String, String> data = null;

        public ElementParameterMap(Element element, boolean needEmpty) {
            assert(element != null);
            this.element = element;
            this.needEmpty = needEmpty;
        }

        /**
         * Until entrySet is first called, lookups read the element directly and treat an empty
         * attribute as missing no matter what needEmpty says; after that they use the copied map.
         */
        @Override
        public String get(final String key, final String def) {
            if (data != null) {
                String result = data.get(key);
                return (result != null) ? result : def;
            }
            else {
                assert element != null;
                String value = element.getAttribute(key);
                if (value != null && value.length() != 0) {
                    return value;
                }
                return def;
            }
        }

        @SuppressWarnings("synthetic-access")
		@Override
        public Set<Map.Entry<String, String>> entrySet() {
            if (data != null) {
                return data.entrySet();
            }
            else {
                // The attributes are copied once and the element reference dropped, so later
                // changes to the element are no longer seen.
                data = XMLUtils.attributesToMap0(element, needEmpty);
                element = null;
                return data.entrySet();
            }
        }
    }

    public static ParameterMap attributesToParameterMap(Element element, boolean needEmpty) {
        return new ElementParameterMap(element, needEmpty);
    }

    public static ParameterMap attributesToParameterMap(Element element) {
        return attributesToParameterMap(element, false);
    }

    /**
     *
     * @param node
     * @param os
     * @param encoding
     */
    public static void serialize(Node node, OutputStream os, String encoding) {
        serialize(node, new StreamResult(os), encoding, false);
    }

    /**
     *
     * @param node
     * @param result
     * @param encoding
     * @param indent
     */
    public static void serialize(Node node, Result result, String encoding, boolean indent) {
        serialize(node, result, getSerializeProperties(encoding, indent));
    }

    /**
     * Получение сериализованной ноды в строку
     * @param node
     * @param indent
     * @return
     */
    public static String serializeToString(Node node, boolean indent) throws Exception {
        StringWriter writer = new StringWriter();
        serialize(node, new StreamResult(writer), getSerializeProperties("UTF-8", indent));

        return writer.toString();
    }

    /**
     *
     * @param encoding
     * @param indent
     * @return
     */
    public static Properties getSerializeProperties(String encoding, boolean indent) {
        return getSerializeProperties(encoding, indent, false);
    }

    /**
     *
     * @param encoding
     * @param indent
     * @param omitXmlDeclaration
     * @return
     */
    public static Properties getSerializeProperties(String encoding, boolean indent, boolean omitXmlDeclaration) {
        Properties properties = new Properties();

        properties.put(OutputKeys.METHOD, "xml");
        if (indent) {
            properties.put(OutputKeys.INDENT, "yes");
            // Both vendor keys are set so the four-space indent works on either Xalan-derived
            // transformer.
            properties.put("{http://xml.apache.org/xslt}indent-amount", "4");
            properties.put("{http://xml.apache.org/xalan}indent-amount", "4");
        }
        if (encoding != null) {
            properties.put(OutputKeys.ENCODING, encoding);
        }
        if (omitXmlDeclaration) {
            properties.put(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }

        return properties;
    }

    /**
     *
     * @param node
     * @param result
     * @param properties
     */
    public static void serialize(Node node, Result result, Properties properties) {
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperties(properties);
            transformer.transform(new DOMSource(node), result);
        }
        catch (FactoryConfigurationError | TransformerFactoryConfigurationError e) {
            throw new BGRuntimeException("xml serialize: error transformer factory: " + e.toString(), e);
        }
        catch (TransformerException e) {
            throw new BGRuntimeException("xml serialize: transformer error: " + e.toString(), e);
        }
        catch (Exception e) {
            throw new BGRuntimeException("xml serialize: fatal error: " + e.toString(), e);
        }
    }

    /**
     * Заменяет недопустимые в XML символы в значениях атрибутов и узлов
     * @param el
     */
    public static void prepareElementToSerialize(Node el) {
        StringBuilder buf = new StringBuilder(100);
        int size = 0;
        NamedNodeMap map = el.getAttributes();
        if (map != null) {
            size = map.getLength();
            for (int i = 0; i < size; i++) {
                Node node = map.item(i);
                String nodeValue = node.getNodeValue();
                // Attribute values are rewritten in place, so the node tree itself changes.
                node.setNodeValue(prepareString(buf, nodeValue));
            }
        }
        if (el.getNodeValue() != null) {
            el.setNodeValue(prepareString(buf, el.getNodeValue()));
        }
        NodeList childs = el.getChildNodes();
        size = childs.getLength();
        for (int i = 0; i < size; i++) {
            Node child = childs.item(i);
            prepareElementToSerialize(child);
        }

    }

    /**
     * Заменяет недопустимые в XML символы на \\u и код символа
     * @param buf
     * @param nodeValue
     * @return
     */
    public static String prepareString(StringBuilder buf, String nodeValue) {
        // The shared buffer is cleared first, so one builder can be reused across calls.
        buf.setLength(0);
        int ich;
        for (int j = 0; j < nodeValue.length(); j++) {
            char ch = nodeValue.charAt(j);
            ich = ch;
            // A Java char never exceeds 0xFFFF, so the supplementary range cannot match and each
            // half of a surrogate pair falls into the else branch.
            if (
                (ich == 9)                      //   #x9
                    || (ich == 10)                      //   #xA
                    || (ich == 13)                      //   #xD
                    || (ich >= 0x20) && (ich <= 0xD7FF) //   [#x20-#xD7FF]
                    || (ich >= 0xE000) && (ich <= 0xFFFD) //   [#xE000-#xFFFD]
                    || (ich >= 0x10000) && (ich <= 0x10FFFF) //   [#x10000-#x10FFFF]
                ) {
                buf.append(ch);
            }
            else {
                buf.append("\\u");
                buf.append(ich);
            }
        }
        return buf.toString();
    }

    /**
     * XSLT-преобразование документа
     * @param xml
     * @param xslt
     * @param res
     * @param enc
     */
    public static void transform(Source xml, Source xslt, Result res, String enc)
        throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer(xslt);
        if (enc != null)
            transformer.setOutputProperty(OutputKeys.ENCODING, enc);
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(xml, res);
    }

    /**
     * Заменяет недопустимые в XML символы на \\u и код символа.
     * Если таких символов нет, возвращает исходную строку
     * @param buf
     * @param value
     * @return
     */
    public static String escapeXmlNotValid(StringBuilder buf, String value) {
        int ich;
        char ch;
        boolean was = false;

        // With no buffer given, one is made with a little room beyond the input length.
        if (buf == null) {
            buf = new StringBuilder(value.length() + 10);
        }
        else
            buf.setLength(0);

        for (int j = 0; j < value.length(); j++) {
            ch = value.charAt(j);
            ich = ch;
            if (
                (ich >= 0x20) && (ich <= 0xD7FF) // [#x20-#xD7FF]
                    || (ich == 9) //   #x9
                    || (ich == 10) //   #xA
                    || (ich == 13) //   #xD
                    || (ich >= 0xE000) && (ich <= 0xFFFD) //   [#xE000-#xFFFD]
                    || (ich >= 0x10000) && (ich <= 0x10FFFF) //   [#x10000-#x10FFFF]
                ) {
                if (was)
                    buf.append(ch);
            }
            else {
                if (!was) {
                    was = true;
                    // The valid prefix is copied only at the first invalid character, so strings
                    // with none cost no copying.
                    buf.append(value, 0, j);
                }
                buf.append("\\u");
                buf.append(ich);
            }
        }

        // Returning the same instance lets callers check for a change by reference.
        if (!was) // недопустимых символов нет - возвращаем исходную строку
            return value;

        return buf.toString();
    }

    /**
     * Представляет строку в виде узлов <row text="{@link String}">...</row>
     *
     * @param node
     * @param str
     */
    public static void stringToLines(Element node, String str) {
        if (Utils.isEmptyString(str)) {
            return;
        }
        // Each line becomes its own row element; a trailing newline adds no empty row, because
        // split drops trailing empty strings.
        String[] lines = str.split("\n");
        for (int i = 0; i < lines.length; i++) {
            Element row = XMLUtils.createElement(node, XMLUtils.ELEMENT_NAME_ROW);
            row.setAttribute("text", lines[i]);
        }
    }

    /**
     * Режим отображения ошибки во время парсинга
     */
    public static enum ErrorShowType {
        LOG, EXCEPTION, SILENT
    }

    /**
     * Оболочка для {@link XMLStreamReader} позволяет представить все атрибуты текущего тега в виде {@link Map}
     */
    public static class XMLStreamReaderParameterMap
        extends ParameterMap.DefaultParameterMap {
        public XMLStreamReaderParameterMap() {
            super(new HashMap<String, String>());
        }

        /**
         * Keeps one map for reuse: clearing it first means it holds only the current tag's
         * attributes, keyed by local name with no prefix.
         */
        public void read(XMLStreamReader reader) {
            data.clear();
            for (int i = 0, size = reader.getAttributeCount(); i < size; i++) {
                data.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
            }
        }
    }

    /**
     * Оболочка для {@link XMLEventReader} позволяет представить все атрибуты текущего тега в виде {@link Map}
     */
    public static class XMLEventReaderParameterMap
        extends ParameterMap.DefaultParameterMap {
        public XMLEventReaderParameterMap() {
            super(new HashMap<String, String>());
        }

        public void read(StartElement element) {
            data.clear();
            Iterator<?> i = element.getAttributes();
            while (i.hasNext()) {
                Attribute attr = (Attribute) i.next();
                data.put(attr.getName().getLocalPart(), attr.getValue());
            }
        }
    }

}
