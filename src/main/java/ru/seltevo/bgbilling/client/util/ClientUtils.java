/*
 * Static helpers shared by the Swing billing client: confirmation, message and error dialogs;
 * filling JList and combo-box models from server XML or JSON and restoring their selection;
 * reading ids from tables, lists and combos; saving files and opening browsers, files and
 * terminals; and keeping tree expansion, icons, resource bundles and module descriptors at hand.
 * Error reporting converges on showErrorMessageDialog, which checkStatus, getStatus and the
 * loaders call when a response or resource fails. State kept between calls is the icon cache here
 * and the module.xml documents cached in ClientSetup. Lists and combos must be filled before the
 * selection helpers run, since those search the current model. getListSelectedItemtoString reads
 * the selected flags that those helpers set.
 */
package ru.seltevo.bgbilling.client.util;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.table.BGTable;

import com.sun.xml.ws.fault.ServerSOAPFaultException;

import jakarta.xml.ws.soap.SOAPFaultException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.EditorTextField;
import ru.seltevo.bgbilling.client.common.ErrorDialog;
import ru.seltevo.bgbilling.client.common.table.tree.DefaultTreeTableModel;
import ru.seltevo.bgbilling.client.common.table.tree.JTreeTable;
import ru.seltevo.bgbilling.client.runner.BGClientRunnerUtil;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.ListItem;

public class ClientUtils
{

