/*
 * Builds an admin tab with a list of directory editors on the left of a split pane and the chosen
 * editor on the right. Entries come first from resource bundle keys, then from plugin extensions
 * looked up by this class's canonical name. Each entry is a class name plus a title. Selecting an
 * entry creates its panel on first use, caches it, places it in the right-hand container and asks
 * it to load data. Action events delivered to the tab are forwarded to the panel that is currently
 * selected and visible.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGBorderFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * Tab panel whose right side is swapped for whichever directory panel is selected; the panels
 * themselves are created and cached by the list items, not by this class.
 */
public class DirectoryEditor
    extends BGTabPanel
{
    public static final String TAB_ID = "directoryEditor";

    private final String rb_name = "seltevo.billing.module.contract.directory.setup";

    /**
     * Right-hand side of the split; showDir empties it and adds the selected panel, so it holds at
     * most one directory panel at a time.
     */
    private JPanel editorContainer = new JPanel(new GridBagLayout());
    /**
     * Entries keep insertion order, bundle definitions first and plugin ones after; the list shows
     * each item's toString, that is its title.
     */
    private DefaultListModel<DirectoryListItem> listModel = new DefaultListModel<DirectoryListItem>();
    private JList<DirectoryListItem> directoryList = new JList<DirectoryListItem>(listModel);

    private BGSplitPaneNoBorder splitPanel = null;

    public DirectoryEditor()
    {
        super(TAB_ID, "Редактор справочников");
        // Set in the constructor because every BGPanel directory is later initialised with this
        // module value when its list item first builds it.
        module = "admin";

        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // прочитаем определения справочников
        String directoryIds[] = ClientUtils.getValueFromResourceBundle(rb_name, "directory.ids").split(";");
        // For ids "a;b" the keys are a and b, and each is read as directory.a.title and
        // directory.a.class.
        for (String key : directoryIds)
        {
            String directoryPrefix = "directory." + key + ".";
            // An exception while reading one id skips only that id; the loop goes on with the
            // next.
            try
            {
                String title = ClientUtils.getValueFromResourceBundle(rb_name, directoryPrefix.concat("title"));
                String dirClass = ClientUtils.getValueFromResourceBundle(rb_name, directoryPrefix.concat("class"));
                // An id lacking either its title or its class is left out of the list.
                if (title != null && dirClass != null)
                {
                    listModel.addElement(new DirectoryListItem(dirClass, title));
                }
            }
            catch (Exception ex)
            {
            }
        }

        // прочитаем определения справочников из плагинов
        BGPlugInElement elements[] =
            BGPluginManagerClient.getManager().getExtensions(DirectoryEditor.class.getCanonicalName(), true).toArray(new BGPlugInElement[0]);
        for (BGPlugInElement extension : elements)
        {
            Element extensionElement = extension.getElement();
            BGPluginClient plugin = (BGPluginClient)extension.getPlugin();

            // One extension element may declare several directory tags.
            NodeList directoryList = extensionElement.getElementsByTagName("directory");
            for (int i = 0; i < directoryList.getLength(); i++)
            {
                Element directory = (Element)directoryList.item(i);
                try
                {
                    // The title attribute is a resource key resolved through the owning plugin,
                    // while the class attribute is used as written.
                    String title = plugin.getResourceString(directory.getAttribute("title"));
                    String dirClass = directory.getAttribute("class");
                    // A failing entry is reported in a dialog and the loop continues with the next
                    // directory tag.
                    listModel.addElement(new DirectoryListItem(dirClass, title));
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }

        // A new JList starts with no selection, so this call shows nothing until the user picks an
        // entry.
        showDir();
    }

    private void jbInit()
        throws Exception
    {
        directoryList.setBorder(BGBorderFactory.createEmptyBorder());
        directoryList.addListSelectionListener(e -> {
            // Only the final selection event opens a directory, so mouse, keyboard and
            // programmatic selection all switch the panel once.
            if (!e.getValueIsAdjusting())
            {
                showDir();
            }
        });

        JPanel directoryListPanel = new JPanel(new GridBagLayout());
        directoryListPanel.setBorder(new BGTitleBorder(" Справочники "));
        directoryListPanel.add(new JScrollPane(directoryList),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));

        splitPanel = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, directoryListPanel, editorContainer, 300L);

        setLayout(new GridBagLayout());
        add(splitPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Обработка команд на редакторе справочника и распределение их
     * ответственным классам
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        DirectoryListItem listItem = directoryList.getSelectedValue();
        try
        {
            // getPanel can still throw here: a panel whose creation failed is not cached, so it is
            // attempted again.
            JPanel panel = listItem != null ? listItem.getPanel() : null;
            if (panel != null && panel.isVisible())
            {
                // BGPanel receives the whole event and BGUPanel only its command string; any other
                // JPanel ignores it.
                if (panel instanceof BGPanel)
                {
                    // обработка стандартных команд
                    ((BGPanel)panel).actionPerformed(event);
                }
                else if (panel instanceof BGUPanel)
                {
                    ((BGUPanel)panel).performAction(event.getActionCommand());
                }
            }
        }
        catch (BGException ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Отображение выбранного справочника
     */
    private void showDir()
    {
        DirectoryListItem listItem = directoryList.getSelectedValue();
        if (listItem != null)
        {
            try
            {
                // First display builds the panel and later ones reuse the cached instance, so its
                // state survives switching; data is still reloaded below on every display.
                JPanel panel = listItem.getPanel();
                if (panel != null)
                {
                    // The divider position is saved and restored around the swap so that the new
                    // panel's size does not move it.
                    int divide = splitPanel.getDividerLocation();
                    editorContainer.setVisible(false); // убираем лишние перерисовки
                    editorContainer.removeAll();
                    editorContainer.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    editorContainer.updateUI();
                    editorContainer.setVisible(true);
                    splitPanel.setDividerLocation(divide);

                    // запустим загрузку данных в панель
                    if (panel instanceof BGPanel)
                    {
                        ((BGPanel)panel).trySetData();
                    }
                    else if (panel instanceof BGUPanel)
                    {
                        ((BGUPanel)panel).performAction("refresh");
                    }
                }
            }
            catch (BGException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    /**
     * Элемент списка для отображения в нем загружаемых панелей
     * При первой загрузке помещает в класс и ресурсы для проставки в созданную панель
     * а также сохраняет эту панель для повторного показа при повторном запросе
     */
    private class DirectoryListItem
    {
        /**
         * Fully qualified name of a JPanel subclass that has a public no-argument constructor.
         */
        private String className;
        private String title;
        /**
         * Built on the first getPanel call and then kept for the life of the tab.
         */
        private JPanel panel;

        public DirectoryListItem(String className, String title)
        {
            this.className = className;
            this.title = title;
        }

        public JPanel getPanel()
            throws BGException
        {
            // A failed creation leaves panel null, so the next call tries again.
            if (panel == null)
            {
                try
                {
                    // создание и инициализация
                    panel = (JPanel)Class.forName(className).getConstructor().newInstance();
                    // Only BGPanel subclasses get init, with the outer tab's module and module id;
                    // other panels are used as constructed.
                    if (panel instanceof BGPanel)
                        ((BGPanel)panel).init(module, getModuleId());
                }
                catch (Exception ex)
                {
                    // Reflection failures, and a class that is not a JPanel, land here and are
                    // wrapped in BGException, which callers show in a dialog.
                    throw new BGException(ex);
                }
            }
            return panel;
        }

        /**
         * The JList default renderer displays this text, so the list shows titles.
         */
        @Override
        public String toString()
        {
            return title;
        }
    }
}
