/*
 * Base panel that shows a contract's change history for one attribute in a paged table and lets
 * the user set a new value for it from a combo box. Subclasses supply the behaviour through hooks:
 * getTypePanel picks the attribute ("face" or, for any other value, mode), and getItems,
 * getBorderName, getTableHeader and doButton supply the choices, labels and a confirm step.
 * setData sends a Request built from the load action and the pager's position, and setDocument
 * fills the rows from the reply. setDocument also preselects the combo item matching the current
 * value and remembers that index. The OK button sends the chosen value to ContractService and then
 * publishes a contract tree update event.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class ContractSubPanelModeFaceBase extends ContractSubPanel {
	protected JPanel parentPanel;
	/**
	 * Combo index of the value loaded by setDocument; OK is enabled only for a different index
	 * above 0.
	 */
	protected int selectedIndex = 0;
	
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private BGUComboBox<IdTitle> comboBox = new BGUComboBox<>();
	private BGButton aplButton = new BGButton();

	private TableModel tableModel = new TableModel(TableModel.class.getName());
	private BGUTable table = new BGUTable(tableModel);
	
	public ContractSubPanelModeFaceBase() {
		try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // The pager key is ContractSubPanel_Mode's class name for every subclass, not the
        // subclass's own name.
        pagePanel.setKey(ContractSubPanel_Mode.class.getName());
	}

    private void jbInit() throws Exception {
        aplButton.setText("OK");
        aplButton.setActionCommand("ok");
        aplButton.addActionListener(e -> aplButton_actionPerformed(e));
        pagePanel.setBorder(new BGTitleBorder(" Страница "));
        pagePanel.init();
        pagePanel.addPropertyChangeListener(e -> {
            final String propertyName = e.getPropertyName();
            // Only pager property changes whose names start with "to" reload the data; other
            // property changes are ignored.
            if (propertyName != null && propertyName.startsWith("to")) {
                trySetData();
            }
        });
        
		setLayout(new GridBagLayout());
    	add(getStatePanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
    	add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    private JPanel getStatePanel() {
    	JPanel panel = new JPanel(new GridBagLayout());
    	panel.add(getModeFacePanel(), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    	panel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    	panel.add(pagePanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    	return panel;
    }
    
    private JPanel getModeFacePanel() {
    	comboBox.addItemListener(e -> {
    		if (e.getStateChange() == ItemEvent.SELECTED) {
    			// Index 0 never enables OK, and neither does reselecting the loaded value. For
    			// example, if the loaded index is 1, choosing 2 enables the button and going back
    			// to 1 disables it.
    			aplButton.setEnabled(comboBox.getSelectedIndex() > 0 && comboBox.getSelectedIndex() != selectedIndex);
			}
		});
    	
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder(getBorderName()));
		panel.add(comboBox, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(aplButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		
		return panel;
    }

	/**
	 * The base returns null for this hook and the next two; subclasses override them to supply the
	 * panel's border title, type and items.
	 */
	protected String getBorderName() {
		return null;
	}

	/**
	 * Must return a non-null value in subclasses: setDocument and the OK handler call equals on
	 * it. "face" selects face handling, and any other value selects mode handling.
	 */
	protected String getTypePanel() {
		return null;
	}

	protected List<IdTitle> getItems() {
		return null;
	}

	protected String getLoadAction() {
    	return "ContractModeFaceBase";
	}
	
	@Override
	public void setData() throws Exception {
		final Request request = new Request();
		request.setModule(module);
		request.setAction(getLoadAction());
		request.setContractId(getContractId());
		request.setPageIndex(pagePanel.getPageIndex());
		request.setPageSize(pagePanel.getPageSize());
		
		// The request always has "view" set to "0", and its "type" attribute tells the server
		// which attribute's history to return.
		request.setAttribute("view", "0");
		request.setAttribute("type", getTypePanel());

		setDocument(getDocument(request));
	}
	
	@Override
	public void setDocument(Document doc) throws Exception {
		// If the reply's status check fails, the table, combo box and pager are left unchanged.
		if (ClientUtils.checkStatus(doc)) {
			Element tableNode = XMLUtils.selectElement(doc, "//table");
			final List<RowData> datas = new ArrayList<>();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        	XMLUtils.selectElements(doc, "//table/data/row").forEach(e -> {
                final RowData rowData = new RowData();
                // Row dates are read in the "dd.MM.yyyy HH:mm:ss" format; the user and value
                // attributes are copied as text.
                rowData.date = TimeUtils.parseDate(e.getAttribute("date"), dateFormat);
                rowData.user = e.getAttribute("user");
                rowData.value = e.getAttribute("value");
                datas.add(rowData);
            });
        	
            tableModel.setData(datas);
			comboBox.setData(getItems());
            // The preselected index depends on the attribute. Face "0" (the default when the
            // attribute is absent) selects index 1, else 2. Mode "0" selects index 2, else 1.
            if (getTypePanel().equals("face")) {
            	if ("0".equals(XMLUtils.getAttribute(tableNode, "face", "0"))) {
					comboBox.setSelectedIndex(1);
				} else {
					comboBox.setSelectedIndex(2);
				}
			} else {
				if ("0".equals(XMLUtils.getAttribute(tableNode, "mode", "0"))) {
					comboBox.setSelectedIndex(2);
				} else {
					comboBox.setSelectedIndex(1);
				}
			}
			// Remembers the loaded choice and disables OK. This comes after setSelectedIndex, so
			// any item event fired by that call does not leave the button enabled.
			selectedIndex = comboBox.getSelectedIndex();
			aplButton.setEnabled(false);
			pagePanel.setPageCount(tableNode);
		}
	}
	
	private void aplButton_actionPerformed(ActionEvent e) {
		final IdTitle selectItem = comboBox.getSelectedItem();
		if (getTypePanel().equals("face")) {
			// An item with id 0 is rejected with a message and no update.
			if (selectItem.getId() == 0) {
				ClientUtils.showErrorMessageDialog("Выберите лицо");
				return;
			}
			// doButton is the subclass's confirm step. If it returns false, the combo goes back to
			// the loaded value and no face update is sent.
			if (doButton()) {
				try {
					// Id 1 maps to ContractFace.FIZIC and any other id to URIC. Service errors are
					// shown in a dialog.
					getContext().getWebService(ContractService.class, 0).contractFaceUpdate(getContractId(), selectItem.getId() == 1 ? ContractFace.FIZIC : ContractFace.URIC);
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			} else {
				comboBox.setSelectedIndex(selectedIndex);
			}
		} else {
			if (selectItem.getId() == 0) {
				ClientUtils.showErrorMessageDialog("Выберите режим");
				return;
			}
			try {
				// Id 1 maps to ContractMode.DEBET and any other id to CREDIT.
				getContext().getWebService(ContractService.class, 0).contractModeUpdate(getContractId(), selectItem.getId() == 1 ? ContractMode.DEBET : ContractMode.CREDIT);
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
		// Reached after both branches once the id check has passed, including when doButton
		// returned false or the service call threw.
		EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
	}
	
	protected boolean doButton() {
		return true;
	}

	protected String getTableHeader() {
		return "";
	}

	/**
	 * One history row filled by setDocument; the model reads it through the getters, whose names
	 * match the column keys.
	 */
	public class RowData {
		Date date;
		String user;
		String value;
		
		public Date getDate() {
			return date;
		}
		public String getUser() {
			return user;
		}
		public String getValue() {
			return value;
		}
	}
	
	public class TableModel extends BGTableModel<RowData> {
		
		public TableModel(String name) {
			super(name);
		}

		@Override
		protected void initColumns() {
			addColumn("Дата", 150, 150, 150, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
			addColumn("Пользователь", 250, 250, 250, "user", true, HorizontalAlignmentTableCellRenderer.CENTER());
			// The third column's header comes from the getTableHeader hook, which is empty in the
			// base class.
			addColumn(getTableHeader(), 150, -1, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}
	}
}
