/*
 * Builds the client's main toolbar from an XML toolbar description and from plugin extensions,
 * then appends fixed item-editing buttons, a search panel, a read-only user/server field, a
 * disconnect button and a clock. setToolData clears the toolbar and rebuilds it on every call.
 * XML-defined buttons keep their node, and on press they either open a tab for the class named
 * there or run that class as an ActionListener. The item-editing buttons forward their commands to
 * the tab selected in the main frame. A five-second Swing timer refreshes the clock, and Alt+;
 * appends a memory panel once per rebuild.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.ToolBarControlInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGMemoryPanel;
import ru.seltevo.common.client.action.BGUAction;

public class BGClientToolBar
    extends BGToolBar
{
    /**
     * Fetched once in the constructor; supplies the active connection for the user/server field
     * and for the disconnect button.
     */
    private DBInfoManager dbInfoManager = null;
    private JLabel watch = null;
    /**
     * Kept so a later addWatch call can stop the previous timer before creating a new one.
     */
    private Timer timer = null;

    /**
     * Pattern for the clock label only; the hover tooltip uses its own pattern.
     */
    private final String WATCH_FORMAT = "dd MMMMM HH:mm";

    public BGClientToolBar()
    {
        super(true, true, true);
        dbInfoManager = DBInfoManager.getManager();
        setMargin(new Insets(2, 2, 2, 2));
    }

    /**
     * A null or childless node still yields the full set of built-in items. Child nodes other than
     * "button" and "separator", such as whitespace text nodes, are skipped, so the Element cast is
     * applied only to button nodes.
     */
    public void setToolData(Node toolBar)
    {
        Node toolItem;

        // Clears everything first, so repeated calls replace the items instead of adding
        // duplicates.
        removeAll();

        if (toolBar != null && toolBar.hasChildNodes())
        {
            NodeList list = toolBar.getChildNodes();
            for (int i = 0; i < list.getLength(); i++)
            {
                toolItem = list.item(i);
                String nodeName = toolItem.getNodeName();

                if ("button".equals(nodeName))
                {
                    String icon = XMLUtils.getAttribute((Element) toolItem, "icon", null);
                    String tipText = XMLUtils.getAttribute((Element) toolItem, "toolTipText", "");
                    // No command is passed; the stored node is what actionPerformed's generic
                    // branch uses to find the class to run.
                    add(new ToolButtonAction(null, tipText, icon, toolItem));
                }
                if ("separator".equals(nodeName))
                {
                    addSeparator();
                }
            }
        }
        addSeparator();
        // Command names "newItem", "editItem" and "deleteItem" go to BGPanel tabs unchanged, but
        // ContractAction shortens them for BGUTabPanel tabs; "refresh" is never renamed.
        add(new ContractAction("newItem", "Новый элемент (alt+1)",
                "/img/item_add.png", "alt pressed 1"));
        add(new ContractAction("editItem", "Редактировать (alt+2)",
                "/img/item_edit.png", "alt pressed 2"));
        add(new ContractAction("deleteItem", "Удалить элемент (alt+3)",
                "/img/item_delete.png", "alt pressed 3"));
        addSeparator();
        add(new ContractAction("refresh", "Обновить (alt+4)",
        "/img/refresh.png", "alt pressed 4"));
        addSeparator();

        // Extensions are registered under this class's canonical name. An exception inside one
        // extension, such as a plugin that is not a BGPluginClient, shows an error and moves on to
        // the next extension; items it already added stay on the toolbar.
        for (BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions(BGClientToolBar.class.getCanonicalName(), false))
        {
            try
            {
                BGPluginClient plugin = (BGPluginClient) extension.getPlugin();

                for (Element menuElement: XMLUtils.elements(extension.getElement().getChildNodes()))
                {
                    if ("separator".equals(menuElement.getNodeName()))
                    {
                        addSeparator();
                        continue;
                    }

                    if ("button".equals(menuElement.getNodeName()))
                    {
                        String icon = XMLUtils.getAttribute(menuElement, "icon", null);
                        // For plugin buttons the attribute is a resource key resolved by the
                        // plugin, whereas XML toolbar buttons use the attribute text as is.
                        String tipText = plugin.getResourceString(XMLUtils.getAttribute(menuElement, "toolTipText", ""));
                        add(new ToolButtonAction(null, tipText, icon, menuElement));
                        continue;
                    }

                    if ("control".equals(menuElement.getNodeName()))
                    {
                        String className = XMLUtils.getAttribute(menuElement, "className", null);
                        if (className != null)
                        {
                            try
                            {
                                // The class needs a public no-argument constructor, must be a
                                // JComponent and must implement ToolBarControlInterface. Any
                                // failure, including a failed cast or an exception in setToolData,
                                // is reported as a class that was not found.
                                JComponent compnt = (JComponent)Class.forName(className).getConstructor().newInstance();
                                ((ToolBarControlInterface)(compnt)).setToolData(menuElement);
                                add(compnt);
                            }
                            catch (Exception ex) {
                                ClientUtils.showErrorMessageDialog("Ошибка! Класс '" + className + "' - не найден");
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        add(new BGClientSearchPanel());

        // Stays empty when there is no active connection, giving a blank field.
        String userServer = "";
        DBInfo info = dbInfoManager.getActiveDBInfo();
        if (info != null)
        {
            userServer = info.getUser();
            userServer = userServer + " [" + info.getDbServerTitle() + "]";
        }
        add(new JLabel("Пользователь [cервер]: "));
        // Read-only field 15 columns wide; the inner TextField caps its width at 150 pixels.
        add(new TextField(userServer, 15));
        addSeparator();
        addSeparator();
        // The command "disconnect" selects the confirmation branch in ToolButtonAction, so no node
        // is needed.
        add(new ToolButtonAction("disconnect", "Завершить соединение", "/img/exit.png", null));
        addSeparator();

        // The clock is the last fixed item; the memory panel, if requested, goes after it.
        addWatch();

        // по Alt+; один раз добавляется панель использования памяти
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, KeyEvent.ALT_DOWN_MASK), "show_mempanel");
        // The action unbinds its own key and action entry before building the panel, so further
        // Alt+; presses do nothing until setToolData runs again and re-registers them.
        getActionMap().put("show_mempanel", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, KeyEvent.ALT_DOWN_MASK));
                getActionMap().remove("show_mempanel");

                BGMemoryPanel mempanel = new BGMemoryPanel();
                {
                   mempanel.setMinimumSize(new Dimension(50, 24));
                   mempanel.setPreferredSize(new Dimension(200, 24));
                   mempanel.setMaximumSize(new Dimension(250, 24));
                   mempanel.setVisible(false);
                   addSeparator();
                   add(mempanel);
                   mempanel.setVisible(true);
                   mempanel.start();
                }
            }
        });
    }

    /**
     * Shared action for XML and plugin buttons and for the disconnect button; the node is stored
     * under the key "node" only when one is given.
     */
    class ToolButtonAction
        extends BGUAction
    {
        public ToolButtonAction(String command, String name, String icon, Node node)
        {
            super(command, name);
            putValue(JComponent.TOOL_TIP_TEXT_KEY, name);
            putValue(Action.SHORT_DESCRIPTION, name);
            if (Utils.notBlankString(icon))
            {
                putValue(Action.SMALL_ICON, ClientUtils.getIcon(null, icon, false));
            }
            if (node != null)
            {
                putValue("node", node);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // "quit" saves the user configuration and closes the client, "disconnect" asks for
            // confirmation, and any other command is handled as an XML-defined button.
            String command = e.getActionCommand();

            if ("quit".equals(command))
            {
                ClientSetup.getInstance().saveUserConfig();
                BGClientBase.close();
            }
            else
            if ("disconnect".equals(command))
            {
                DBInfo info = dbInfoManager.getActiveDBInfo();
                if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                    "Текущее соединение с сервером "+info.getDbServerTitle()+
                    "\nпод пользователем "+info.getDbServerLogin()+" будет закрыто. \n"+
                    "Продолжить? ", "Сообщение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    // All open tabs are removed before the connection is closed, then the same
                    // connection info is passed to the frame's auth.
                    BGClientBase.getFrame().getTabbedPane().removeAll();
                    dbInfoManager.disconnect(info);
                    BGClientBase.getFrame().auth(info);
                }
            }
            else
            {
                Element toolButton = (Element) getValue("node");
                // A missing className attribute yields null, and Class.forName(null) throws
                // NullPointerException, which reaches the general catch below.
                String className = XMLUtils.getAttribute(toolButton, "className", null);

                try
                {
                    Class<?> clazz = Class.forName(className);
                    boolean openedAsTab = false;
                    try
                    {
                        // The tab path is used only if the class declares its own accessible
                        // static String field TAB_ID and is an AbstractTabPanel subclass. Any
                        // exception here, whether from a missing field, a wrong type or addTab
                        // itself, falls through to the ActionListener path.
                        String TAB_ID = (String) clazz.getDeclaredField("TAB_ID").get(null);
                        BGClientBase.getFrame().getTabbedPane().addTab(TAB_ID, clazz.asSubclass(AbstractTabPanel.class));
                        openedAsTab = true;
                    }
                    catch (Exception ex)
                    {
                        openedAsTab = false;
                    }
                    if (!openedAsTab)
                    {
                    	// The action becomes the event's source, so the listener receives this
                    	// action rather than the toolbar button.
                    	e.setSource(this);
                        // A new listener instance is created on every press; it needs a public
                        // no-argument constructor and must implement ActionListener.
                        clazz.asSubclass(ActionListener.class).getConstructor().newInstance().actionPerformed(e);
                    }
                }
                catch (java.lang.ClassNotFoundException ex)
                {
                    ClientUtils.showErrorMessageDialog("Ошибка! Класс '" + className + "' - не найден");
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog("Ошибка! " + ex.getMessage());
                }
            }
        }
    }

    /**
     * The keystroke string is stored unchanged under ACCELERATOR_KEY, not converted to a
     * KeyStroke.
     */
    class ContractAction
        extends BGUAction
    {
        public ContractAction(String command, String name, String icon, String keyStroke)
        {
            super(command, name);
            putValue(JComponent.TOOL_TIP_TEXT_KEY, name);
            putValue(Action.SHORT_DESCRIPTION, name);
            putValue(Action.ACCELERATOR_KEY, keyStroke);
            if (Utils.notBlankString(icon))
            {
                putValue(Action.SMALL_ICON, ClientUtils.getIcon(null, icon, false));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {

            // Nothing happens when no tab is selected or when the selected tab is neither a
            // BGPanel nor a BGUTabPanel.
            Component panel = BGClientBase.getFrame().getTabbedPane().getSelectedTab();
            if (panel != null) {
                if (panel instanceof BGPanel) {
                    ((BGPanel) panel).actionPerformed(e);
                } else
                if (panel instanceof BGUTabPanel) {

                    // Example: "editItem" becomes "edit" and "refresh" passes through unchanged.
                    String command = e.getActionCommand();

                    // специально для текущей вкладки
                    if ("newItem".equals(command)) {
                        command = "new";
                    } else
                    if ("editItem".equals(command)) {
                        command = "edit";
                    } else
                    if ("deleteItem".equals(command)) {
                        command = "delete";
                    }

                    ((BGUPanel) panel).performAction(command);
                }
            }
        }
    }

    private void addWatch()
    {
        // Without this, a rebuild would leave the old timer updating a label that is no longer on
        // the toolbar.
        if (timer != null)
        {
            timer.stop();
        }

        add(watch = new JLabel());

        int DELAY = 5000; // 5 секунд
        // A Swing Timer runs this listener on the event dispatch thread, where label updates
        // belong.
        ActionListener taskPerformer = e -> {
            watch.setText(TimeUtils.format(new Date(), WATCH_FORMAT));
        };
        timer = new Timer(DELAY, taskPerformer);

        // A zero initial delay fills the label at once instead of leaving it blank for the first
        // five seconds.
        timer.setInitialDelay(0);
        timer.start();

        // The tooltip is rebuilt on every hover. The client line uses the user.timezone system
        // property, or "?" when it is empty or missing, and the "Server" line uses the JVM's
        // default time zone.
        watch.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm z Z");

                StringBuilder sb = new StringBuilder();
                sb.append("<html>Клиент: ");

                // таймзон клиента
                String localTimezone = System.getProperty("user.timezone");
                if (Utils.notEmptyString(localTimezone)) {
                   df.setTimeZone(TimeZone.getTimeZone(localTimezone));
                   sb.append(df.format(new Date())).append(" (").append(localTimezone).append(")");
                } else {
                   sb.append("?");
                }

                // таймзон сервера
                df.setTimeZone(TimeZone.getDefault());
                sb.append("<br>Сервер: ").append(df.format(new Date())).append(" (").append(TimeZone.getDefault().getID()).append(")");
                sb.append("</html>");
                watch.setToolTipText(sb.toString());
            }
        });
    }

    /**
     * Read-only field whose maximum size is columns × 10 by 26 pixels, so 15 columns gives 150×26.
     */
    class TextField extends JTextField
    {
        public TextField(String text, int columns)
        {
            super(columns);

            Dimension dimension = new Dimension(columns * 10, 26);
            // The background is read before setEditable(false) and set again after it, so the
            // field keeps its pre-read-only background.
            Color bgColor = getBackground();
            this.setMaximumSize(dimension);
            this.setHorizontalAlignment(SwingConstants.CENTER);
            this.setText(text);
            this.setEditable(false);
            this.setBackground(bgColor);
        }
    }
}
