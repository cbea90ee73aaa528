/*
 * Shows a two-pane editor for address parameters. The left pane lists contract and object address
 * parameters fetched by the AddressCustomInit action, and the right pane shows a paged table of
 * addresses for whichever single parameter is selected. Selecting in either list clears the other,
 * records the chosen kind in whoseParam and fetches rows through the AddressCustomEditor action;
 * page panel events repeat that fetch. Editing a row, through the edit action or a double left
 * click, opens the address parameter dialog for that row and then refetches the table, while the
 * popup opens the row's contract in an editor tab.
 */
package ru.seltevo.bgbilling.client.directory.address;

import seltevo.billing.module.admin.TransferManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamAddressEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEditorData;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

public class DirectoryNewAddressEditorTab extends AbstractBGUPanel<ClientContext,BGUPanel>{
	
	/**
	 * Id attribute of the last list item whose rows were fetched; it is set on each fetch and
	 * handed to buildList whenever the lists are rebuilt.
	 */
	String selected;
	/**
	 * Which list the table reflects, "contract" or "object". It picks the list read in
	 * showAddressCustom, the request attribute, and the entity type in the edit action; it starts
	 * as contract, so a fetch before any selection reads the contract list.
	 */
	String whoseParam = "contract";
	
	JLabel recordCountLabel = new JLabel("Всего записей: 0");
	/**
	 * Rows are String[][] arrays of key/value pairs whose keys match the column keys declared in
	 * getAddressCustomPanel.
	 */
	BGTableModel<String[][]> tableModel;
	private JList<BGUListItem> objectAddressParamList;
	private JList<BGUListItem> contractAddressParamList;
	/**
	 * Paging control whose state is sent with each table request and updated from the reply's
	 * table element.
	 */
	BGControlPanelPages pagePanel = new BGControlPanelPages();
	
	@Override
	protected void build()
	{
		super.build();
		// The lists are refilled from the server after the base build, so every build, including
		// refresh, refetches both parameter lists.
		setDataToAddressCustom();
	}

	@Override
	protected void initActions()
	{
		// Refresh reruns the full build rather than only the table fetch.
		new BGActionRefresh(e -> {
			build();
		});
		
		new BGActionEdit(e -> {
		// A selected row is required because the ids below are read from its cid, pid and objectId
		// cells.
		if (tableModel.getSelectedRow() == null)
		{
			ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
			return;
		}
		
		final ContractParamEditorData data = new ContractParamEditorData();
		data.setClientContext(getContext());
		data.setContractId(Utils.parseInt(tableModel.getValueFromSelectedRow("cid")));
		data.setParameterId(Utils.parseInt(tableModel.getValueFromSelectedRow("pid")));
		// whoseParam decides the entity type, and only object parameters need the object id from
		// the objectId cell; any other value leaves the entity type unset.
		if (whoseParam.equals("contract")) {
			data.setEntityType(EntityType.CONTRACT_PARAMETER);
		} else if (whoseParam.equals("object")) {
			data.setObjectId(Utils.parseInt(tableModel.getValueFromSelectedRow("objectId")));
			data.setEntityType(EntityType.OBJECT_PARAMETER);
		}		
		ContractParamAddressEditorDialog contractParamAddressEditorDialog =  new ContractParamAddressEditorDialog("Редактор параметра типа \"Адрес\"", data);
		contractParamAddressEditorDialog.open();
		// The table is refetched right after open is called, using the same parameter and page.
		showAddressCustom();
		});
	}
	