    /**
     * JOptionPane gives Yes and OK the same value, 0, so the comparison is true exactly when the
     * user presses Yes. No or closing the window gives false. The parent is the shared root frame,
     * so the dialog is not tied to any open window.
     */
    public static boolean confirm(final String message, final String title) {
        return JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message, title,
                JOptionPane.YES_NO_OPTION);
    }

    public static boolean confirmDelete(final Object what) {
        return confirmDelete(what, true);
    }

    /**
     * Only the title is shown for IdTitle values. Anything else goes through String.valueOf, so
     * null reads as "null". Example: an IdTitle titled Tariff A with useQuotes true asks about
     * "Tariff A" in quotes.
     */
    public static boolean confirmDelete(final Object what, boolean useQuotes) {
        String txt = what instanceof IdTitle idTitle ? idTitle.getTitle() : String.valueOf(what);
        String msg = useQuotes ? "\"" + txt + "\"" : txt;
        return confirm("Вы уверены, что хотите удалить " + msg + "?", "Удаление");
    }

    /**
     * setOptions replaces the default OK button with a single close button, whose listener hides
     * the dialog. The dialog from createDialog is modal, so setVisible(true) blocks until it is
     * hidden, and dispose then frees the window. The plain message, warning and error-text helpers
     * below all funnel through here.
     */
    public static void showDialog(final Object message, final String title, final int messageType) {
        JButton button = new JButton("Закрыть");
        JOptionPane optionPane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION);
        optionPane.setOptions(new JButton[] { button });
        JDialog dialog = optionPane.createDialog(JOptionPane.getRootFrame(), title);
        button.addActionListener(e -> dialog.setVisible(false));
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * The read-only area is 20 rows by 50 columns inside a scroll pane, so long text scrolls
     * instead of growing the dialog.
     */
    public static void showScrollMessageDialog(String message, String title) {
        JTextArea text = new JTextArea(20, 50);
        text.setEditable(false);
        text.setText(message);
        text.setMargin(new Insets(3, 3, 3, 3));
        showDialog(new JScrollPane(text), title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessageDialog(Object message, String title) {
        showDialog(message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessageDialog(Object message) {
        showMessageDialog(message, "Сообщение");
    }

    public static void warning( String message, String title) {
        showDialog( message, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A null message is passed to the dialog as it is. Any other text becomes a read-only 5x50
     * text area in a scroll pane, so it can be selected and copied.
     */
    public static void showErrorMessageDialog(String message, String title) {
        Object object = message;
        if (message != null) {
            BGTextArea textArea = new BGTextArea(5, 50);
            textArea.setText(message);
            textArea.setEditable(false);
            object = new JScrollPane(textArea);
        }
        showDialog(object, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorMessageDialog(String message) {
        showErrorMessageDialog(message, "Ошибка");
    }

    /**
     * The display path is chosen by exception type. Server SOAP faults are trimmed and shown at
     * once. BGMessageException is shown at once with message left null, so the tail is skipped.
     * Every other throwable gets its text from the cause, the localized text, the plain text or
     * the class name, and that text is then shown later on the event thread.
     */
    public static void showErrorMessageDialog(final Throwable e) {
        String message = null;

        if (e instanceof ServerSOAPFaultException)
        {
            ServerSOAPFaultException serverSOAPFaultException = (ServerSOAPFaultException) e;
            message = serverSOAPFaultException.getMessage();
            // strip the generic client prefix
            if (message.startsWith("Client received SOAP Fault from server: "))
            {
                // The prefix is exactly 40 characters long, so substring(40) keeps only the
                // server's own text. Example: "Client received SOAP Fault from server: Balance too
                // low" becomes "Balance too low".
                message = message.substring(40);
            }

            // strip the server log hint
            String last = " Please see the server log to find more detail regarding exact cause of the failure.";
            // The suffix is cut by its length, so the message ends where the server's text ends.
            if (message.endsWith(last))
            {
                message = message.substring(0, message.length() - last.length());
            }

            showErrorMessageDialog(message);
            return;
        }

        // For other SOAP faults the cause's text is preferred over the fault's own message, and
        // the cause's class name is used when both are empty.
        if (e instanceof SOAPFaultException) {
            SOAPFaultException soapFaultException = (SOAPFaultException) e;
            Throwable throwable = e.getCause();
            if (throwable != null) {
                message = throwable.getLocalizedMessage();
                if (Utils.isEmptyString(message))
                    message = throwable.getMessage();
            }

            if (Utils.isEmptyString(message)) {
                message = soapFaultException.getMessage();

                if (Utils.isEmptyString(message))
                    message = e.getCause().getClass().getName();
            }
        }
        else if (e instanceof BGMessageException)
        {
            // message stays null in this branch, so the deferred display below is skipped and this
            // dialog is the only one shown.
            showErrorMessageDialog(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage());
        }
        else {
            // Fallback chain: localized message, then plain message, then class name, so this
            // branch never leaves message empty.
            message = e.getLocalizedMessage();

            if (Utils.isEmptyString(message))
                message = e.getMessage();

            if (Utils.isEmptyString(message))
                message = e.getClass().getName();
        }

        if (message != null) {
            // A "#@!" prefix marks text for the plain scrolling error dialog. The three marker
            // characters are cut off and the dialog is shown immediately, not through invokeLater.
            if (message.startsWith("#@!")) {
                showErrorMessageDialog(message.substring(3));
            } else {
                final String message0 = message;

                // The rest runs later on the event dispatch thread, so this method can return
                // before anything is shown. message0 is a final copy because the anonymous
                // Runnable can capture only effectively final locals.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Business errors get a simple message box. They are recognised by type,
                        // by the BGMessageException class-name prefix in the text, or by the
                        // cause's text naming BGMessageException or BGIllegalAccessException.
                        // Everything else opens ErrorDialog with the full stack trace.
                        if ((e instanceof BGMessageException)
                                || (e instanceof Exception 
                                        && message0.startsWith("ru.seltevo.bgbilling.common.BGMessageException:"))
                                || (e.getCause() != null && e.getCause().toString().contains("BGMessageException"))
                                || (e.getCause() != null && e.getCause().toString().contains("BGIllegalAccessException"))) 
                        {
                            StringBuilder buf = new StringBuilder();
                            // An error whose text is just "ok", in any letter case and with
                            // surrounding blanks, is treated as success and shown as an
                            // information box.
                            if (message0.trim().equalsIgnoreCase("ok")) {
                                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Успешно", "Ok",
                                        JOptionPane.INFORMATION_MESSAGE);
                                return;
                            }

                            if(message0.startsWith("ru.seltevo.bgbilling.common.BGMessageException:"))
                            {
                                // The qualified class-name prefix is cut off and the remainder
                                // trimmed, so only the server's sentence remains. Text in this
                                // form is not wrapped.
                                buf.append(message0.substring("ru.seltevo.bgbilling.common.BGMessageException:".length()).trim());
                            }
                            else
                            {
                                buf.append(message0);
                                // Wraps long text into lines of about 100 characters. The loop
                                // checks a point 100 characters ahead and looks back from it for a
                                // space within the last 99 characters; if one is found a newline
                                // goes before it, otherwise a break is forced at pos. After a soft
                                // break pos moves back to the newline, so the next check lands 100
                                // characters after it.
                                if(buf.length() > 100)
                                {
                                    for(int pos=100; pos<buf.length(); pos+=100)
                                    {
                                        int index = buf.lastIndexOf(" ", pos);
                                        // index > pos-99 keeps the break inside the current
                                        // window. pos < 100000 stops soft breaks on huge texts,
                                        // which then get hard breaks every 100 characters.
                                        if(index>1 && index>pos-99 && pos<100000)
                                        {
                                            buf.insert(index, '\n');
                                            pos=index;
                                            if(( pos  +100) > buf.length() )
                                            {
                                                // When fewer than 100 characters remain after the
                                                // break, spaces are inserted right after the newline
                                                // to push the short last line right. Example: a
                                                // 160-character buffer broken at 120 leaves 40, so
                                                // (100-40)/1.4 = 42.8, which truncates to 42 spaces.
                                                int spaceCount = (int) ((100-(buf.length()-pos))/1.4);
                                                for(int i=0; i<spaceCount; i++)
                                                {
                                                    buf.insert(index+1, " ");
                                                }
                                            }
                                        }
                                        else
                                            buf.insert(pos, '\n');
                                    }
                                }
                            }
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), buf.toString(),
                                    "Ошибка", JOptionPane.ERROR_MESSAGE);
                        } 
                        else 
                        {
                            // ErrorDialog receives the stack trace as text along with the chosen
                            // message, and the trace is also printed to standard error.
                            new ErrorDialog(BGException.printStackTraceToString(e), message0)
                            .showDialog();
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true when the response may be used, which covers any status other than "error",
     * including a missing attribute, which DOM reports as an empty string. An "error" status with
     * content shows the server message and gives false. A "message" status shows the text in a
     * scrolling area and gives true. A null document gives false, and so does an exception, after
     * it is shown.
     */
    public static boolean checkStatus(final Document doc) {
        boolean result = false;
        if (doc == null) {
            result = false;
        } else {
            try {
                Element data;
                data = doc.getDocumentElement();
                if (!"data".equals(data.getNodeName()))
                    data = XMLUtils.selectElement(doc, "/data");

                String status = data.getAttribute("status");
                // "error" and "message" are acted on only when data has child nodes, which
                // Utils.getMessage reads the text from. An empty error element falls through to
                // the success branch.
                if (status.equals("error") && data.hasChildNodes()) {
                    showErrorMessageDialog(Utils.getMessage(doc));
                } else if (status.equals("message") && data.hasChildNodes()) {
                    JTextArea message = new JTextArea(7, 50);
                    message.setMargin(new Insets(5, 5, 5, 5));
                    message.setText(Utils.getMessage(doc));
                    showMessageDialog(new JScrollPane(message));
                    result = true;
                } else {
                    result = true;
                }
            } catch (Exception ex) {
                showErrorMessageDialog(ex);

            }
        }
        return result;
    }

    /**
     * Silent variant of checkStatus: nothing is shown for an error status, and a missing status
     * attribute counts as "ok". Only an exception while reading shows a dialog.
     */
    public static boolean getStatus(Component component, Document doc) {
        if (doc == null)
            return false;

        try {
            Element data = XMLUtils.selectElement(doc, "/data");
            String status = XMLUtils.getAttribute(data, "status", "ok");
            if (status.equals("error") && data.hasChildNodes()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            showErrorMessageDialog(ex);
            return false;
        }
    }

    /**
     * Cache shared by every icon lookup, keyed by the path exactly as requested, with or without
     * extension. It holds both found icons and misses. A stored null cannot be told from an absent
     * key, so misses looked up with nonNull false are resolved again on each call.
     */
    private static Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

    /**
     * Empty placeholder returned instead of null. It is one shared instance, so a change to it is
     * seen by every caller that received it.
     */
    public static final ImageIcon nullIcon = new ImageIcon();
    /*
      * Возвращает ImageIcon из папки img с указанным именем.
      * Если указанного файла нет, возвращается пустая иконка (nullIcon).
      */
    public static ImageIcon getIcon(String name)
    {
        return getIcon("img", name, true);
    }

    /**
     * Paths ending in .png or .gif are loaded as given. Any other path is tried with .png
     * appended, then with .gif. Paths starting with "/" resolve from the classpath root, others
     * relative to this class's package. Example: "/img/save" finds "/img/save.png" if present,
     * else "/img/save.gif".
     */
    public static ImageIcon getIconByPath(String path, boolean nonNull)
    {
        ImageIcon result = icons.get(path);
        if (result == null)
        {
            URL url;
            if(path.endsWith(".png") || path.endsWith(".gif"))
            {
                url = ClientUtils.class.getResource(path);
            }
            else
            {
                url = ClientUtils.class.getResource(path + ".png");

                if(url == null)
                {
                    url = ClientUtils.class.getResource(path + ".gif");
                }
            }

            result = (url == null) ? (nonNull ? nullIcon : null) : new ImageIcon(url);
            icons.put(path, result);
        }
        return result;
    }

    /*
      * Возвращает ImageIcon с указанным именем из пакета packageicon.
      * Если указанного файла нет, возвращается пустая иконка (nullIcon) при nonNull, иначе null.
      * packageicon - java-подобный пакет для указания файла иконки
      *         вида: subdir.img например "ru.seltevo.bgbilling.client"
      */
    public static ImageIcon getIcon(String packageicon,String name, boolean nonNull) {
        // The package name becomes a folder path with leading and trailing slashes: "a.b.icons"
        // with "add" gives "/a/b/icons/add". getIcon(name) passes "img", giving "/img/name". A
        // null package leaves the bare name, which then resolves relative to this class's package.
        String path;

        if (packageicon == null)
            path = "";
        else
            path = "/" + packageicon.replace('.', '/') + "/";
        return getIconByPath(path + name, nonNull);
    }

    /*
      * Возвращает имя ResourceBundle относительно пакета, в котором
      * находится класс указанного объекта
      */
    public static String getRBName(Object obj) {
        // Example: an object of class a.b.Panel gives "a.b.setup". getModuleDoc(String) and
        // getValueFromResourceBundle accept names in this form.
        return obj.getClass().getPackage().getName() + ".setup";
    }

    /*
      * Возвращает имя ResourceBundle относительно пакета, в котором
      * находится указанный класс
      */
    public static String getRBName(Class<?> clazz) {
        return clazz.getPackage().getName() + ".setup";
    }

    /**
     * Возвращает целочисленный id из выбранной строки таблицы.
     */
    public static int getRowId(BGTable table) {
        // Shows "Выберите строку!" when no row is selected and reads the "id" column. The text is
        // then turned into an int by Utils.parseInt.
        return Utils.parseInt(ClientUtils.getRowId(table, "Выберите строку!", "id"));
    }

    /**
     * Возвращает id выбранной строки таблицы.
     * 
     * В случае если строка не выбрана и аргумент msg не равен null, выводит
     * диалог с сообщением об ошибке, в противном случае сообщение не
     * отображается.
     */
    public static String getRowId(BGTable table, String msg, String col) {
        String id = null;
        int selectRowIndex = table.getSelectedRow();
        if (selectRowIndex == -1) {
            if (msg != null)
                showErrorMessageDialog(msg);
        } else {

            // Selection indexes are in view order, which differs from model rows once a sorter or
            // filter is active. The index is therefore converted before the id is read from the
            // model.
            if (table.getRowSorter() != null)
            {
                selectRowIndex = table.getRowSorter().convertRowIndexToModel(selectRowIndex);
            }

            if (col == null)
                col = "id";

            id = table.getRowId(selectRowIndex, col);
        }
        return id;
    }

    public static void buildList(JList<BGUListItem> list, Node node) {
        // A fresh model is built and installed on the list, replacing its current model.
        buildList(list, new DefaultListModel<BGUListItem>(), node, null);
    }

    public static void buildList(BGControlPanelListSelect list, Node node) {
        buildList(list.getList(), list.getListModel(), node, null);
    }

    public static void buildList(JList<BGUListItem> list, DefaultListModel<BGUListItem> model, Node node) {
        buildList(list, model, node, null);
    }

    /**
     * Each item takes the element's id and title. Its selected flag is read through
     * Utils.parseBoolean, with "false" used when the attribute is absent. setData then replaces
     * the list's whole content.
     */
    public static void buildList(BGUList<BGUListItem> list, Iterable<Element> iterable) {
        List<BGUListItem> data = new ArrayList<>();
        for(Element itemElement : iterable) {
            BGUListItem listItem = new BGUListItem(itemElement.getAttribute("id"), itemElement.getAttribute("title"));
            listItem.setSelected(Utils.parseBoolean(XMLUtils.getAttribute(itemElement, "selected", "false")));
            data.add(listItem);
        }
        list.setData(data);
    }

    public static void buildList(BGControlPanelListSelect list, Node node, String defaultValue) {
        buildList(list.getList(), list.getListModel(), node, defaultValue);
    }

    public static void buildList(JList<BGUListItem> list, Node node, String defaultValue) {
    	buildList(list, new DefaultListModel<BGUListItem>(), node, defaultValue);
    }
    
    /**
     * Если не надо показывать Default'ное значение, то лучше в defaultValue
     * передавать null, а не -1, т.к. это значение может быть в выходных данных
     */
    public static void buildList(JList<BGUListItem> list, DefaultListModel<BGUListItem> model,
			Node node, String defaultValue) {
    	
        // The comma-separated ids become the default list, so "3,7" gives ["3","7"]. A null
        // default turns into one empty string, which only matches an item whose id attribute is
        // empty.
        List<String> defaultValueList = new ArrayList<String>();
    	if (defaultValue == null) {
    		defaultValue = "";
    	}
        Arrays.stream(defaultValue.split(",")).forEach(s -> {
            defaultValueList.add(s);
        });    	

    	buildMultiList(list, model, node, defaultValueList);
    }
    
    /**
     * Rebuilds the model from every element child of node. Each child becomes a BGUListItem that
     * carries all its XML attributes, takes its title and numeric id from them, and is flagged
     * selected when a selected attribute exists. Items whose id equals one of defaultValues are
     * also flagged and added to the list's selection model.
     */
    public static void buildMultiList(JList<BGUListItem> list,
			DefaultListModel<BGUListItem> model, Node node, List<String> defaultValues) {
        
    	// A null list returns before the model is cleared, so the model keeps its old content.
    	if (list == null)
            return;

        model.clear();
        
        List<Integer> defaultItems = new ArrayList<>();
        
        if (node != null && node.hasChildNodes()) {
            // i counts element children only, so it equals the item's index in the freshly cleared
            // model and can be used for the selection below.
            int i = 0;
            for (Element item : XMLUtils.elements(node.getChildNodes())) {
                String item_name = XMLUtils.getAttribute(item, "title", null);
                String selected = XMLUtils.getAttribute(item, "selected", null);

                BGUListItem bgItem = new BGUListItem();
                bgItem.setTitle(item_name);
                // Only the attribute's presence matters: selected="false" still marks the item.
                bgItem.setSelected(selected != null);
                NamedNodeMap map = item.getAttributes();
                for (int j = 0; j < map.getLength(); j++) {
                    Node attr = map.item(j);
                    bgItem.setAttribute(attr.getNodeName(), attr.getNodeValue());

                    if ("id".equals(attr.getNodeName())) {
                        bgItem.setId(Utils.parseInt(attr.getNodeValue()));
                    }

                }
                model.addElement(bgItem);

                String key = (String)bgItem.getAttribute("id");
                if (defaultValues != null && key != null) {
                	for (String value : defaultValues) {
                		// Ids are compared as text, so "07" does not match an item with id "7".
                		// Duplicates in defaultValues add the same index twice, which selects it
                		// just once.
                		if (value.equals(key)) {
                			bgItem.setSelected(true);
                			defaultItems.add(i);
                		}
                	}
                }
                i++;
            }

        }
        // Setting a JList's model clears its selection. The model is therefore installed, only
        // when it differs, before the default selection is applied.
        if (model != list.getModel())
        	list.setModel(model);
        
        list.updateUI();
        
        // addSelectionInterval keeps earlier selections, so every default item ends up selected
        // together.
        for (Integer item : defaultItems) {
        	list.getSelectionModel().addSelectionInterval(item, item);
        }
    }
    
    /**
     * Collects only titles. Elements without a title add null entries, so positions still line up
     * with the element children.
     */
    public static List<String> buildList(Node node) {
    	List<String> result = new ArrayList<String>();
        
        if (node != null && node.hasChildNodes()) {
            for (Element item : XMLUtils.elements(node.getChildNodes())) {
                String item_name = XMLUtils.getAttribute(item, "title", null);
                result.add(item_name);
            }
        }
        return result;
    }    

    /**
     * A new model is always installed, so earlier selection is lost. Each ListItem is copied into
     * a BGUListItem by id and title only.
     */
    public static void buildList(JList<BGUListItem> jlist, List<? extends ListItem> list)
    {
        if (jlist == null)
            return;


        DefaultListModel<BGUListItem> model = new DefaultListModel<>();
        for (ListItem bgItem : list) {
            model.addElement(new BGUListItem(bgItem.getId(), bgItem.getTitle()));
        }
        jlist.setModel(model);
    }


    /**
     * возможны варианты когда список может содержать список selected_id
     * 
     * @param list
     *        - список из которого выбираются элементы
     * @param selected_id
     *        - если содержит один идетификатор выбирается один элемент
     */
    public static void setListSelection(JList<BGUListItem> list, String selected_id) {
      setListSelection(list, Utils.toIntegerList(selected_id));
    }

    /**
     * First clears the selected flags and the list selection for every item. Then, for each wanted
     * id, only the first item carrying it is selected. Ids with no item are ignored, and a null id
     * list leaves everything cleared. Example: ids [4,9] over items with ids 1,4,9 select rows 1
     * and 2.
     */
    public static void setListSelection(JList<BGUListItem> list, List<Integer> selectedIds) {
        if (list == null)
            return;

        ListModel<BGUListItem> model = list.getModel();
        int size = model.getSize();
        BGUListItem bgItem;

        for (int i = 0; i < size; i++) {
            bgItem = model.getElementAt(i);
            bgItem.setSelected(false);
        }
        // Both the flags read by getListSelectedItemtoString and the view selection are reset, so
        // they stay in agreement.
        list.removeSelectionInterval(0, size);

        if (selectedIds != null) {
            for (Integer id : selectedIds) {
                for (int i = 0; i < size; i++) {
                    bgItem = model.getElementAt(i);
                    if (bgItem.getId() == id.intValue()) {
                        list.addSelectionInterval(i, i);
                        bgItem.setSelected(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Устанавливает в списке элемент с идентификатором selectedId, если он
     * найден, в противном случае элемент с идентификатором defaultId
     * 
     * @param list
     * @param selectedId
     * @param defaultId
     */

    public static void setListSelection(JList<? extends IdTitle> list, int selectedId, int defaultId) {
        if (list == null)
            return;

        ListModel<? extends IdTitle> model = list.getModel();
        int size = model.getSize();
        int defaultItem_index = -1;
        int item_index = -1;
        // The scan stops at the first item with selectedId. defaultItem_index keeps the last item
        // matching defaultId seen before that point. Example: with ids 5,2,9 and defaultId 2,
        // selectedId 9 selects index 2 and selectedId 4 selects index 1.
        for (int i = 0; i < size; i++) {
            IdTitle bgItem = model.getElementAt(i);
            if (bgItem.getId() == selectedId) {
                item_index = i;
                break;
            } else if (bgItem.getId() == defaultId) {
              defaultItem_index = i;
            }
        }

        // When neither id is present, the current selection is left as it is.
        if (defaultItem_index <= -1 & item_index <= -1)
        {
          return;
        }

        list.setSelectedIndex(item_index > -1 ? item_index : defaultItem_index);
        // Scrolls the chosen row into view inside an enclosing scroll pane.
        list.ensureIndexIsVisible(item_index > -1 ? item_index : defaultItem_index);
    }

    /**
     * Same search as the id-based version, but keys are compared with equals, so a null
     * selectedKey or defaultKey never matches.
     */
    public static void setKeyValueListSelection(JList<? extends KeyValue> list, String selectedKey, String defaultKey) {
      if (list == null)
        return;

      ListModel<? extends KeyValue> model = list.getModel();
      int size = model.getSize();
      int defaultItem_index = -1;
      int item_index = -1;
      for (int i = 0; i < size; i++) {
        KeyValue bgItem = model.getElementAt(i);
        if (bgItem.getKey().equals(selectedKey)) {
          item_index = i;
          break;
        } else if (bgItem.getKey().equals(defaultKey)) {
          defaultItem_index = i;
        }
      }

      if (defaultItem_index <= -1 & item_index <= -1)
      {
        return;
      }

      list.setSelectedIndex(item_index > -1 ? item_index : defaultItem_index);
      list.ensureIndexIsVisible(item_index > -1 ? item_index : defaultItem_index);
    }

    /**
     * Elements lacking both id and title attributes are skipped, and the rest keep their id as a
     * string. DefaultComboBoxModel selects the first element it receives, so the first item stays
     * selected if no id equals selected. If several ids match, the last one wins.
     */
    public static DefaultComboBoxModel<ComboBoxItem> buildComboBox(Node node, String selected, String idName, String titleName)
    {
        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();
        if (node != null && node.hasChildNodes())
        {
            for(Element item : XMLUtils.elements(node.getChildNodes()))
            {
                String item_id = XMLUtils.getAttribute(item, idName, null);
                String item_title = XMLUtils.getAttribute(item, titleName, null);

                if( item_id == null && item_title == null )
                    continue;

                ComboBoxItem comboBoxItem = new ComboBoxItem(item_id, item_title);
                model.addElement(comboBoxItem);
                if(selected != null && selected.equals(item_id))
                {
                    model.setSelectedItem(comboBoxItem);
                }

            }
            return model;
        }
        return model;
    }

    /**
     * A missing id reads as -1 and a missing title as null, and items with a negative id and no
     * title are skipped. Selection compares the int id, so selected -1 picks a titled item that
     * has no id. As in the XML version, the first item stays selected when nothing matches.
     */
    public static DefaultComboBoxModel<ComboBoxItem> buildComboBox(JSONArray array, int selected, String idName, String titleName)
    {
        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();
        if (array != null && !array.isEmpty())
        {
            for(int i=0; i<array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);

                int item_id = item.optInt(idName, -1);
                String item_title = item.optString(titleName, null);

                if( item_id < 0 && item_title == null )
                    continue;

                ComboBoxItem comboBoxItem = new ComboBoxItem(item_id, item_title);
                model.addElement(comboBoxItem);
                if(selected == item_id)
                {
                    model.setSelectedItem(comboBoxItem);
                }

            }
            return model;
        }
        return model;
    }

    public static DefaultComboBoxModel<ComboBoxItem> buildComboBox(Node node, String selected)
    {
        return buildComboBox(node, selected, "id", "title");
    }

    public static DefaultComboBoxModel<ComboBoxItem> buildComboBox(JSONArray array, int selected)
    {
        return buildComboBox(array, selected, "id", "title");
    }

    public static DefaultComboBoxModel<ComboBoxItem> buildComboBoxWithDefault(Node node, String selected)
    {
        return buildComboBoxWithDefault(node, selected, "----------");
    }

    /**
     * The placeholder with id -1 goes in first, so it is the initial selection unless an item's id
     * equals selected. A node without children yields an empty model with no placeholder.
     */
    public static DefaultComboBoxModel<ComboBoxItem> buildComboBoxWithDefault(Node node, String selected, String defaultName)
    {

        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();

        if (node != null && node.hasChildNodes())
        {
            model.addElement(new ComboBoxItem(-1, defaultName));

            for (Element item : XMLUtils.elements(node.getChildNodes()))
            {
                String item_id = XMLUtils.getAttribute(item, "id", null);
                String item_title = XMLUtils.getAttribute(item, "title", null);

                if( item_id == null && item_title == null )
                {
                    continue;
                }

                ComboBoxItem comboBoxItem = new ComboBoxItem(item_id, item_title);
                model.addElement(comboBoxItem);
                if(selected != null && selected.equals(item_id))
                {
                    model.setSelectedItem(comboBoxItem);
                }

            }
            return model;
        }
        return model;
    }


    public static void buildComboBox(JComboBox<ComboBoxItem> combo, Node node, String selected)
    {
        combo.setModel(buildComboBox(node, selected));
    }

    public static void buildComboBox(JComboBox<ComboBoxItem> combo, Node node, String selected, String idName, String titleName)
    {
        combo.setModel(buildComboBox(node, selected, idName, titleName));
    }

    /**
     * The int is compared as its decimal string, so it matches items whose stored object equals
     * that string, as the XML builders store ids.
     */
    public static boolean setComboBoxSelection(JComboBox<ComboBoxItem> combo, int selectedId)
    {
       return setComboBoxSelection(combo, String.valueOf(selectedId));
    }

    /**
     * The model must be a DefaultComboBoxModel, as the buildComboBox methods create. Separator
     * entries and items without an object are skipped. The first item whose object equals
     * selectedId is selected and true is returned; otherwise the selection is untouched and false
     * is returned.
     */
    public static boolean setComboBoxSelection(JComboBox<ComboBoxItem> combo, Object selectedId)
    {
        boolean result = false;
        DefaultComboBoxModel<ComboBoxItem> model = (DefaultComboBoxModel<ComboBoxItem>) combo.getModel();

        for(int i=0; i<model.getSize(); i++)
        {
            if(!BGComboBox.SEPARATOR.equals(model.getElementAt(i)))
            {
            	ComboBoxItem comboBoxItem = model.getElementAt(i);
                if (comboBoxItem.getObject() != null)
                {
                	if (comboBoxItem.getObject().equals(selectedId))
                	{
                    	combo.setSelectedIndex(i);
                    	result = true;
                    	break;
                	}
                }
            }
        }
        return result;
    }

    /**
     * The loop has no break, so with duplicate ids the last matching item ends up selected. A null
     * combo or model, or no match, leaves the selection unchanged.
     */
    public static void setComboBoxSelection( BGUComboBox<? extends IdTitle> combo, int selectedObj )
    {
       if ( combo != null )
          if ( combo.getModel() != null )
          {
             for( int i = 0; i < combo.getModel().getSize(); i++ )
                if ( ( (IdTitle) combo.getModel().getElementAt( i ) ).getId() == selectedObj )
                   combo.setSelectedIndex( i );
          }
          else
             return;
       else
          return;
    }

    /**
     * The first selectedId match wins; failing that, the last defaultId match is used. If neither
     * exists, setSelectedIndex(-1) clears the selection, unlike the JList version, which leaves it
     * alone.
     */
    public static void setComboBoxSelection( BGUComboBox<? extends IdTitle> combo, int selectedId, int defaultId )
    {
       if( combo != null)
          if ( combo.getModel() != null )
          {
             int defaultItemIndex = -1;
             int itemIndex = -1;

             for ( int i = 0; i < combo.getModel().getSize(); i++ )

                if ( ( (IdTitle) combo.getModel().getElementAt( i ) ).getId() == selectedId )
                {
                   itemIndex = i;
                   break;
                }
                else if ( ( (IdTitle) combo.getModel().getElementAt( i ) ).getId() == defaultId )
                   defaultItemIndex = i;

             combo.setSelectedIndex( itemIndex > -1 ? itemIndex : defaultItemIndex );
          }
          else
             return;
       else
          return;

    }


    /**
     * Returns null both when nothing is selected and when the selected item carries no object.
     */
    public static String getIdFromComboBox( JComboBox<ComboBoxItem> combo )
    {
       String result = null;
       ComboBoxItem cbi = (ComboBoxItem) combo.getSelectedItem();

       if ( cbi != null )
          result = cbi.getObject() != null ? cbi.getObject().toString() : null;

       return result;
    }


    /**
     * Joins the ids of all selected rows with commas in selection order, converting each row from
     * view to model index first. Example: rows with ids 12 and 15 give "12,15". Nothing selected
     * gives "" and, when msg is given, an error dialog.
     */
    public static String getRowIdList( BGTable table, String col, String msg )
    {
        int[] rows = table.getSelectedRows();
        StringBuffer idList = new StringBuffer( 30 );

        for ( int i = 0; i < rows.length; i++ )
        {
            if ( idList.length() != 0 ) idList.append( "," );
            idList.append( table.getRowId( table.getRowSorter() != null ? table.getRowSorter().convertRowIndexToModel( rows[i] ) : rows[i], col ) );
        }

        if ( ( idList.length() == 0 ) & ( msg != null ) )
            showErrorMessageDialog( msg );

        return idList.toString();
    }

    /**
     * getElementsByTagName matches row elements at any depth in document order, not only direct
     * children. Each adds its text attribute, empty when absent, plus a newline, so non-empty
     * output always ends with "\n".
     */
    public static String linesToString( Element node)
    {
        StringBuilder result = new StringBuilder();

        if( node != null )
        {
        	NodeList nl    = node.getElementsByTagName("row");
        	int size       = nl.getLength();
        	Element row    = null;

        	for(int i=0; i<size; i++)
        	{
        		row = (Element)(nl.item(i));
        		result.append(row.getAttribute("text") );
        		result.append("\n");
        	}

        }
        return result.toString();
    }

    /**
     * Any charset=... declaration, in any letter case, is rewritten to utf-8 so the markup agrees
     * with the bytes written. Example: "charset=windows-1251" becomes "charset=utf-8".
     */
    public static final void saveHtmlFile( String text, File file )
    	throws Exception
    {
       // переопределим кодировочку на UTF-8
       text = text.replaceAll( "[Cc][Hh][Aa][Rr][Ss][Ee][Tt]=[\\-\\w]+", "charset=utf-8" );
       saveBinaryFile( text.getBytes( "utf-8" ), file, ".html" );
    }

    public static final void saveTextFile( String text, File file, String ext )
            throws IOException {
        saveBinaryFile(text.getBytes( "UTF-8" ), file, ext);
    }

    /**
     * The extension is appended unless the path already ends with it, either as given or fully
     * upper case. With ".html", "a.html" and "a.HTML" stay as they are, while "a.Html" becomes
     * "a.Html.html". An existing file at the final path is overwritten.
     */
    public static void saveBinaryFile(byte[] bytes, File file, String ext)
            throws IOException {
        String path = file.getAbsolutePath();
        if ( ! (path.endsWith( ext ) || path.endsWith( ext.toUpperCase() )) )
        {
            path += ext;
        }
        FileOutputStream fos = new FileOutputStream( path );
        fos.write( bytes );
        fos.flush();
        fos.close();
    }

    /**
     * Same naming rule as the byte version. Utils.flush copies the stream into the file before it
     * is flushed and closed.
     */
    public static void saveBinaryFile(InputStream is, File file, String ext)
            throws IOException {
        String path = file.getAbsolutePath();
        if ( ! (path.endsWith( ext ) || path.endsWith( ext.toUpperCase() )) )
        {
            path += ext;
        }
        FileOutputStream fos = new FileOutputStream( path );
        Utils.flush( is, fos );
        fos.flush();
        fos.close();
    }

    /**
     *    Разварачивает дерево рекурсивно
     *
     * @param tree дерево
     * @param start начальный узел
     */
    public static void expandTree(JTree tree, DefaultMutableTreeNode start)
    {
        // Expands only the non-leaf descendants, not the start node itself. expandPath also makes
        // every ancestor expanded and viewable, so a start anywhere in the tree works.
        for (Enumeration<?> e=start.children(); e.hasMoreElements(); )
        {
	        DefaultMutableTreeNode dtm = (DefaultMutableTreeNode)e.nextElement();
	        if (!dtm.isLeaf()) {
	            TreePath tp = new TreePath(dtm.getPath());
	            tree.expandPath(tp);
	            expandTree(tree,dtm);
	        }
        }
    }

    /**
     *  Генерирует список узлов раскрытых в дереве
     *  в виде - родитель/дочерний,
     *  например
     *  node1/node2
     *  node1/node3 и т.д.
     *
     * @param tree
     * @param pathdelim - разделитель полей пути, например / или -> или ~
     * @return
     */
    public static List<String> getExpandedTreeNodeList(JTree tree, String pathdelim)
    {
    	List<String> r = new ArrayList<String>();
    	// Rows exist only for visible nodes, so nodes inside collapsed branches are never
    	// reported. Each entry joins the toString of every node from the root, e.g.
    	// "Root/Tariffs/Internet" with delimiter "/".
    	for(int row=0; row<tree.getRowCount(); row++)
    	{
    		TreePath path = tree.getPathForRow(row);
    		TreeNode node = (TreeNode)path.getLastPathComponent();
    		if(!node.isLeaf() && !tree.isCollapsed(row))
    		{
    			r.add(Utils.toString(Arrays.asList(path.getPath()),pathdelim));
    		}
    	}
    	return r;
    }

    /**
     *   Устанавливает раскрытые узлы дерева
     *
     * @param tree
     * @param expandedNodes - список строковых путей вида родитель/узел1/узел2 и т.п.
     * @param pathdelim - разделитель полей пути, например / или -> или ~
     */
    public static void setExpandedTreeNodeList(JTree tree, List<String> expandedNodes, String pathdelim)
    {
    	// Each saved string is split back into names and matched from the root down. The first
    	// name must equal the root's text, as getExpandedTreeNodeList writes it. Utils.toList must
    	// return an ArrayList for the cast to hold.
    	TreeNode root = (TreeNode)tree.getModel().getRoot();
    	for(String n : expandedNodes)
    	{
    		List<String> pathcomponents = Utils.toList(n, pathdelim);
    		List<Object> comps = new ArrayList<Object>();
    		getPathComponents((ArrayList<String>)pathcomponents, comps, root);
    		TreePath tp = new TreePath(comps.toArray());
    		tree.expandPath(tp);
    	}
    }

    /**
     *  Возвращает массив объектов TreeNode из строкового пути
     *
     * @param pathcomponents список строковых компонентов пути типа node1/node2/node3
     * @param comps - массив конечных узлов
     * @param curnode - текущий узел
     */
    private static void getPathComponents(ArrayList<String> pathcomponents, List<Object> comps, TreeNode curnode)
    {

    	if(pathcomponents.size() > 0)
    	{
    	    // remove(0) consumes the name matched at this level. Each child receives its own clone
    	    // of what is left, so all siblings test the same next name instead of sharing one
    	    // list.
    	    String currnodename = pathcomponents.remove(0);

    		if(currnodename.toString().equals(curnode.toString()))
    		{
    			comps.add(curnode);
    			for (int i=0;   i<curnode.getChildCount();  i++)
    	        {
        		    TreeNode child = curnode.getChildAt( i ) ;
        		    if(! child.isLeaf() )
        		    {
        		    	getPathComponents((ArrayList<String>)pathcomponents.clone(), comps, child);
	        		}
                }
    		}
        }
    }

    public static final void addShowCodeListener( final BGTable table )
    {
       table.addKeyListener( new KeyAdapter()
       {
          @Override
          public void keyPressed( KeyEvent e )
          {
             if( ( e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) > 0 )
                if( e.getKeyCode() == KeyEvent.VK_I )
                {
                   // With no row selected, getRowId first shows its "Выберите строку!" error. A
                   // result of 0 is not shown.
                   int id = ClientUtils.getRowId( table );
                   if( id != 0 )
                      JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Код = " + id, "Код значения",
                         JOptionPane.INFORMATION_MESSAGE );
                }
          }

       } );
    }

   /**
    * открываем браузер по умолчанию
    *
    * @param uri
    * @throws BGException
    */
   public static void openBrowser( URI uri ) throws BGException
   {
      // Desktop.getDesktop is called only when supported, since it throws otherwise.
      Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

      if( desktop != null && desktop.isSupported( Desktop.Action.BROWSE ) )
      {
         try
         {
            desktop.browse( uri );
         }
         catch( Exception e )
         {
            throw new BGException( "Ошибка открытия: " + e.getMessage() );
         }
      }
      else
      {
         try
         {
            // uri.toURL needs an absolute URI. A relative one throws, which is reported as a
            // BGException.
            String url = uri.toURL().toString();

            String os = System.getProperty( "os.name" ).toLowerCase();

            Runtime rt = Runtime.getRuntime();

            // Without desktop browsing, the OS name chooses the launcher: rundll32 on Windows,
            // open on macOS, and on Unix-like systems a shell chain that tries each browser in
            // turn. Any other system returns without opening anything or reporting it.
            if( os.indexOf( "win" ) >= 0 ) //Windows
               rt.exec( "rundll32 url.dll,FileProtocolHandler " + url );
            else if( os.indexOf( "mac" ) >= 0 ) //Mac OS
               rt.exec( "open " + url );
            else if( os.indexOf( "nix" ) >= 0 || os.indexOf( "nux" ) >= 0 ) //Unix or Linux
            {
               String[] browsers = { "chrome", "/opt/google/chrome/chrome", "firefox", "epiphany", "mozilla", "konqueror", "netscape", "opera", "links", "lynx" };

               StringBuffer cmd = new StringBuffer();

               // адрес передается отдельным аргументом ($1), а не подставляется в текст команды
               for( int i = 0; i < browsers.length; i++ )
                  cmd.append( ( i == 0 ? "" : " || " ) + browsers[i] + " \"$1\" " );

               // sh -c runs the chain with "sh" as $0 and the URL as $1. Because of ||, each
               // browser runs only when the one before it could not be found or exited with a
               // nonzero status.
               rt.exec( new String[] { "sh", "-c", cmd.toString(), "sh", url } );
            }
            else
            {
               return;
            }
         }
         catch( Exception e )
         {
            throw new BGException( "Ошибка открытия: " + e.getMessage(), e );
         }
      }
   }

   /**
    * запуск приложения
    *
    * @param command
    * @throws BGException
    */
   public static void exec( String command ) throws BGException
   {
      try
      {
         // Runtime.exec(String) splits the command on whitespace with no quote handling, so no
         // argument can contain a space.
         Runtime.getRuntime().exec( command );
      }
      catch( IOException e )
      {
         throw new BGException( e );
      }
   }

   /**
    * открытие терминала для telnet
    */
   public static void openTelnet( String host, int port ) throws BGException
   {
      // Null, empty and non-host text is rejected with a BGException before any process is
      // started.
      if( !isHostName( host ) )
      {
         throw new BGException( "Некорректный адрес: " + host );
      }

      String telnet = host + " " + port;
      String os = System.getProperty( "os.name" ).toLowerCase();

      // Failures on Windows and macOS, and on Unix after both konsole and gnome-terminal fail, all
      // fall through to the final xterm attempt. Only that last failure is reported.
      if( os.indexOf( "win" ) >= 0 ) //Windows
      {
         try
         {
            Runtime.getRuntime().exec( "cmd /c start cmd.exe /k \"telnet " + telnet + "\"" );
            return;
         }
         catch( IOException e )
         {
         }
      }
      else if( os.indexOf( "mac" ) >= 0 ) //Mac OS
      {
         try
         {
            String url = "telnet://" + host + ":" + port;
            Runtime.getRuntime().exec( "open " + url );
            return;
         }
         catch( IOException e )
         {
         }
      }
      else //Unix or Linux
      {
         try
         {
            Runtime.getRuntime().exec( "konsole -e telnet " + telnet );
            return;
         }
         catch( IOException e )
         {
            try
            {
               Runtime.getRuntime().exec( new String[] { "gnome-terminal", "-e", "telnet " + telnet } );
               return;
            }
            catch( IOException e2 )
            {
            }
         }
      }
      
      try
      {
         Runtime.getRuntime().exec( new String[] { "xterm", "-e", "telnet " + telnet } );
      }
      catch( IOException e2 )
      {
         throw new BGException( "Функция не поддерживается." );
      }
   }

   private static boolean isHostName( String host )
   {
      if( host == null || host.isEmpty() )
      {
         return false;
      }

      // A host containing ':' that is not already bracketed is wrapped as an IPv6 literal, so
      // "::1" becomes "[::1]". The URI constructor quotes and parses the host. Text that cannot be
      // parsed throws, and text not usable as a server host leaves getHost null; both give false.
      String h = host.indexOf( ':' ) >= 0 && !host.startsWith( "[" ) ? "[" + host + "]" : host;
      try
      {
         return new URI( null, null, h, -1, null, null, null ).getHost() != null;
      }
      catch( URISyntaxException e )
      {
         return false;
      }
   }

   /**
    * открытие терминала для shell
    */
   public static void openTerminal( String cmd ) throws BGException
   {
      // Only Windows has its own branch, where cmd goes inside double quotes after /k. macOS and
      // every other system take the konsole, gnome-terminal, xterm chain.
      String os = System.getProperty( "os.name" ).toLowerCase();

      if( os.indexOf( "win" ) >= 0 ) //Windows
      {
         try
         {
            Runtime.getRuntime().exec( "cmd /c start cmd.exe /k \"" + cmd + "\"" );
            return;
         }
         catch( IOException e )
         {
         }
      }
      else //Unix or Linux
      {
         try
         {
            Runtime.getRuntime().exec( "konsole -e " + cmd );
            return;
         }
         catch( IOException e )
         {
            try
            {
               Runtime.getRuntime().exec( new String[] { "gnome-terminal", "-e", cmd } );
               return;
            }
            catch( IOException e2 )
            {
            }
         }
      }

      try
      {
         Runtime.getRuntime().exec( new String[] { "xterm", "-e", cmd } );
      }
      catch( IOException e2 )
      {
         throw new BGException( "Функция не поддерживается." );
      }
   }

   /**
    * открываем приложение по умолчанию для данного файла
    *
    * @param file
    * @throws BGException
    */
   public static void openFile( File file ) throws BGException
   {
      // When opening files is not supported, a BGMessageException is thrown, which
      // showErrorMessageDialog(Throwable) shows as a plain message rather than a stack-trace
      // dialog.
      if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported( Desktop.Action.OPEN ) )
      {
         Desktop desktop = Desktop.getDesktop();

         try
         {
            desktop.open( file );
         }
         catch( Exception e )
         {
            throw new BGException( "Ошибка открытия: " + e.getMessage() );
         }
      }
      else
      {
         throw new BGMessageException( "функция не поддерживается" );
      }
   }

   /*
    * Возвращает id выбранной строки таблицы
    */
    public static String getIdFromTable(BGTable table, int column)
    {
        String result = null;
        int pos = table.getSelectedRow();
        if (pos >= 0)
        {
           // pos is a view row and getValueAt takes view coordinates, so no sorter conversion is
           // needed. The cell must hold a String, or the cast fails.
           String id = (String) table.getValueAt(pos, column);
           result = id;
        }
        return result;
    }

    /*
     * Возвращает id выбранного элемента из списка BGUListItem
     */
    public static String getIdFromList(JList<BGUListItem> list)
    {
        String result = null;
        // Gives null when nothing is selected. With several items selected, getSelectedValue
        // returns the one at the lowest index.
        BGUListItem li = list.getSelectedValue();
        if (li != null)
            result = li.getIdStr();

        return result;
    }

    /*
     * Удаляет элемент с указанным значением в качестве объекта (используется в случае комбобоксов
     * со сложной структурой данных)
     */
    public static void removeFromComboBox(JComboBox<ComboBoxItem> combo, String value)
    {
        // Only the first item whose object equals value is removed. Objects.equals lets a null
        // value remove an item whose object is null.
        for (int i = 0; i < combo.getItemCount(); i++)
        {
            ComboBoxItem item = combo.getItemAt(i);
            if (Objects.equals(item.getObject(), value))
            {
                combo.removeItemAt(i);
                break;
            }
        }
    }

    public static final void addShowCodeListener( final JList<?> list )
    {
       list.addKeyListener( new KeyAdapter()
       {
          @Override
          public void keyPressed( KeyEvent e )
          {
             if( ( e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) > 0 )
                if( e.getKeyCode() == KeyEvent.VK_I )
                {
                   Object item = list.getSelectedValue();

                   if( item == null )
                      return;

                   // ListItem is tested first, so a value of both types shows its ListItem id.
                   // Other types are ignored silently.
                   if( ( item instanceof ListItem ) )
                   {
                      ListItem li = (ListItem) item;
                      JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Код = " + li.getId(), "Код значения", JOptionPane.INFORMATION_MESSAGE );
                   }
                   else
                   if( item instanceof IdTitle )
                   {
                      IdTitle idTitle = (IdTitle)item;
                      JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Код = " + idTitle.getId(), "Код значения", JOptionPane.INFORMATION_MESSAGE );
                   }
                }
          }

       } );
    }

    public static void checkValues(JTextField tf, int minValue, int maxValue)
    {

        // values[v] is 1 when v is chosen. The array is indexed by the value itself, so it needs
        // maxValue+1 slots and minValue must not be negative.
        int[] values = new int[maxValue + 1];

        int i = 0;
        StringBuffer sb = new StringBuffer(tf.getText().trim());
        while (i < sb.length())
        {

            char ch = sb.charAt(i);
            // Characters other than digits and * - , / are deleted first, so "x9" becomes "9" and
            // "1 - 3" becomes "1-3".
            if(ch == '*' || ch == '-' || ch == ',' || ch == '/'
            || (ch >= '0' && ch <= '9'))
            {
                i++;
            }
            else
            {
                sb.deleteCharAt(i);
            }
        }

        StringTokenizer st = new StringTokenizer(sb.toString(), ",");

        int s;
        int v1;
        int v2;
        int v;

        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.startsWith("*/"))
            {
                try
                {
                    i = minValue;
                    s = Integer.parseInt(token.substring(2));
                    while (s > 0 && i <= maxValue)
                    {
                        values[i] = 1;
                        i += s;
                    }
                }
                catch (Exception e)
                {
                }
                continue;
            }

            if ((i = token.indexOf("-")) != -1)
            {
                try
                {
                    v1 = Integer.parseInt(token.substring(0, i));
                    v2 = Integer.parseInt(token.substring(i + 1));
                    // A range counts only if both ends are inside the bounds. A reversed range
                    // such as "9-3" marks nothing.
                    if (v1 >= minValue && v1 <= maxValue && v2 >= minValue
                            && v2 <= maxValue)
                    {
                        i = v1;
                        while (i <= v2)
                            values[i++] = 1;
                    }

                }
                catch (Exception e)
                {
                }
                continue;
            }

            try
            {
                v = Integer.parseInt(token);
                if (v >= minValue && v <= maxValue)
                    values[v] = 1;
            }
            catch (Exception e)
            {

            }

        }

        sb.delete(0, sb.length());

        int len = 0;
        // Rebuilds the text from the marks, with len holding the length of the current run. A
        // run's first value is written when the run starts, and "-end" is added when a run of two
        // or more ends. So 1,2,3 give "1-3" and a lone 5 gives "5".
        for (i = minValue; i <= maxValue; i++)
        {
            boolean b = values[i] > 0;

            if (b && len == 0)
            {
                sb.append(sb.length() == 0 ? "" + i : "," + i);
                len++;
            }
            else if (b && len > 0)
                len++;
            else if (!b && len > 1)
            {
                sb.append("-" + (i - 1));
                len = 0;
            }
            else
                len = 0;
        }

        // Closes a run still open at maxValue, e.g. "58-59".
        if (len > 1)
            sb.append("-" + maxValue);

        tf.setText(sb.toString());

    }
    /**
     * Reads each item's own selected flag, not the list's selection model, so the result reflects
     * flags set by buildMultiList or setListSelection. Example: flagged items with ids 3 and 8
     * give "3,8".
     */
    public static String getListSelectedItemtoString(JList<BGUListItem> list){
    	StringBuilder result = new StringBuilder();
    	BGUListItem listItem;
    	
    	ListModel<BGUListItem> listModel = list.getModel();
    	for (int i=0; i<listModel.getSize(); i++)
    	{
    		listItem = listModel.getElementAt(i);
    		if (listItem.isSelected()) {
    			if (result.length()>0)
    				result.append(",");
    			result.append(listItem.getIdStr());
    		}
    	}
    	return result.toString();
    }
    
    /*
     * При показе любого из переданных компонентов скрывает все остальные
     */
    public static final void addOnlyOneShownListener( final Component ... comp )
    {
       // One listener is shared by all components. Hiding the others fires componentHidden, not
       // componentShown, so there is no feedback loop, and the shown component is already visible.
       ComponentListener listener = new ComponentAdapter()
       {
          @Override
          public void componentShown( ComponentEvent e )
          {
             Component showedComponent = e.getComponent();
             for( Component c : comp )
                c.setVisible( c == showedComponent );
          }
       };

       for( Component c : comp )
          c.addComponentListener( listener );
    }

    public static final void addShowCodeListener( final JTreeTable dataTree, final DefaultTreeTableModel<?> model )
    {
       dataTree.addKeyListener( new KeyAdapter()
       {
          @Override
          public void keyPressed( KeyEvent e )
          {
             if( ( e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) > 0 )
                if( e.getKeyCode() == KeyEvent.VK_I )
                {
                   // The selected node comes from the tree-table model, not from the event's
                   // component.
                   ru.seltevo.bgbilling.client.common.table.tree.TreeNode<?> node = model.getSelectedNode();
                   if( node != null )
                      JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Код = " + node.id, "Код значения", JOptionPane.INFORMATION_MESSAGE );
                }
          }

       } );
    }

    public static final void addOpenAction(final Component comp, final AWTEventListener eventListener)
    {
        comp.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // The listener gets the mouse event itself on a double click. The key listener
                // below passes the key event instead, so the listener must handle both kinds.
                if ((e.getButton() & MouseEvent.BUTTON1) != 0)
                    if (e.getClickCount() == 2)
                        eventListener.eventDispatched(e);
            }

        });

        comp.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped( KeyEvent e )
            {
            	// Enter arrives in keyTyped as the '\n' character.
            	if ( e.getKeyChar() == '\n')
                    eventListener.eventDispatched(e);
            	
            }
        });
    }

    public static void addEnterDoClickDelegate( final Component comp, final AbstractButton button )
    {
        comp.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyTyped( KeyEvent e )
            {
                // doClick presses and releases the button in code, firing its action listeners.
                if( e.getKeyChar() == '\n' )
                    button.doClick();
            }

        } );
    }

    public static Document getModuleDoc( Class<?> clazz )
    {
        try
        {
            // The name is relative, so module.xml is looked up in the package of clazz. Exceptions
            // from reading or parsing are shown and give null.
            InputStream inputStream = clazz.getResourceAsStream( "module.xml" );
            return XMLUtils.parseDocument( inputStream != null ? new InputSource( inputStream ) : null );
        }
        catch( Exception ex )
        {
            showErrorMessageDialog( ex );
            return null;
        }

   }

    public static Document getModuleDoc( String rb_name )
    {
        Document document;
        String classPath;
        // pos marks the last dot, and everything before it becomes the folder path, so "a.b.setup"
        // (as getRBName builds it) reads "/a/b/module.xml". A null or empty name, or one without a
        // dot, gives null.
        int pos = rb_name != null ? rb_name.lastIndexOf( "." ) : -1;

        if( !Utils.isEmptyString( rb_name ) && pos >= 0 )
        {
            document = (Document)ClientSetup.getInstance().getObject( rb_name );
            classPath = rb_name.substring( 0, pos ).replaceAll( "\\.", "/" );

            // The parsed document is cached in ClientSetup under rb_name, so later calls skip
            // parsing. A missing file or a parse failure is not cached and is tried again next
            // time.
            if( document == null )
            {
                InputStream inputStream = ClientUtils.class.getResourceAsStream( "/"+classPath+"/module.xml");

                if( inputStream != null )
                {
                    try
                    {
                        document = XMLUtils.parseDocument( new InputSource( inputStream ) );

                        if( document != null )
                            ClientSetup.getInstance().putObject( rb_name, document );
                    }
                    catch( Exception ex )
                    {
                        showErrorMessageDialog( ex );
                    }
                }
            }
            return document;
        }
        return null;
    }

    /**
     * Each element child becomes an IdTitle even when id or title is missing. The id goes through
     * Utils.parseInt and the title may be null.
     */
    public static List<IdTitle> getList( Node node )
    {
       List<IdTitle> result = new ArrayList<>();

        if ( node != null && node.hasChildNodes() )
            for( Element item : XMLUtils.elements(node.getChildNodes()) )
            {
                String itemId = XMLUtils.getAttribute(item, "id", null);
                String itemName = XMLUtils.getAttribute(item, "title", null);

                result.add(new IdTitle(Utils.parseInt(itemId), itemName));
            }

       return result;
    }

    public static final boolean isCtrlI( KeyEvent e )
    {
       return ( e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) > 0 && e.getKeyCode() == KeyEvent.VK_I;
    }

    public static String getValueFromResourceBundle(String resourceBundleName, String key)
    {
        return getValueFromResourceBundle(resourceBundleName, key, null);
    }

    public static String getValueFromResourceBundle(String resourceBundleName, String key, String defaultValue)
    {
        String value = defaultValue;

        if( resourceBundleName != null && key != null )
        {
            try
            {
                // The "_user" bundle is asked first, so its entries override the base bundle.
                // MissingResourceException covers both a missing bundle and a missing key, so
                // either case falls back to the base bundle and then to defaultValue. Example:
                // "a.b.setup" tries "a.b.setup_user" first.
                value = ResourceBundle.getBundle(resourceBundleName.concat("_user")).getString(key);
            }
            catch (MissingResourceException e1)
            {
                try
                {
                    value = ResourceBundle.getBundle(resourceBundleName).getString(key);
                }
                catch (MissingResourceException e) {}
            }
        }
        return value;
   }

    /**
     * Показывает диалог с сообщением message и курсором ожидания
     * После прятать стандартным сообщением
     * window.dispose(); window.setCursor( Cursor.getDefaultCursor() );
     * @return окно ожидания
     */
    public static Window showWaitWindow(String message)
    {
        // The dialog is made visible while still modeless, so setVisible returns at once and the
        // caller carries on; setModal is applied only afterwards. Closing the window is the
        // caller's job.
        JDialog dialog = new JDialog(JOptionPane.getRootFrame());
        dialog.setUndecorated(true);
        JLabel label = new JLabel(message, ClientUtils.getIcon("wait.gif"), JLabel.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        dialog.getContentPane().add(label);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.setModal(true);
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // paintImmediately draws the label now instead of waiting for a queued repaint, so the
        // message appears even while the caller keeps the event thread busy.
        label.paintImmediately(label.getBounds());
        label.revalidate();
        label.repaint();
        dialog.revalidate();
        dialog.repaint();
        return dialog;
    }

    /**
     * Builds a key from the component up to its top-level ancestor. Each level adds its name, or
     * its simple class name if unnamed, joined by ':', followed by "." and the suffix. Example: a
     * field named "login" in an unnamed JPanel inside a frame named "main", with suffix "width",
     * gives "login:JPanel:main.width". A null component gives "" or "." plus the suffix.
     */
    public static String getComponentKey( Component c, String suffix )
    {
       StringBuilder sb = new StringBuilder();
       while( c != null )
       {
          if( c.getName() != null )
             sb.append( c.getName() );
          else
             sb.append( c.getClass().getSimpleName() );
          sb.append( ":" );
          c = c.getParent();
       }
       // Drops the ':' added after the last ancestor.
       if( sb.length() > 0 )
          sb.setLength( sb.length() - 1 );
       if( suffix != null )
          sb.append( "." ).append( suffix );
       return sb.toString();
    }

    public static File getLocalSettingFolder()
    {
       return BGClientRunnerUtil.getLocalSettingsDir();
    }

    /**
     * Добавляет на панель пары компонентов (подпись, редактор) построчно.
     * Если редактор EditorTextField и toHorizontal true, у него заполнение GridBagConstraints.HORIZONTAL, иначе GridBagConstraints.NONE
     *
     * @param panel
     * @param y
     * @param editors
     * @param rigid - добавить в конце заполнитель
     * @return следующая свободная строка
     */
    public static int addComponentToPanel( JPanel panel, int y, Component[][] editors, boolean rigid )
    {
        // The panel must use GridBagLayout, and each inner array needs the label at index 0 and
        // the editor at index 1. Labels sit right-aligned in column 0 without stretching. Editors
        // sit in column 1 with weightx 1, so that column takes the spare width. Example: y 2,
        // three rows and rigid true fill rows 2 to 4, put glue on row 5 and return 6.
        for( Component[] ar : editors )
        {
            panel.add( ar[0], new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
            int fill = ( ar[1] instanceof EditorTextField && ((EditorTextField)ar[1]).toHorizontal() ) ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
            panel.add( ar[1], new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, fill, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        }

        // The glue spans both columns on the row after the last pair.
        if( rigid )
            panel.add( Box.createGlue(), new GridBagConstraints( 0, y++, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5,
                5 ), 0, 0 ) );

        return y;
    }

    public static void openContract(int contractId)
    {
        // The new editor for the contract is added to the main frame's tabbed pane.
        BGClientBase.getFrame().getTabbedPane().addTab(new ContractEditor(contractId));
    }

    public static void openContract(int contractId, String tabClass)
    {
       ContractEditor contractEditor = new ContractEditor(contractId);
       // The editor returned by addTab is used, which can differ from the one just created, and
       // tabClass is chosen in it.
       contractEditor = (ContractEditor)BGClientBase.getFrame().getTabbedPane().addTab(contractEditor);
       contractEditor.chooseTab(tabClass);
    }

    public static void openContract(int contractId, String tabClass, Object parameter)
    {
        ContractEditor contractEditor = new ContractEditor( contractId, tabClass );
        ContractEditor old = (ContractEditor)BGClientBase.getFrame().getTabbedPane().addTab(contractEditor);

        // old is used whenever it differs from the new editor, so the tab and parameter below go
        // to the editor that addTab returned. chooseTab must return the panel for tabClass, as
        // setParameter is called on it.
        if(contractEditor != old)
            contractEditor = old;
        ContractPanel contractPanel = contractEditor.chooseTab(tabClass);
        contractPanel.setParameter(parameter);
    }

    /**
     * Открывает договор из выбранной строки таблицы
     * @param table
     * @param idCol
     */
    public static void openContract(BGTable table, String idCol)
    {
        String id = getRowId(table, "Выберите договор", idCol);
        if(id != null)
        {
            // Unparsable ids become -1 and, like 0, open nothing.
            int contractId = Utils.parseInt(id, -1);

            if(contractId > 0)
                ClientUtils.openContract(contractId);
        }
    }

    public static KeyStroke setShortCodeForSearchOfClasses(ActionMap actionMap, InputMap inputMap, Container container)
    {
        Action action = new AbstractAction()
        {
			@Override
			public void actionPerformed( ActionEvent actionEvent )
			{
				// по координатам мыши определяем компонент
				Point tp = MouseInfo.getPointerInfo().getLocation();
				// The pointer location is in screen coordinates. Converting it makes it relative
				// to container, so findComponentAt returns the deepest visible component under the
				// pointer.
				SwingUtilities.convertPointFromScreen(tp, container );
			    Component c = container.findComponentAt(tp);

    			String packeg, name;
			   String offset = "";

			   // определяем всех его родителей
				while(c != null)
				{
				    // выводим классы только нашего пакета и не называемые BGClient.*
    			    packeg = c.getClass().getPackage().getName();
    			    name = c.getClass().getSimpleName();
    			    // Only classes whose package contains "seltevo" and whose simple name lacks
    			    // "BGClient" are printed, each indented three spaces deeper than the previous
    			    // one.
    			    if(packeg.indexOf("seltevo")>-1 && (name.indexOf("BGClient")==-1))
    			    {
    			    	// Writes a line such as "a.b.Panel.(Panel.java:1)" to standard output for
    			    	// the component and for each ancestor that passes the filter.
    			    	System.out.printf( offset + "%s.%s(%s:%s)%n", c.getClass().getName(), "", c.getClass().getSimpleName() +".java","1" );
    			    	offset += "   ";
    			    }
					c = c.getParent();
				}
			}

        };

        KeyStroke keyStroke = null;
        // A system property overrides the ClientSetup value. The text is
        // "keyCode,modifiers[,modifiers2]" with the modifier values OR-ed, so "88,128,512" gives
        // VK_X with Ctrl and Alt. Text without a comma, or no text, gives the default Ctrl+Alt+X.
        String sCodes = System.getProperty("shortCodeForSearchOfClasses", ClientSetup.getInstance().get("shortCodeForSearchOfClasses", null));
        if (sCodes != null && sCodes.indexOf(",") != -1)
        {
            List<Integer> list = Utils.toIntegerList(sCodes);
            int modifiers = list.size()>2?list.get(1) | list.get(2):list.get(1);
            keyStroke = KeyStroke.getKeyStroke(list.get(0), modifiers);
        }
        else
        {
            keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK );
        }

        // The keystroke's text is the key that links inputMap to actionMap, so both entries must
        // use the same string.
        inputMap.put( keyStroke , keyStroke.toString() );
        actionMap.put( keyStroke.toString(), action );
        return keyStroke;
    }

}
