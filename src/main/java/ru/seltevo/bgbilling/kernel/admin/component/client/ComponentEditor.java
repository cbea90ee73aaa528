/*
 * Swing admin tab that shows installed modules and plugins in one table and lets the operator
 * install, reinstall or remove them through the ModuleService port. setData loads both lists from
 * the server into the shared table model. Toolbar commands arrive through actionPerformed, and a
 * right-click popup also leads to componentDelete or componentReinstall; both act on the selected
 * rows. The install dialog fills an "available" list from componentAvailable, the operator moves
 * entries into a "selected" list, and doApply installs each entry by its key. The service port and
 * the popup menu are created on first use and then reused.
 */
package ru.seltevo.bgbilling.kernel.admin.component.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Редактор компонентов.
 */
public class ComponentEditor
    extends BGTabPanel
{
    public static final String TAB_ID = "components";

    /**
     * This one model backs the table, and the delete and reinstall actions read their selection
     * from it.
     */
    private InstalledComponentTableModel installedTableModel = new InstalledComponentTableModel();

    /**
     * Stays null until getModuleService first needs it.
     */
    private ModuleService moduleService = null;

    private JPopupMenu popupMenu = null;

    /**
     * Builds the layout first and then loads data; setData catches load errors and shows a dialog,
     * so construction still completes when the server call fails.
     */
    public ComponentEditor()
    {
        super(TAB_ID, "Менеджер компонентов");
        jbInit();
        setData();
    }

    private void jbInit()
    {
        setLayout(new GridBagLayout());
        // A single cell with weights 1,1 and BOTH fill makes the panel take the whole tab.
        add(getInstalledComponentPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    }

    /**
     * Устаноновленные компоненты.
     * @return панель
     */
    private JPanel getInstalledComponentPanel()
    {
        BGUTable installedTable = new BGUTable(installedTableModel);
        BGSwingUtilites.handleMouseClicked(installedTable, e -> {
            tableMouseClicked(installedTable, e);
        });

        JPanel installedPanel = new JPanel(new GridBagLayout());
        installedPanel.setBorder(new TitledBorder("Установленные компоненты"));
        installedPanel.add(new JScrollPane(installedTable), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        return installedPanel;
    }

    private void tableMouseClicked(BGUTable table, MouseEvent evt)
    {
        // Shows the popup only on a right click where pointOnSelectRows passes for the click
        // point, so the menu actions work on the selected rows.
        if (SwingUtilities.isRightMouseButton(evt) && table.pointOnSelectRows(evt.getPoint()))
            getPopupMenu().show(table, evt.getX(), evt.getY());
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Commands other than the four handled below are ignored.
        String actionCommand = event.getActionCommand();

        if ("refresh".equals(actionCommand))
        {
            setData();
        }
        else if ("newItem".equals(actionCommand))
        {
            // Opens the install dialog with empty initial data; this branch does not reload the
            // table afterwards.
            new ComponentInstallDialog("Установка компонентов", "").open();
        }
        else if ("editItem".equals(actionCommand))
        {
            // Editing is not supported, so the user only sees a message.
            ClientUtils.showMessageDialog("Операция не поддерживается");
        }
        else if ("deleteItem".equals(actionCommand))
        {
            componentDelete();
        }
    }

    @Override
    public void setData()
    {
        try
        {
            // Modules go first and plugins follow in one list; if either call throws, the model is
            // left unchanged and an error dialog is shown.
            List<BGInstalledModule> data = new ArrayList<>();
            data.addAll(getModuleService().installedModuleList());
            data.addAll(getModuleService().installedPluginList());
            installedTableModel.setData(data);
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private ModuleService getModuleService()
    {
        // Asks the context for the ModuleService port with index 0 on first use and caches it for
        // all later calls.
        if (moduleService == null)
            moduleService = getContext().getPort(ModuleService.class, 0);

        return moduleService;
    }

    private JPopupMenu getPopupMenu()
    {
        // Built once with two items that call the same methods as the toolbar delete and a
        // reinstall that has no toolbar command.
        if (popupMenu == null)
        {
            popupMenu = new JPopupMenu();
            popupMenu.add("Удалить компонент(ы)").addActionListener(e -> componentDelete());
            popupMenu.add("Переустановить компонент(ы)").addActionListener(e -> componentReinstall());
        }

        return popupMenu;
    }

    private void componentReinstall()
    {
        // Each selected row gets its own confirmation, and declined rows are skipped. A failure on
        // one row shows an error and the loop moves on. Reinstall is keyed by getId and shows the
        // restart notice after each success; the table is not reloaded.
        for (BGInstalledModule installedItem : installedTableModel.getSelectedRows())
        {
            if (ClientUtils.confirm(String.format("Переустановить компонент - %s", installedItem.getTitle()), "Подтверждение операции"))
            {
                try
                {
                    getModuleService().componentReinstall(installedItem.getId());
                    ClientUtils.showMessageDialog("Для завершения операции требуется перезагрузить сервер биллинга");
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
    }

    private void componentDelete()
    {
        // Uninstall is keyed by getName, unlike reinstall, which uses getId; each row is confirmed
        // separately, and a failure shows an error and moves to the next row.
        for (BGInstalledModule installedItem : installedTableModel.getSelectedRows())
        {
            if (ClientUtils.confirmDelete(installedItem.getTitle()))
            {
                try
                {
                    getModuleService().componentUninstall(installedItem.getName());
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
        // Reloads once after the loop, even when every delete was declined or failed.
        setData();
    }

    /**
     * Install dialog with four columns: selected components, move buttons, available components
     * and a read-only info area.
     */
    class ComponentInstallDialog
        extends BGEditorDialog<String>
    {
        private BGUList<KeyValue> selectedComponent = new BGUList<>();
        private BGUList<KeyValue> availableComponent = new BGUList<>();
        /**
         * Read-only text area sized to 30 rows by 40 columns; its contents are never set in this
         * dialog.
         */
        private JTextArea data = new JTextArea(30, 40);

        public ComponentInstallDialog(String title, String data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            try
            {
                List<KeyValue> data = new ArrayList<>();

                getModuleService().componentAvailable().forEach(p -> {
                    // Each line holds tab-separated fields with the prefixes type:, name: and
                    // zipName:; fields with any other prefix are ignored. For example
                    // "type:module\tname:Inet\tzipName:inet.zip" becomes KeyValue("inet.zip",
                    // "[module] Inet"). A repeated prefix overwrites the earlier value.
                    String[] items = p.split("\t");
                    String type = null;
                    String name = null;
                    String zipName = null;

                    for (int i = 0; i < items.length; i++)
                    {
                        if (items[i].startsWith("type:"))
                        {
                            type = items[i].substring("type:".length());
                            // This return leaves only the lambda, so just this entry is skipped
                            // and forEach goes on to the next line, whatever position the type
                            // field has.
                            if ("app".equals(type))
                                return;
                        }
                        else if (items[i].startsWith("name:"))
                        {
                            name = items[i].substring("name:".length());
                        }
                        else if (items[i].startsWith("zipName:"))
                        {
                            zipName = items[i].substring("zipName:".length());
                        }
                    }

                    // Entries without a name are dropped; a missing type shows as "[null]" and a
                    // missing zipName leaves the key null.
                    if (name != null)
                        data.add(new KeyValue(zipName, "[" + type + "] " + name));
                });

                availableComponent.setData(data);
            }
            catch (Exception e)
            {
                ClientUtils.showErrorMessageDialog(e);
            }

            // RELATIVE gridx puts the four panels left to right in the order they are added.
            panel.add(getSelectedComponentPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(getManageButtonPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 3, 0, 3), 0, 0));
            panel.add(getAvailableComponentPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(getComponentInfoPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        }

        private JPanel getSelectedComponentPanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());

            panel.add(new JLabel("Выбранные компоненты:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(getJScrollPane(selectedComponent), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            return panel;
        }

        private JPanel getManageButtonPanel()
        {
            // "<<<" moves the highlighted available entries into the selected list on the left,
            // and ">>>" moves them back.
            JButton aButton = new JButton("<<<");
            aButton.addActionListener(e -> componentMove(availableComponent, selectedComponent));

            JButton dButton = new JButton(">>>");
            dButton.addActionListener(e -> componentMove(selectedComponent, availableComponent));

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(aButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            panel.add(dButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            // The glue takes all the vertical weight, which pushes the two buttons to the top.
            panel.add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            return panel;
        }

        private JPanel getAvailableComponentPanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());

            panel.add(new JLabel("Доступные компоненты:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(getJScrollPane(availableComponent), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            return panel;
        }

        private JPanel getComponentInfoPanel()
        {
            // Sets the text area up each time the panel is built, making it wrapped and read-only.
            data.setMargin(new Insets(3, 3, 3, 3));
            data.setLineWrap(true);
            data.setWrapStyleWord(true);
            data.setEditable(false);

            JPanel panel = new JPanel(new GridBagLayout());

            panel.add(new JLabel("Информация о компоненте:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JScrollPane(data), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            return panel;
        }

        private void componentMove(BGUList<KeyValue> source, BGUList<KeyValue> target)
        {
            // Each highlighted value is added to the target and then removed from the source;
            // removeElement drops the first equal entry.
            for (KeyValue posKey : source.getSelectedValuesList())
            {
                target.getModel().addElement(posKey);
                source.getModel().removeElement(posKey);
            }
        }

        private JScrollPane getJScrollPane(JComponent d)
        {
            // Wraps the list in a scroll pane sized 350 by 300.
            return BGSwingUtilites.wrapScrollPane(d, 350, 300);
        }

        @Override
        public boolean doApply() throws Exception
        {
            List<KeyValue> components = new ArrayList<>();

            // Copies every entry of the selected list, whether highlighted or not, into a plain
            // list.
            for (int i = 0; i < selectedComponent.getModel().getSize(); i++)
            {
                components.add(selectedComponent.getModel().getElementAt(i));
            }

            // With nothing selected it shows an error and returns false without calling the
            // server.
            if (components.isEmpty())
            {
                ClientUtils.showErrorMessageDialog("Не выбранны компоненты");
                return false;
            }

            // Installs the entries one by one in list order by zip key. If one install throws, the
            // exception leaves doApply; earlier installs stay done and later ones are not
            // attempted.
            for (KeyValue component : components)
            {
                getModuleService().componentInstall(component.getKey());
            }

            return true;
        }
    }

    class InstalledComponentTableModel
        extends BGTableModel<BGInstalledModule>
    {
        public InstalledComponentTableModel()
        {
            // Passes the model's fully qualified class name to the superclass constructor.
            super(InstalledComponentTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // The string identifiers such as "status" and "title" are what getIdentifier returns,
            // and getValue matches on them.
            addColumnId();
            addColumn("Тип", 100, 100, 100, "type", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Статус", 150, 150, 150, "status", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Имя", 200, 250, 300, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Название", 100, 100, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Пакет (клиент)", 100, 100, -1, "packageClient", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Пакет (сервер)", 100, 100, -1, "packageServer", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(BGInstalledModule val, int column) throws Exception
        {
            String columnId = getIdentifier(column);

            // Status is not read from the bean; every row shows the same fixed text, since setData
            // fills the table only from the installed module and plugin lists.
            if ("status".equals(columnId))
            {
                return "установлен";
            }
            // All other columns take their value from the superclass, matched by the column
            // identifier.
            return super.getValue(val, column);
        }
    }
}