	@Override
	protected void jbInit() throws Exception
	{
		setLayout(new BorderLayout());
		add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT ,getAddressParams(), getAddressCustomPanel(), 200L), BorderLayout.CENTER);
	}
	
	private JPanel getAddressParams()
	{
		contractAddressParamList = new JList<>();
		contractAddressParamList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		contractAddressParamList.addListSelectionListener(e -> {
			// Reacts only to the final non-adjusting event, so mouse and keyboard changes both load
			// the table once. A list whose selection was just cleared does nothing.
			if (!e.getValueIsAdjusting() && !contractAddressParamList.isSelectionEmpty()) {				
				// Clears the object list so that only one list holds a selection, matching
				// whoseParam to what is shown.
				objectAddressParamList.removeSelectionInterval(0,100);
				whoseParam = "contract";
				showAddressCustom();
			}
		});
		objectAddressParamList = new JList<>();
		objectAddressParamList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		objectAddressParamList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && !objectAddressParamList.isSelectionEmpty()) {
				// Same rule mirrored: the contract list is cleared and whoseParam switches to
				// object before the fetch.
				contractAddressParamList.removeSelectionInterval(0, contractAddressParamList.getModel().getSize());
				whoseParam = "object";
				showAddressCustom();
			}
		});
		
		JPanel addressParams = new JPanel(new GridBagLayout());
		addressParams.setBorder(new BGTitleBorder("Адресные параметры"));
		// Single-column grid of label, contract list, label, object list; both lists have weighty
		// 1, so they share the spare height equally.
		addressParams.add(new JLabel("Договоров:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		addressParams.add(new JScrollPane(contractAddressParamList), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH,  GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		addressParams.add(new JLabel("Объектов:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		addressParams.add(new JScrollPane(objectAddressParamList), new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.NORTH,  GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		return addressParams;
	}
	
	private JPanel getAddressCustomPanel()
	{
		tableModel = new BGTableModel<String[][]>("address")
		{
			@Override
			protected void initColumns()
			{
				// These three columns have empty headers and carry the ids that the edit action
				// and the popup read from the selected row.
				addColumn("", 0, 0, 0, "cid");
				addColumn("", 0, 0, 0, "objectId");
				addColumn("", 0, 0, 0, "pid");		
				addColumn("Договор (Объект)", 100, 150, 200, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
				addColumn("Адрес", 0, -1, -1, "address", true, HorizontalAlignmentTableCellRenderer.LEFT());
				addColumn("Комментарий", 0,-1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
			}
		};
		
		final BGUTable addressTable = new BGUTable(tableModel);
		addressTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		BGSwingUtilites.handleMouseClicked(addressTable, e -> addressTableMouseClicked(addressTable, e));
		// Only page panel property changes whose name starts with "to" trigger a refetch with the
		// panel's new state.
		pagePanel.addPropertyChangeListener(e -> {
			if (e.getPropertyName().startsWith("to"))
				showAddressCustom();
			});

		final JPanel addressCustomTablePanel = new JPanel(new GridBagLayout());
		addressCustomTablePanel.add(new JScrollPane(addressTable), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
        
        JPanel topPanel = new JPanel(new GridBagLayout());
		// Header row: the bold title takes the spare width on the left, followed by the record
		// count label and the page panel.
		topPanel.add(new JLabel("Новые адреса:") {{setFont(new Font("Dialog", Font.BOLD, 18));}}, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		topPanel.add(recordCountLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 20), 0, 0));
		topPanel.add(pagePanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.EAST, new Insets(0, 0, 0, 0), 0, 0));           
                
        JPanel addressCustomPanel = new JPanel(new GridBagLayout());
        addressCustomPanel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        addressCustomPanel.add(addressCustomTablePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        
        return addressCustomPanel;
	}
	
	/**
	 * Обработчик клика на элементе таблицы.
	 * @param event событие
	 */
	private void addressTableMouseClicked(BGUTable addressTable, MouseEvent event)
	{
		// A double left click runs the edit action. A right click shows the popup only when the
		// clicked row is already selected, so the menu acts on the row under the pointer.
		if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2)
		{
			performAction("edit");
		}
		else if (getPopupMenu() != null && SwingUtilities.isRightMouseButton(event))
		{
			if (addressTable.getSelectedRow() == addressTable.rowAtPoint(event.getPoint()))
				getPopupMenu().show(addressTable, event.getX(), event.getY());
		}
	}
	
	@Override
	protected void getPopupMenuItems()
	{
		popupMenu.add("Открыть договор").addActionListener(e -> {
            Object selectedRow = this.tableModel.getSelectedRow();
            if (selectedRow != null && selectedRow instanceof String[][]) {
                String[][] rowData = (String[][]) selectedRow;
                // Пытаемся извлечь contract id из выбранной строки
                for (String[] cellData : rowData) {
                    // Scans the selected row's pairs for the cid entry; for example {"cid","42"}
                    // opens contract 42, while a parse result of 0 or less opens nothing.
                    if (cellData != null && cellData.length > 1 && "cid".equals(cellData[0])) {
                        int contractId = Utils.parseInt(cellData[1], 0);
                        if (contractId > 0) {
                        	BGClientBase.getFrame().getTabbedPane().addContractEditorTab(contractId);
                        }
                    }
                }
            }
        });
	}
	
	private void showAddressCustom()
	{
		// The list named by whoseParam supplies the parameter; with nothing selected there, no
		// request is sent and the table keeps its contents.
		BGUListItem item = null;
		
		if (whoseParam.equals("contract")) {
			item = contractAddressParamList.getSelectedValue();
		} else if (whoseParam.equals("object")) {
			item = objectAddressParamList.getSelectedValue();
		}
		
		if (item == null) return; 
		
		// The request carries the page panel's current page, the parameter id and the kind of
		// parameter.
		Request request = new Request().setModule(getContext().getModule()).setAction("AddressCustomEditor")
							 .setPage(pagePanel)
							 .setAttribute("pid", item.getId())
							 .setAttribute("whoseParam", whoseParam);
		
		// Recorded before the fetch, so it changes even if the reply is rejected.
		selected = item.getAttribute("id").toString();
		
		Document doc = TransferManager.getDocument(request);
		ClientUtils.checkStatus(doc);
		if (ClientUtils.checkStatus(doc))
		{
			try
			{
				Element tableElement = XMLUtils.selectElement(doc, "/data/table");
				List<String[][]> rows = new ArrayList<>();
				// Each row element becomes six key/value pairs named after the column keys; absent
				// attributes come back from getAttribute as empty strings.
				for (Element rowElement : XMLUtils.selectElements(tableElement, "//data/row"))
				{                   
					String[][] data = new String[6][];
			        data[0] = new String[] {"address", rowElement.getAttribute("address") };
			        data[1] = new String[] {"cid", rowElement.getAttribute("contractId") };
			        data[2] = new String[] {"pid", rowElement.getAttribute("parameterId") };
			        data[3] = new String[] {"comment", rowElement.getAttribute("comment") };
			        data[4] = new String[] {"title", rowElement.getAttribute("title") };
			        data[5] = new String[] {"objectId", rowElement.getAttribute("objectId") };
			        rows.add(data);
				}
				
				tableModel.setData(rows);
				// Page info and the label both come from the table element, so the label shows the
				// reply's recordCount attribute rather than the number of rows parsed here.
				pagePanel.setPageInfo(tableElement);
				recordCountLabel.setText("Всего записей: " + tableElement.getAttribute("recordCount"));
			}
			catch (Exception ex)
			{
				// Any failure while parsing or updating is shown in an error dialog instead of
				// propagating to the caller.
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}
	
	private void setDataToAddressCustom()
	{

		// One request returns both lists; each is built from its own element of the reply, and
		// both receive the same selected id.
		Request request = new Request().setModule(getContext().getModule()).setAction("AddressCustomInit");
		Document doc = TransferManager.getDocument(request);
		if (ClientUtils.checkStatus(doc))
		{
			try
			{
				ClientUtils.buildList(contractAddressParamList, XMLUtils.selectElement(doc, "//params/contract_address"), selected);
				ClientUtils.buildList(objectAddressParamList, XMLUtils.selectElement(doc, "//params/object_address"), selected);
				
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}
}
