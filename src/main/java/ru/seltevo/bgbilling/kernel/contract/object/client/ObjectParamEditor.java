/*
 * Swing panel that lists the parameters of one contract object in a table, lets the user change
 * them, and shows the change history of a single parameter on a second card. Values are loaded
 * through ContractObjectService when setData runs with a nonzero id. Enter or a double-click sends
 * the selected row to openEditor, which picks an editing path by parameter type, while a model
 * listener writes back text and flag values edited in place. After each saved change refreshPanels
 * reloads this panel and the owning ContractObjectEditor, which must be set beforehand. A click on
 * the third column switches to the history card.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.object.client.table.ObjectParameterTableRow;
import ru.seltevo.bgbilling.kernel.contract.object.client.table.TableObjectParameters;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamAddressEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEditorData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamListEditorDialog;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.CalendarDialog;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/*
 * <p/>
 * Панель,
 * которая позволяет отредактировать список параметров объекта договора
 * <p/>
 */
public class ObjectParamEditor extends BGPanel {
    private TableObjectParameters tableObjectParameters = new TableObjectParameters();
    private ContractObjectEditor contractObjectEditor;
    private BGUTable historyTable = null;
    private ObjectParamHistoryTableModel historyTableModel = new ObjectParamHistoryTableModel();
    /**
     * Switches tablePanel between the "param" and "history" cards; these names must match the ones
     * used in jbInit, the return button and the column-2 click handler.
     */
    private CardLayout tableLayout = new CardLayout();
    private JPanel tablePanel = null;
    /**
     * Parameter id and type whose history is shown; both stay -1 until a history load succeeds,
     * and clearContractHistory and the history model's value column read them.
     */
    private int selectedPid = -1;
    private int selectedPt = -1;
    /**
     * Resolves the user id stored in each history entry to a display name; filled in jbInit.
     */
    private Directory<UserInfo> userDirectory;

