/*
 * Builds the web-cabinet settings screen for limit management: a combo box of limit handler
 * classes, a table of general parameters for the chosen handler, a list of group keys and a table
 * of parameters for the clicked group. The refresh action fills the combo box from the web
 * service, which it reaches through the owning WebMenuEditor, and puts an empty-key "disabled"
 * entry first. Selecting a handler loads its general parameters. Clicking a group row loads that
 * group's parameters for the currently selected handler. The four models are created in the
 * constructor and shared by the tables and listeners that jbInit builds.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.BGHandlerParameter;
import ru.seltevo.common.model.IdTitle;

public class WebLimitManageConfig extends BGUPanel
{
    /**
     * Owning editor; every server call here goes through its getWebService().
     */
    private WebMenuEditor webMenuEditor;
    /**
     * After a refresh the first item has an empty key and means "disabled"; the group toolbar
     * actions do nothing while it is selected.
     */
    private BGUComboBox<KeyValue> limitHandlers; //список классов-обработчиков лимита
    private ParamTableModel generalParamTableModel;//таблица общих параметров обработчика
    private GroupTableModel groupTableModel;//список групп
    /**
     * Its contents are replaced on each click in the group table.
     */
    private ParamTableModel groupParamTableModel;//таблица групповых параметров для текущей группы

    public WebLimitManageConfig(WebMenuEditor webMenuEditor)
    {
        // The tables and listeners created in jbInit use these same model instances, so replacing
        // a model later would leave the views on the old one.
        limitHandlers = new BGUComboBox<KeyValue>();
        generalParamTableModel = new ParamTableModel();
        groupTableModel = new GroupTableModel();
        groupParamTableModel = new ParamTableModel();

        this.webMenuEditor = webMenuEditor;
    }
    @Override
    protected void jbInit() throws Exception
    {
        // Handler selector and general parameters go on the left side, groups and group parameters
        // on the right.
        BGSplitPaneNoBorder splitPanel = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getGeneralPanel(), getGroupPanel(),
                800);
        setLayout(new GridBagLayout());
        add(splitPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 3, 3, 3), 0, 0));
    }

    private JPanel getGeneralPanel()
    {
        //список обработчиков
        limitHandlers.addItemListener((e) ->
        {
            // An ItemListener fires for deselection as well, so checking for SELECTED loads data
            // once per switch; choosing the disabled entry passes an empty class name.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                loadHandlerData(limitHandlers.getSelectedItem().getKey());
            }

        });
        //таблица общих параметров для обработчика лимита
        final BGUTable generalParamTable = new BGUTable(generalParamTableModel);
        JPanel panel = new JPanel(new GridBagLayout());
        // GridBagConstraints.RELATIVE for gridy stacks the components top to bottom in add order;
        // only the table gets vertical weight, so it takes the extra height.
        panel.add(new JLabel("Класс обработчик"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 3, 0, 3), 0, 0));
        panel.add(limitHandlers, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 3, 3, 3), 0, 0));
        panel.add(new JLabel("Общие параметры"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 3, 0, 3), 0, 0));
        panel.add(new JScrollPane(generalParamTable), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 3, 3, 3), 0, 0));

        return panel;
    }

    private JPanel getGroupPanel()
    {
        final BGUTable groupParamTable = new BGUTable(groupParamTableModel);
        // Single selection lets groupTableModel.getSelectedRow() stand for exactly one group key.
        groupParamTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGUTable groupTable = new BGUTable(groupTableModel);
        groupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleMouseClicked(groupTable, e -> groupTableMouseClicked(e));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getGroupLabelPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 3, 0, 3), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(groupTable, 300, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 3, 3, 3), 0, 0));
        panel.add(new JLabel("Групповые параметры"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 3, 0, 3), 0, 0));
        panel.add(new JScrollPane(groupParamTable), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 3, 3, 3), 0, 0));
        return panel;
    }

    /**
     * Combines the selected group key with the selected handler class and replaces the group
     * parameter table with what the service returns for that pair, all inside tryCall.
     */
    private void groupTableMouseClicked(MouseEvent e)
    {
        tryCall(() ->
        {

            String groupKey = groupTableModel.getSelectedRow();
            String className = limitHandlers.getSelectedItem().getKey();
            groupParamTableModel.setData(webMenuEditor.getWebService().webLimitHandlerGroupParameters(className, groupKey));
        });
    }

    private JPanel getGroupLabelPanel()
    {
        BGToolBar toolBar = new BGToolBar();
        // Opens a dialog for a new group key; the entered title is appended only to the local
        // group table.
        toolBar.add(new BGUAction("addGroup", "Список",  ClientUtils.getIcon("add"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // An empty key means the disabled entry is selected, so no group can be added.
                if(limitHandlers.getSelectedItem().getKey().isEmpty()) {
                    return;
                }
                BGTitleEditorDialog<IdTitle> bgTitleEditorDialog = new BGTitleEditorDialog<IdTitle>("Ключ новой группы", new IdTitle())
                {
                    @Override
                    protected void doUpdate() throws Exception
                    {
                        // The title typed in the dialog becomes the group key row.
                        groupTableModel.addRow(data.getTitle());
                    }
                };
                bgTitleEditorDialog.open();
            }
        });
        toolBar.add(new BGUAction("delGroup", "Список",  ClientUtils.getIcon("delete"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if(limitHandlers.getSelectedItem().getKey().isEmpty()) {
                    return;
                }
                // A group must be selected; otherwise an error message is shown and the action
                // ends.
                String groupKey = groupTableModel.getSelectedRow();
                if(groupKey == null) {
                    ClientUtils.showErrorMessageDialog("Выберите группу");
                    return;
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Группировка договоров"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        panel.add(toolBar, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 20, 0, 0), 0, 0));
        return panel;
    }


    /**
     * Replaces the left parameter table with the general parameters the service returns for the
     * given handler class.
     */
    private void loadHandlerData(String className)
    {
        tryCall(() -> generalParamTableModel.setData(webMenuEditor.getWebService().webLimitHandlerGeneralParameters(className)));
    }

    @Override
    protected void initActions()
    {
        // Fetches the handler list and inserts the disabled entry at index 0 before setting it, so
        // that entry is always the first option; the list returned by the service must accept the
        // insertion.
        new BGActionRefresh(e -> {
           List<KeyValue> list = webMenuEditor.getWebService().webLimitHandlers();
           list.add(0, new KeyValue("", "=== отключен ==="));
           limitHandlers.setData(list);
        });

    }

    /**
     * Title/value model used for both the general and the group parameter tables.
     */
    class ParamTableModel extends BGTableModel<BGHandlerParameter>
    {
        public ParamTableModel()
        {
            super(ParamTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // Column identifiers "title" and "value" are what isCellEditable checks against.
            addColumn("Название", 300, 400, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение", 100, 200, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return "value".equals(getIdentifier(columnIndex));
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            // The edited text is cast to String and stored on the parameter object of the selected
            // row.
            getSelectedRow().setValue((String)aValue);
        }
    }

    /**
     * Each row is a plain group key string.
     */
    class GroupTableModel extends BGTableModel<String>
    {
        public GroupTableModel()
        {
            super(GroupTableModel.class.getName());
        }
        @Override
        protected void initColumns()
        {
            addColumn("Ключ группы параметров", 100, 200, -1, "groupKey", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(String val, int column) throws BGException
        {

            // With a single column, the row string itself is the cell value.
            return val;
        }
    }
}
