/*
 * Shows list-type parameters on the left and, for the one picked by double-click, a table of
 * per-contract custom values fetched from the server; clicking a table row opens a popup editor
 * for that value. The mode flag selects single-list or multi-list handling: it decides which popup
 * editor is created, the panel titles and the server action requested. paramId links the parts:
 * the double-click sets it, the loader reads it and the popup editor is initialised with it. When
 * the editor fires an UpdateListValue property change, the table is reloaded for the same paramId,
 * so edits appear without another double-click.
 */
package seltevo.billing.module.contract.directory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.ContractIdable;

class NewValuesPanel extends BGPanel {
    //Таблица : Представления для полей со списочными значениями( для каждого договорра)
    private ListCustomTableModel listCustomTableModel = new ListCustomTableModel();
    //Список параметров со списочными значениями
    private BGUList<BGUListItem> paramsList = new BGUList<BGUListItem>();
    //редактор для полей со списочными значениями
    private ListValuesPopupEditor listParamPopupEditor;
    //текущий параметр, для получения списка значения договоров
    private String paramId = null;
    //вид редактируемого значения
    protected boolean mode = false;

    public NewValuesPanel(Document moduleDoc, boolean mode) {
        this.moduleDoc = moduleDoc;
        // Assigned before the editor is created and before jbInit, because both branch on it.
        this.mode = mode;
        listParamPopupEditor = mode ? new MultiListValuesPopupEditor() : new ListValuesPopupEditor();
        // Only the UpdateListValue property triggers a reload; any other property name is ignored.
        listParamPopupEditor.addPropertyChangeListener(propertyChangeEvent -> {
            if (propertyChangeEvent.getPropertyName().equals("UpdateListValue")) {
                showlistCustomValue();
            }
        });
        jbInit();

        //по двойному клику на параметре (таблица списочных полей) вытягиваем таблицу со всеми договорами и параметрами.
        paramsList.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent mouseEvent) {
            if(mouseEvent.getClickCount() == 2){
              BGUListItem listItem = paramsList.getSelectedValue();
              if (listItem != null) {
                paramId = String.valueOf(listItem.getId());
                showlistCustomValue();
              }
            }
          }
        });
        // The popup starts hidden and is shown only from tableMouseClicked.
        listParamPopupEditor.setVisible(false);
    }

    private void jbInit() {
        //таблица пользовательских значений по договорам
        BGUTable listCustomTable = new BGUTable(listCustomTableModel);
        listCustomTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel listParams = new JPanel(new GridBagLayout());
        listParams.setBorder(mode ? new BGTitleBorder("Мультисписки") : new BGTitleBorder("Cписки"));
        listParams.add(new JScrollPane(paramsList),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));

        JPanel listCustomTablePanel = new JPanel(new GridBagLayout());
        listCustomTablePanel.setBorder(mode ? new BGTitleBorder("Пользовательское значение мультисписка") : new BGTitleBorder("Пользовательское значение списка"));
        listCustomTablePanel.add(new JScrollPane(listCustomTable),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));

        JPanel listCustomPanel = new JPanel(new GridBagLayout());
        listCustomPanel.add(listCustomTablePanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        setLayout(new GridBagLayout());
        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, listParams, listCustomPanel, 300L),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        BGSwingUtilites.handleLDMouseClicked(listCustomTable, event -> tableMouseClicked(listCustomTable, event));
    }

    /**
     * Opens the popup editor for the selected contract row. A selected entry in paramsList is
     * required, but the editor is initialised with paramId, the parameter last loaded by
     * double-click, which is the parameter the table rows belong to.
     */
    private void tableMouseClicked(BGUTable listCustomTable, MouseEvent event) {
        BGUListItem listItem = paramsList.getSelectedValue();
        ListCustomTableRow row = listCustomTableModel.getSelectedRow();
        String customValue  = row.getCustomValue();
        if(listItem != null) {
            listParamPopupEditor.show(listCustomTable, event.getX(), listCustomTable.getHeight());
            listParamPopupEditor.setText(customValue);
            listParamPopupEditor.init(module, paramId);
            //передаем пользовательскую запись в редактор
            listParamPopupEditor.setCustomValue(customValue);
            // setData is called last, after the module, parameter id and row value have been
            // passed in.
            listParamPopupEditor.setData();
        }
    }

    /**
     * Replaces the parameter list, then reloads the table for the current paramId; while paramId
     * is still null only the list is filled.
     */
    public void setData(List<BGUListItem> items) {
        paramsList.setData(items);
        showlistCustomValue();
    }

    /**
     * Получение списка для каждого договора
     */
	public void showlistCustomValue(){
        // Sends GetCustomMultiListValue or GetCustomListValue depending on mode, with pid set to
        // paramId.
        if(paramId != null) {
            Request request = new Request();
            request.setAction(mode ? "GetCustomMultiListValue" : "GetCustomListValue");
            request.setModule(module);
            request.setAttribute("pid", paramId);
            Document doc = getDocument(request);
            // On a failed status the table keeps its previous rows.
            if (ClientUtils.checkStatus(doc)) {
                tryCall(() -> {
                    List<ListCustomTableRow> rows = new ArrayList<>();
                    // Each row element becomes one table row; for example contract_id="15",
                    // contract_title="A-1", custom_value="x" yields contract 15 titled A-1 with
                    // value x.
                    XMLUtils.selectElements(doc, "//table/data/row").forEach(element -> {
                        final ListCustomTableRow row = new ListCustomTableRow();

                        row.setContractId(Utils.parseInt(element.getAttribute("contract_id")));
                        row.setContractTitle(element.getAttribute("contract_title"));
                        row.setCustomValue(element.getAttribute("custom_value"));
                        rows.add(row);
                    });
                    // The model is set once with the complete list, so the table never shows a
                    // partial result.
                    listCustomTableModel.setData(rows);
                });
            }
        }
    }


    /**
     * The property names given to addColumn, contractTitle and customValue, match getters on
     * ListCustomTableRow.
     */
    class ListCustomTableModel extends BGTableModel<ListCustomTableRow> {
        public ListCustomTableModel() {
            super(ListCustomTableModel.class.getName());
        }
        @Override
        protected void initColumns() {
            addColumn("Договор",    200,200,  200, "contractTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Новое значение", -1,-1,  -1, "customValue", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }
    public boolean getMode(){
        return mode;
    }
    public void setMode(boolean mode){
        this.mode = mode;
    }

    /**
     * One contract's entry for the current parameter, exposing its id through ContractIdable.
     * Fields start as 0 and empty strings, and showlistCustomValue sets all three for each row it
     * builds.
     */
    public class ListCustomTableRow implements ContractIdable{
        private int contractId = 0;
        private String contractTitle = "";
        private String customValue = "";
        @Override
        public int getContractId() {
            return contractId;
        }

        public String getContractTitle() {
            return contractTitle;
        }

        public String getCustomValue() {
            return customValue;
        }


        public void setContractId(int contractId) {
            this.contractId = contractId;
        }

        public void setContractTitle(String contractTitle) {
            this.contractTitle = contractTitle;
        }

        public void setCustomValue(String customValue) {
            this.customValue = customValue;
        }
    }
}