    public ObjectParamEditor() {
        // historyTable is built before jbInit because jbInit places it in a scroll pane.
        historyTable = new BGUTable(historyTableModel);
        try {
            jbInit();
        } catch (Exception ex) {
            // A failure in jbInit is only reported, so the key binding and listener wiring below
            // still run.
            ClientUtils.showErrorMessageDialog(ex);
        }

        BGSwingUtilites.handleMouseClicked(tableObjectParameters, this::tableObject_mouseClicked);
        // Routes Enter to openEditor through tableObject_enterPressed while the table has focus.
        tableObjectParameters.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "doEnterEditing");
        tableObjectParameters.getActionMap().put("doEnterEditing", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tableObject_enterPressed();
            }
        });

        // Сохранение изменённых в таблице значений текстовых и флаговых параметров
        ((DefaultTableModel) tableObjectParameters.getModel()).addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // fl is false while loadObjectParams replaces the rows, so model events raised by
                // a reload are not sent back to the server; the row-count check skips events from
                // an emptied table, such as the one fired by setId(0).
                if (fl && tableObjectParameters.getRowCount() > 0) {

                    // Column 0 holds the ObjectParameterTableRow itself and column 1 the edited
                    // value; only e.getFirstRow is treated as changed.
                    ObjectParameterTableRow row = (ObjectParameterTableRow) tableObjectParameters.getValueAt(e.getFirstRow(), 0);
                    int parameterType = row.getParameterType();

                    // Only text and flag types are saved here, because those are edited directly
                    // in the table; the other types save through their own paths in openEditor.
                    if (parameterType == EntitySpecAttrType.TEXT.getCode() || parameterType == EntitySpecAttrType.BOOLEAN.getCode()) {
                        int pid = row.getParameterId();
                        int objectId = id;
                        try {
                            if (parameterType == EntitySpecAttrType.TEXT.getCode()) {
                                EntityAttrText attrText = new EntityAttrText(objectId, pid, (String) tableObjectParameters.getValueAt(e.getFirstRow(), 1));
                                getContext().getWebService(ContractObjectService.class).objectParameterTextUpdate(getContractId(), attrText);
                            } else if (parameterType == EntitySpecAttrType.BOOLEAN.getCode()) {
                                EntityAttrBoolean attrBoolean = new EntityAttrBoolean(objectId, pid, (Boolean) tableObjectParameters.getValueAt(e.getFirstRow(), 1));
                                getContext().getWebService(ContractObjectService.class).objectParameterFlagUpdate(getContractId(), attrBoolean);
                            }
                            // After a successful save both panels are reloaded; a failed save
                            // shows the error and leaves the edited value in the table without a
                            // reload.
                            refreshPanels();
                        } catch (Exception ex) {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds two cards in tablePanel: the parameter table on its own, and the history table above
     * a row holding the clear and return buttons with a stretching cell between them.
     */
    private void jbInit()
            throws Exception {
        // The directory is fetched once here; history rows resolve user names against it later.
        userDirectory = getContext().getDirectory(UserInfo.class, 0);

        JButton deleteHistory = new JButton("\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0438\u0441\u0442\u043e\u0440\u0438\u044e");
        deleteHistory.addActionListener(e -> clearContractHistory());

        JButton returnButton = new JButton(" \u041a \u0441\u043f\u0438\u0441\u043a\u0443 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432 ");
        returnButton.addActionListener(e -> tableLayout.show(tablePanel, "param"));

        JPanel historyPanel = new JPanel(new GridBagLayout());
        // таблица с историей параметра
        historyPanel.add(new JScrollPane(historyTable), new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // кнопка очистки истории
        historyPanel.add(deleteHistory, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 0), 0, 0));
        // The glue in the middle column takes all extra width (weightx 1.0), pushing the clear
        // button to the left edge and the return button to the right.
        historyPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // кнопка возврата к списку параметров
        historyPanel.add(returnButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 15), 0, 0));

        JPanel paramPanel = new JPanel(new GridBagLayout());
        // таблица с параметрами
        paramPanel.add(new JScrollPane(tableObjectParameters), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        tablePanel = new JPanel(tableLayout);
        tablePanel.add(paramPanel, "param");
        tablePanel.add(historyPanel, "history");
        // панель с таблицами
        setLayout(new GridBagLayout());
        add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setId(int id) {
        super.setId(id);

        // Zero means no object, so the rows are cleared here directly; setData skips loading for
        // id 0 and would leave the old rows in place.
        if (id == 0) {
            DefaultTableModel tableModel = (DefaultTableModel) tableObjectParameters.getModel();
            tableModel.getDataVector().removeAllElements();
            // The event is needed because removing elements from the data vector directly does not
            // notify the table.
            tableModel.fireTableDataChanged();
        }
    }

    @Override
    public void setData() throws Exception {
        if (id != 0) {
            loadObjectParams();
        }
    }

    /**
     * Загружает параметры объекта.
     * <p/>
     */
    public void loadObjectParams() {
        // fl is lowered for the whole reload and raised again even when the service call fails,
        // because the exception is caught before the reset.
        fl = false;
        try {
            ContractObjectService contractObjectService = getContext().getWebService(ContractObjectService.class, 0);
            tableObjectParameters.setRowsData(contractObjectService.contractObjectParameters(getContext().getContractId(), id));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        fl = true;
    }

    /**
     * Обработчик нажатия клавиши Enter в таблице
     * редактирования параметров объекта.
     * <p/>
     */
    private void tableObject_enterPressed() {
        int row = tableObjectParameters.getSelectedRow();
        // A selected row of -1 means nothing is selected, so no editor opens.
        if (row > -1) {
            openEditor(row);
        }
    }

    /**
     * Обработчик клика мышки в таблице
     * редактирования параметров объекта.
     * <p/>
     *
     * @param e событие клика мыши
     */
    private void tableObject_mouseClicked(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            // фильтруем нажатие
            return;
        }

        int row = tableObjectParameters.getSelectedRow();
        // обрабатываем двойной клик
        if (e.getClickCount() == 2 && row > -1) {
            openEditor(row);
        } else if (e.getClickCount() == 1 && row > -1) {
            ObjectParameterTableRow tr = (ObjectParameterTableRow) tableObjectParameters.getValueAt(row, 0);
            int col = tableObjectParameters.getSelectedColumn();
            // клик по колонке истории
            if (col == 2) {
                tableLayout.show(tablePanel, "history");
                renewHistoryTable(tr.getParameterId(), tr.getParameterType());
            }
        }
    }

    /**
     * Функция для перехода к редактированию
     * значения параметра и вызова соответствующего
     * диалогового окна.
     * <p/>
     *
     * @param row индекс выбранного в таблице элемента
     */
    private void openEditor(int row) {
        ObjectParameterTableRow tableRow = (ObjectParameterTableRow) tableObjectParameters.getValueAt(row, 0);
        int parameterType = tableRow.getParameterType();
        int parameterId = tableRow.getParameterId();
        // The data object carries the contract, object and parameter ids plus the title, and the
        // address and list dialogs share it.
        ContractParamEditorData data = new ContractParamEditorData()
                .setEntityType(EntityType.OBJECT_PARAMETER).setClientContext(getContext()).setContractId(getContractId())
                .setObjectId(id).setParameterId(parameterId).setParameterTitle(tableRow.getTitle());

        // A type of -1 opens nothing.
        if (parameterType != -1) {
            if (parameterType == EntitySpecAttrType.ADDRESS.getCode()) { // address
                new ContractParamAddressEditorDialog("\u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0430 \u0442\u0438\u043f\u0430 \"\u0410\u0434\u0440\u0435\u0441\"", data).open();
                // refreshPanels runs after open returns, whether or not the dialog changed
                // anything.
                refreshPanels();
            } else if (parameterType == EntitySpecAttrType.DATE.getCode()) { // date

                // The date cell value is read as a string in dd.MM.yyyy form; if parsing fails, dt
                // keeps the current date and time set when the GregorianCalendar was created.
                String dateStr = (String) tableRow.getValue();
                DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                Calendar dt = new GregorianCalendar();
                try {
                    dt.setTime(format.parse(dateStr));
                } catch (Exception e) {
                    // use dt = current date
                }

                CalendarDialog calendar = new CalendarDialog();
                calendar.setCalendar(dt);
                calendar.setModal(true);

                // Only an "ok" result saves; a null calendar from the dialog is sent as a null
                // date.
                if (calendar.showDialog().equals("ok")) {
                    try {

                        EntityAttrDate attrDate = new EntityAttrDate(id, parameterId, calendar.getCalendar() != null ? calendar.getCalendar().getTime() : null);
                        getContext().getWebService(ContractObjectService.class).objectParameterDateUpdate(getContractId(), attrDate);
                        refreshPanels();
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            } else if (parameterType == EntitySpecAttrType.LIST.getCode()) { // list
                new ContractParamListEditorDialog("\u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0430 \u0442\u0438\u043f\u0430 \"\u0421\u043f\u0438\u0441\u043e\u043a\"", data).open();
                refreshPanels();
            } else  if (parameterType == EntitySpecAttrType.TEXT.getCode()) {
                // Text is not saved here: editCellAt starts inline editing, and the committed edit
                // reaches the model listener in the constructor, which sends the text update.
                tableObjectParameters.editCellAt(row, 1);
            } else  if (parameterType == EntitySpecAttrType.BOOLEAN.getCode()) {
                // The flag is flipped by writing the opposite Boolean into column 1; that model
                // change triggers the listener, which saves the flag and refreshes the panels. The
                // cast expects column 1 to hold a non-null Boolean.
                tableObjectParameters.setValueAt(((Boolean) tableObjectParameters.getValueAt(row, 1)) ? Boolean.FALSE : Boolean.TRUE, row, 1);
            }
        }
    }

    /**
     * Must be called before any save, since refreshPanels calls setData on this editor.
     */
    public void setContractObjectEditor(ContractObjectEditor contractObjectEditor) {
        this.contractObjectEditor = contractObjectEditor;
    }

    /**
     * Reloads this panel through the inherited trySetData and then reloads the owning object
     * editor, so both show the saved values.
     */
    private void refreshPanels() {
        trySetData();
        contractObjectEditor.setData();
    }

    /*
     * Прорисовка таблицы истории параметра
     */
    private void renewHistoryTable(int parameterId, int parameterType) {
        try {
            ContractObjectService contractObjectService = getContext().getWebService(ContractObjectService.class);
            // selectedPid and selectedPt are set only after the service returns, so a failed load
            // keeps the previous selection for clearing and formatting.
            historyTableModel.setData(contractObjectService.objectParameterHistoryList(getContext().getContractId(), id, parameterId, parameterType));
            selectedPid = parameterId;
            selectedPt = parameterType;
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Очищает историю выбранного параметра.
     */
    protected void clearContractHistory() {
        // Clears the history of the parameter last loaded by renewHistoryTable after confirmation,
        // then reloads that history so the table shows what remains.
        if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u043e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0438\u0441\u0442\u043e\u0440\u0438\u044e \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0430?", "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            try {
                getContext().getWebService(ContractObjectService.class).objectParameterHistoryClear(getContext().getContractId(), id, selectedPid, selectedPt);
                renewHistoryTable(selectedPid, selectedPt);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    /**
     * Table model for one parameter's history; column 1 formatting reads the outer selectedPt at
     * the moment a cell value is requested.
     */
    class ObjectParamHistoryTableModel extends BGTableModel<ParameterHistoryEntry> {

        public ObjectParamHistoryTableModel() {
            super(ObjectParamEditor.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("\u0414\u0430\u0442\u0430 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f", 100, 150, 200, "date", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435", 10, 500, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("\u041a\u0442\u043e \u0438\u0437\u043c\u0435\u043d\u0438\u043b", 100, 150, 200, "user", true, HorizontalAlignmentTableCellRenderer.CENTER());
        }

        @Override
        public Object getValue(ParameterHistoryEntry val, int column) throws Exception {
            switch (column) {
                case 0:
                    return TimeUtils.formatFullDate(val.getDate());
                case 1: {
                    // For type 3 a null value is shown as a fixed marker string instead of a
                    // blank; for type 5 the stored value "1" maps to one label and any other
                    // value, null included, maps to the other.
                    if (selectedPt == 3) {
                        return val.getValue() == null ? "[\u0423\u0414\u0410\u041b\u0415\u041d\u041e]" : val.getValue();
                    } else if (selectedPt == 5) {
                        return "1".equals(val.getValue()) ? "\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u043e" : "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e";
                    }
                    return val.getValue();
                }
                case 2: {
                    // The user field is parsed to an int, with -2 passed to the parse as the
                    // fallback; a user not found in the directory gets a fixed placeholder name.
                    UserInfo user = userDirectory.get(Utils.parseInt(val.getUser(), -2));
                    return user != null ? user.getName() : "\u041d\u0435 \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
                }
            }
            // Any column outside 0 to 2 falls through to the base model.
            return super.getValue(val, column);
        }
    }
}
