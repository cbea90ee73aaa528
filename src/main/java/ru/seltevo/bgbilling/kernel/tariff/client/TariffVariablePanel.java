/*
 * Shows the variables of one contract tariff in a table and lets the user override their values.
 * showTariffVariables loads the full list from ContractTariffService into contractTariffVars.
 * doFilterTariffVariables then derives the visible rows from that list, the scope toggle group and
 * the "only overridden" checkbox. A double click opens ContractTariffVarDialog, which validates
 * the input and either updates or deletes the contract override; the panel then reloads the list.
 * List-type variables keep their value as an "id:title" string, which the table, the renderer and
 * the dialog all parse or build.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.IdTitle;

/**
 * Панель отображения переменных тарифного плана.
 */
public class TariffVariablePanel
        extends BGUPanel
{
    /**
     * Фильтр переменных по доступу.
     */
    private ButtonGroup filterAccessories = new ButtonGroup();

    /**
     * Флаг фильтраци только по переопределённым значениям.
     */
    private JCheckBox onlyReset = new JCheckBox("только переопределенные значения");

    /**
     * Модель таблицы с переменными.
     */
    private TariffVariableTableModel variableTableModel = new TariffVariableTableModel();

    /**
     * Отображаемые переменные.
     */
    private List<ContractTariffVar> contractTariffVars = new ArrayList<>();

    @Override
    protected void jbInit()
            throws Exception
    {
        // The look-and-feel table font is the base, so the enlarged font keeps its name and style;
        // a 12-point font becomes 14.
        FontUIResource font = (FontUIResource) UIManager.get("Table.font");
        BGUTable table = new BGUTable(variableTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoRowHeight(true);
        table.setFont(new FontUIResource(new Font(font.getName(), font.getStyle(), font.getSize() + 2)));

        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                // Only a left double click opens the editor; single clicks just change the
                // selection.
                if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() == 2)
                {
                    // With no selected row, an error dialog is shown instead of the editor.
                    variableTableModel.optSelectedRow().ifPresentOrElse(contractTariffVar->
                                    {
                                        new ContractTariffVarDialog("Редактирование тарифной переменной", contractTariffVar).open();
                                        // Refetches the same contract tariff's variables after
                                        // open() returns, so the table is rebuilt from server data
                                        // and the current filters are applied again.
                                        showTariffVariables(contractTariffVar.getContractTariffId());
                                    },
                            ()->ClientUtils.showErrorMessageDialog("Выберите строку"));
                }
            }
        });

        setLayout(new GridBagLayout());
        // The filter bar sits in row 0, anchored west, and does not stretch.
        add(getTariffVariableTopPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        // The table goes below it in column 0, with weights 1.0 and fill BOTH, so it takes all the
        // spare space.
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
    }

    private JPanel getTariffVariableTopPanel()
    {
        // One listener is shared by all three toggles. Filtering reads the selected button's
        // action command, so the command strings set below must match the ones tested in
        // doFilterTariffVariables.
        ActionListener actionListener = e -> doFilterTariffVariables();

        // "all" starts selected, so filterAccessories already has a selection before the first
        // filter run and getSelection() returns a model.
        JToggleButton allButton = new JToggleButton("все", true);
        allButton.setActionCommand("all");
        allButton.addActionListener(actionListener);
        filterAccessories.add(allButton);

        JToggleButton globalButton = new JToggleButton("глобальные");
        globalButton.setActionCommand("global");
        globalButton.addActionListener(actionListener);
        filterAccessories.add(globalButton);

        JToggleButton tariffButton = new JToggleButton("тарифные");
        tariffButton.setActionCommand("tariff");
        tariffButton.addActionListener(actionListener);
        filterAccessories.add(tariffButton);

        // Change events also fire on press and rollover, so filtering can run several times per
        // click. Each run rebuilds the rows from contractTariffVars and gives the same result.
        onlyReset.addChangeListener(e -> doFilterTariffVariables());

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Переменные:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(allButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        panel.add(globalButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(tariffButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(onlyReset, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
        return panel;
    }

    /**
     * Выполнение фильтрации списка переменных
     */
    public void doFilterTariffVariables()
    {
        // A fresh list is built on each run; the full list is only read, so switching filters back
        // restores the hidden rows.
        List<ContractTariffVar> data = new ArrayList<>();
        String access = filterAccessories.getSelection().getActionCommand();

        for (ContractTariffVar contractTariffVar : contractTariffVars)
        {
            // A tariff plan id of 0 marks a global variable and a positive id marks a plan
            // variable. A variable with a negative id passes only under "all".
            boolean add =
                    "all".equals(access) ||
                    ("global".equals(access) && contractTariffVar.getTariffVar().getTariffPlanId() == 0) ||
                    ("tariff".equals(access) && contractTariffVar.getTariffVar().getTariffPlanId() > 0);

            // With the checkbox on, only variables with a non-null contract value are kept. For
            // example, a variable with value null and default "10" is dropped.
            add = add && (!onlyReset.isSelected() || (onlyReset.isSelected() && contractTariffVar.getValue() != null));

            if (add)
                data.add(contractTariffVar);
        }
        // Replaces the table rows; contractTariffVars itself is left as it was.
        variableTableModel.setData(data);
    }

    /**
     * Показать тарифные переменные.
     *
     * @param contractTariffId идентификатор тарифного плана из договора
     */
    public void showTariffVariables(int contractTariffId)
    {
        // An id of 0 or below means there is no contract tariff to show, so the else branch
        // empties the list and the table synchronously.
        if (contractTariffId > 0)
            Async.ofWithTry(()->{
                // The list is replaced as a whole and then filtered, both inside the
                // Async.ofWithTry block.
                contractTariffVars = getContext().getWebService(ContractTariffService.class, 0).contractTariffVars(contractTariffId);
                doFilterTariffVariables();
            });
        else {
            contractTariffVars.clear();
            doFilterTariffVariables();
        }
    }

    /**
     * Очистка списков переменных.
     */
    public void clearContractTariffVars()
    {
        // Only the backing list is cleared; the table keeps its rows until the next filter run or
        // reset().
        contractTariffVars.clear();
    }

    /**
     * Очистка таблицы переменных.
     */
    public void reset()
    {
        // Empties the table but keeps contractTariffVars, so a later filter change brings the rows
        // back.
        variableTableModel.setData(new ArrayList());
    }

    /**
     * Модель таблицы тарифных переменных.
     */
    class TariffVariableTableModel
            extends BGTableModel<ContractTariffVar>
    {
        public TariffVariableTableModel()
        {
            super(TariffVariableTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // The string identifiers here are what getValue switches on. If an identifier is
            // renamed on only one side, that column falls through to super.getValue.
            addColumn("Тип переменной", 200, 200, 300, "type", true, HorizontalAlignmentTableCellRenderer.CENTER());
            // getValue returns a Boolean for this column, matching the declared Boolean.class.
            addColumn("Глобальная", Boolean.class, 100, 100, 100, "global", true);
            addColumn("Название", 300, 400, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            // The value column uses ValueTableCellRenderer, so overridden values show in bold.
            addColumn("Значение", 200, 250, -1, "value", true, new ValueTableCellRenderer());
        }

        @Override
        public Object getValue(ContractTariffVar val, int column)
                throws Exception
        {
            String identifier = getIdentifier(column);

            if ("type".equals(identifier))
                return val.getTariffVar().getType().getTitle();
            else if ("global".equals(identifier))
                return val.getTariffVar().getTariffPlanId() == 0;
            else if ("value".equals(identifier))
            {
                // Falls back to the variable's default value when the contract has no override.
                // For list types, "12:Fast" is shown as "Fast [#12]"; a value without a leading
                // "digits:" prefix is returned unchanged.
                String value = val.getValue() == null ? val.getTariffVar().getDefaultValue() : val.getValue();
                if ("list".equals(val.getTariffVar().getType().getType()))
                    return value.replaceFirst("^(\\d+):(.*)", "$2 [#$1]");
                else
                    return value;
            }
            else if ("title".equals(identifier))
                return val.getTariffVar().getTitle();
            // Identifiers not handled above are left to the base model.
            return super.getValue(val, column);
        }
    }

    /**
     * Рендерер значений переменной.
     */
    class ValueTableCellRenderer
            extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Fetches the row's variable because the cell value is already formatted text and
            // cannot tell an override from a default.
            ContractTariffVar contractTariffVar = variableTableModel.getRows().get(row);
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Adds 1 pixel of padding above and below the text and 3 pixels on each side.
            setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
            // Bold means the contract overrides the value; a plain font means the default is
            // shown.
            setFont(contractTariffVar.getValue() == null ? table.getFont() : table.getFont().deriveFont(Font.BOLD));
            return this;
        }
    }

    /**
     * Диалог редактирования тарифной переменной.
     */
    class ContractTariffVarDialog
            extends BGEditorDialog<ContractTariffVar>
    {
        /**
         * Clicking this button copies the default value back into the editor.
         */
        private BGButton defaultValue = new BGButton();
        private BGTextField type = new BGTextField(15);
        private BGTextField title = new BGTextField(30);
        private BGTextField value = new BGTextField(30);
        private BGUComboBox<IdTitle> listValue = new BGUComboBox<>();

        /**
         * Holds the choices for list-type variables. It stays empty for other types or when
         * loading fails.
         */
        private List<IdTitle> listItems = new ArrayList<>();

        /**
         * The variable's type code. "list" selects the combo box; any other code selects the text
         * field.
         */
        private final String tariffVarEditorType;

        public ContractTariffVarDialog(String title, ContractTariffVar data)
        {
            super(title, data);
            // List items are loaded here, before doDialogPanel reads listItems. On failure an
            // error is shown and the list stays empty, so the combo box has no choices and doApply
            // rejects the missing selection.
            this.tariffVarEditorType = data.getTariffVar().getType().getType();

            if ("list".equals(tariffVarEditorType))
            {
                try
                {
                    // The items are looked up by the variable's module id and its type code.
                    listItems =
                            TariffVariablePanel.this.getContext()
                                    .getWebService(TariffService.class, 0)
                                    .tariffVarListItems(data.getTariffVar().getModuleId(), data.getTariffVar().getType().getCode());
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }

        @Override
        public void doDialogPanel()
        {
            Font font = title.getFont();
            // The background is captured before setEditable(false) and set again afterwards, so
            // the read-only fields keep the editable look.
            Color bgColor = title.getBackground();

            title.setHorizontalAlignment(SwingConstants.CENTER);
            // The fields are scaled from the title field's font: 1.5x for the title, 1.2x for the
            // type and default, 1.7x for the value. A 12-point base gives 18, 14.4 and 20.4.
            title.setFont(font.deriveFont(Font.BOLD).deriveFont(font.getSize2D() * 1.5f));
            title.setEditable(false);
            title.setBackground(bgColor);


            type.setHorizontalAlignment(SwingConstants.CENTER);
            type.setFont(font.deriveFont(Font.BOLD).deriveFont(font.getSize2D() * 1.2f));
            type.setEditable(false);
            type.setBackground(bgColor);


            defaultValue.setHorizontalAlignment(SwingConstants.CENTER);
            defaultValue.setFont(font.deriveFont(Font.BOLD).deriveFont(font.getSize2D() * 1.2f));
            defaultValue.addActionListener(e -> {

                if ("list".equals(tariffVarEditorType))
                {
                    // Takes the leading id from a default such as "12:Fast", which gives 12, and
                    // selects the item with that id. If no item matches, the selection is cleared.
                    settListItem(Utils.parseInt(data.getTariffVar().getDefaultValue().replaceAll("^(\\d+):.*", "$1")));
                }
                else
                {
                    // For other types, the default text is put into the editor unchanged.
                    value.setText(data.getTariffVar().getDefaultValue());
                }
            });

            value.setHorizontalAlignment(SwingConstants.CENTER);
            value.setFont(font.deriveFont(Font.BOLD).deriveFont(font.getSize2D() * 1.7f));


            listValue.setFont(font.deriveFont(Font.BOLD).deriveFont(font.getSize2D() * 1.5f));
            listValue.setRenderer(new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    IdTitle idTitle = (IdTitle) value;
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (idTitle != null)
                    {
                        // Items show as "Title [#id]", the same format as the table's value
                        // column. A null value (no selection) keeps the base rendering.
                        label.setText(idTitle.getTitle() + " [#" +  idTitle.getId() + "]");
                    }
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    return label;
                }
            });

            panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(getDefaultValueAndTypePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Значение:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            // Only one editor is added: the combo box for list types, otherwise the text field.
            panel.add("list".equals(tariffVarEditorType) ? listValue : value, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));

            String text =  data.getTariffVar().getDefaultValue();
            type.setText(data.getTariffVar().getType().getTitle());
            title.setText(data.getTariffVar().getTitle());

            if ("list".equals(tariffVarEditorType))
            {
                listValue.setData(listItems);
                // Selects the overridden item's id, or 0 when there is no override; 0 selects
                // nothing unless an item has id 0.
                settListItem(Utils.parseInt(data.getValue() != null ? data.getValue().replaceAll("^(\\d+):.*", "$1") : "0"));
                // The button label then reads like "Fast [#12]".
                text = text.replaceAll("^(\\d+):(.*)", "$2 [#$1]");
            }

            defaultValue.setText(text);
            // The text field is filled with the override even for list types, where it is not on
            // the panel; a null override leaves it empty.
            value.setText(data.getValue());
        }

        private void settListItem(int listVarId)
        {
            // Picks the first item with a matching id, or null, which clears the selection.
            listValue.setSelectedItem(listItems.stream().filter(item -> item.getId() == listVarId).findFirst().orElse(null));
        }

        private JPanel getDefaultValueAndTypePanel()
        {
            // Puts the default value and the type side by side in one row of equal-width cells,
            // with a 10-pixel gap.
            JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
            panel.add(getDefaultValuePanel());
            panel.add(getTypePanel());
            return panel;
        }
        private JPanel getDefaultValuePanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Значение по умолчанию:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(defaultValue, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            return panel;
        }
        private JPanel getTypePanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Тип переменной:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(type, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            return panel;
        }

        @Override
        public boolean doApply()
                throws Exception
        {
            // A COST value must equal its own rounding to 2 or to 0 decimals. "10.50" and "10"
            // pass; "10.5" fails because it becomes "10.50" or "11". Non-numeric, empty or
            // space-padded text makes BigDecimal throw, and the exception is caught below. The
            // BGException exists only to reach the same error dialog.
            if (data.getTariffVar().getType().equals(TariffVarType.COST))
            {
                try
                {
                    String text = this.value.getText();
                    BigDecimal bigDecimal = new BigDecimal(text);

                    if (!bigDecimal.setScale(2, RoundingMode.HALF_UP).toString().equals(text) &&
                            !bigDecimal.setScale(0, RoundingMode.HALF_UP).toString().equals(text))
                        throw new BGException("");

                }
                catch (Exception e)
                {
                    ClientUtils.showErrorMessageDialog("Ошибка при вводе значения");
                    return false;
                }
            }
            // The trimmed text is used for non-list types.
            String text = this.value.getText().trim();

            if ("list".equals(data.getTariffVar().getType().getType()))
            {
                // For list types the text field is ignored; the value saved is "id:title", for
                // example "12:Fast". This is the format the table and the default button parse.
                IdTitle idTitle = this.listValue.getSelectedItem();
                if (idTitle == null)
                {
                    ClientUtils.showErrorMessageDialog("Ошибка при вводе значения");
                    return false;
                }
                text = idTitle.getId() + ":" + idTitle.getTitle();
            }
            // data is updated before the server call, so both update and delete receive the new
            // value.
            data.setValue(text);

            // An empty value, or one exactly equal to the default, deletes the override so the
            // default applies. With a default of "100", entering "100" deletes and "150" updates.
            // The comparison is on strings, so "100.00" is saved as an override.
            if (!data.getValue().isEmpty() && !data.getValue().equals(data.getTariffVar().getDefaultValue()))
            {
                TariffVariablePanel.this.getContext()
                        .getWebService(ContractTariffService.class, 0)
                        .contractTariffVarUpdate(data);
            }
            else
            {
                TariffVariablePanel.this.getContext()
                        .getWebService(ContractTariffService.class, 0)
                        .contractTariffVarDelete(data);
            }
            // The method returns false only from the validation failures above, and true after the
            // server call.
            return true;
        }
    }
}
