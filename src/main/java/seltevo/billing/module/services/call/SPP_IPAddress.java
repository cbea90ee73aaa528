/*
 * Edits the list of IP address, realm and period rows tied to one service id, and sends the whole
 * list back to the server. setData loads the realm combo once, then fills the table from the
 * "IPAddress" action. The toolbar and double-clicks open a hidden edit strip. Its OK button writes
 * into the selected row or a new one after an overlap check. updateData flattens every table row
 * into one string for the "IPAddressUpdate" action. editVector is the shared state between opening
 * the editor and saving it: null means a new row, otherwise it is the row being changed.
 */
package seltevo.billing.module.services.call;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IPField;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

public class SPP_IPAddress
	extends ServicePanel
	implements ActionListener
{
	private BGTable addrTable = new BGTable();
	private BGComboBox<ComboBoxItem> addrRealm_CB = new BGComboBox<ComboBoxItem>();
	private IPField addrIp = new IPField();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private BGDialogToolBar dialogToolBar = new BGDialogToolBar();
	/**
	 * Row vector of the table row being edited, compared by identity in stopEdit so the row is not
	 * checked against itself; null while adding.
	 */
	private Vector<Object> editVector = null;

	private JPanel editPanel = new JPanel(new GridBagLayout());

	public SPP_IPAddress()
	{
		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		// Runs even when jbInit failed, so the table still gets its column layout from the
		// "radius_addr" header description.
		addrTable.setHeader(rb_name, moduleDoc, "radius_addr");
	}

	private void jbInit() throws Exception
	{
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		// Only the "ok" command saves; any other command from the panel hides the editor without
		// touching the table.
		okCancel.addActionListener(e -> stopEdit(e.getActionCommand().equals("ok")));

		JPanel addrPanel = new JPanel(new GridBagLayout());
		addrPanel.add(new JScrollPane(addrTable), new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));
		addrPanel.add(editPanel, new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));

			editPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
			editPanel.add(new JLabel("IP:"), new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,5),0,0));
			editPanel.add(addrIp, new GridBagConstraints(2,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,5),0,0));
			editPanel.add(new JLabel("REALM:"), new GridBagConstraints(3,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,5),0,0));
			editPanel.add(addrRealm_CB, new GridBagConstraints(4,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,5),0,0));
			editPanel.add(period,new GridBagConstraints(5,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,5),0,0));
			editPanel.add(okCancel, new GridBagConstraints(0,1,6,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,0,0,5),0,0));
			// Starts hidden; startEdit shows it and stopEdit hides it again once a row is saved or
			// the edit is cancelled.
			editPanel.setVisible(false);

		this.setLayout(new GridBagLayout());
		this.add(dialogToolBar, new GridBagConstraints(0,0,1,1,0.0,1.0
				,GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(addrPanel, new GridBagConstraints(1,0,1,1,1,1,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

		dialogToolBar.setDefaultButtons(this);
		dialogToolBar.setOrientation(SwingConstants.VERTICAL);
		// These three names match the newItem, editItem and deleteItem overrides below.
		dialogToolBar.setToolBar(new String[]{"newItem","editItem","deleteItem"});

		// A click on the table handled by handleLDMouseClicked opens the selected row in the
		// editor, like the edit button.
		BGSwingUtilites.handleLDMouseClicked(addrTable, e->editItem());
	}

	@Override
	public boolean updateData()
	{
		// Builds "ip:realm:period" for each row, comma-separated in table order. For example, rows
		// (A, r1, p1) and (B, r2, p2) give "A:r1:p1,B:r2:p2", and an empty table gives an empty
		// string.
		StringBuilder values = new StringBuilder();

		int n = addrTable.getBGTableModel().getRowCount();
		for(int i=0; i<n; i++)
		{
			String addr = addrTable.getColumnValueString(i, "ip");
			String realm = addrTable.getColumnValueString(i, "realm");
			String period = addrTable.getColumnValueString(i, "period");

			if(values.length() > 0)
				values.append(",");

			values.append(addr);
			values.append(":");
			values.append(realm);
			values.append(":");
			values.append(period);
		}

		// Without a module or with module id 0 nothing is sent and the panel reports success.
		if(module!=null && getModuleId() != 0)
		{
			Request request = new Request();
			request.setModule(module);
			request.setModuleId(getModuleId());
			request.setAction("IPAddressUpdate");
			request.setAttribute("lid", String.valueOf(id));
			request.setAttribute("values", values.toString().trim());

			Document doc = getDocument(request);
			// A non-blank access_error attribute is treated as success, so the caller goes on
			// instead of failing.
			if(Utils.notBlankString(doc.getDocumentElement().getAttribute("access_error")))
				return true;
			return ClientUtils.checkStatus(doc);
		}
		return true;
	}

	/**
	 * Guards init so the realm list is requested only on the first setData of this panel instance.
	 */
	private boolean init = false;

	private void init()
	{
		Request req= new Request();
		// The realm list always comes from the "call" module, while the address load and save use
		// the panel's module field.
		req.setModule("call");
		req.setModuleId(getModuleId());
		req.setAction("RealmList");
		Document doc =getDocument(req);
		Node node = XMLUtils.getNode(doc, "realms");
		ClientUtils.buildComboBox(addrRealm_CB, node, null);
	}

	@Override
	public void setData()
	{
		if(!init)
		{
			init();
			init = true;
		}
		// Resets the editor fields before each reload so an earlier edit does not carry over.
		addrIp.setText("0.0.0.0");
		if(addrRealm_CB.getItemCount() > 0)
			addrRealm_CB.setSelectedIndex(0);
		Request request = new Request();
		request.setModule(module);
		request.setAction("IPAddress");
		request.setModuleId(getModuleId());
		request.setAttribute("lid", String.valueOf(id));
		setDocument(getDocument(request));
	}

	@Override
	public void setDocument(Document doc)
	{
		if(ClientUtils.checkStatus(doc))
			addrTable.updateData(XMLUtils.getNode(doc, "address"));
	}

	@Override
	public void deleteItem()
	{
		int row = addrTable.getSelectedRow();
		if(row>-1)
			addrTable.getBGTableModel().removeRow(row);
		else
			ClientUtils.showErrorMessageDialog("Выберите строку");
	}

	@Override
	public void editItem()
	{
		int selRow = addrTable.getSelectedRow();
		if(selRow<0)
		{
			ClientUtils.showErrorMessageDialog("Выберите строку");
			return;
		}
		String ip = addrTable.getColumnValueString(selRow, "ip");
		String realm = addrTable.getColumnValueString(selRow, "realm");
		String per = addrTable.getColumnValueString(selRow, "period");
		// A row with no realm is shown as "default" in the combo.
		if(realm == null)
			realm = "default";

		addrIp.setText(ip);
		ClientUtils.setComboBoxSelection(addrRealm_CB, realm);
		// Splits "start - end" on a dash with optional spaces around it. For "d1-" the trailing
		// empty part is dropped, so only the start is set and the end field keeps its previous
		// value.
		String [] tokens =per.split("\\s*\\-\\s*");
		if(tokens.length > 0)
			period.setDateString1(tokens[0]);
		if(tokens.length > 1)
			period.setDateString2(tokens[1]);

		// Keeps a reference to the row's own data vector so stopEdit writes the new values in
		// place.
		editVector = (Vector<Object>) addrTable.getBGTableModel().
			getDataVector().elementAt(selRow);

		startEdit();
	}

	@Override
	public void newItem()
	{
		// A null editVector tells stopEdit to append a new row on save.
		editVector = null;
		addrIp.setText("0.0.0.0");
		period.setLocalDateFrom(LocalDate.now());
		if(addrRealm_CB.getItemCount() > 0)
			ClientUtils.setComboBoxSelection(addrRealm_CB, "default");
		startEdit();
	}

	private void startEdit()
	{
		editPanel.setVisible(true);
	}

	private void stopEdit(boolean save)
	{
		if(save)
		{
			ComboBoxItem it = addrRealm_CB.getSelectedItem();
			if(it==null)
				return;

			String realm = it.getObject().toString();
			String ip = addrIp.getText();
			String date1 = period.getDateString1();
			String date2 = period.getDateString2();
			Calendar date1Cal = TimeUtils.parseCalendar(date1, "dd.MM.yyyy");
			Calendar date2Cal = TimeUtils.parseCalendar(date2, "dd.MM.yyyy");

			if(Utils.notEmptyString(ip) && realm != null && !"0.0.0.0".equals(ip))
			{
				int n = addrTable.getBGTableModel().getRowCount();
				for(int i=0; i<n; i++)
				{
					// Identity comparison skips the row being edited, so an unchanged row does not
					// clash with itself.
					if(addrTable.getBGTableModel().getDataVector().elementAt(i)!=editVector)
					{
						String rowIp = addrTable.getColumnValueString(i, "ip");
						String rowRealm = addrTable.getColumnValueString(i, "realm");
						String rowPeriod = addrTable.getColumnValueString(i, "period");
						// Periods are compared only for rows with the same realm and the same IP.
						if(realm.equals(rowRealm) && ip.equals(rowIp))
						{
							// false means the periods overlap (an empty period overlaps everything)
							boolean checkStatus = true;

							if (Utils.isBlankString(rowPeriod))
							{
								checkStatus = false;
							}
							else
							{
								String[] tokens = rowPeriod.split("\\s*\\-\\s*");
								Calendar rowDate1Cal = null;
								Calendar rowDate2Cal = null;

								if (tokens.length > 0)
								{
									rowDate1Cal = TimeUtils.parseCalendar(tokens[0], "dd.MM.yyyy");
								}

								if (tokens.length > 1)
								{
									rowDate2Cal = TimeUtils.parseCalendar(tokens[1], "dd.MM.yyyy");
								}

								// Two ranges overlap when the new start is on or before the row
								// end and the row start is on or before the new end, with a
								// missing bound counting as open. Example: a row from day 5 to day
								// 20 and a new period from day 10 to day 30 give 10 ≤ 20 and 5 ≤
								// 30, so they overlap.
								if ((date1 == null || rowDate2Cal == null || TimeUtils.dateBeforeOrEq(date1Cal, rowDate2Cal))
										&& (date2 == null || rowDate1Cal == null || TimeUtils.dateBeforeOrEq(rowDate1Cal, date2Cal)))
								{
									checkStatus = false;
								}
							}

							if (!checkStatus)
							{
								ClientUtils.showErrorMessageDialog("Для REALMа " + realm + " выделен адрес " + rowIp +" на период, пересекающий указанный!");
								// The first clash found ends the save, and the editor stays open
								// for correction.
								return;
							}
						}
					}
				}

				if(editVector==null)
				{
					editVector = new Vector<Object>();
					addrTable.getBGTableModel().addRow(editVector);
				}
				editVector.set(0, realm);
				editVector.set(1, ip);
				// A missing date is joined as empty, so an open end gives e.g. "01.01.2024-".
				editVector.set(2, Utils.maskNull(date1) +"-"+ Utils.maskNull(date2));

				// The editor is hidden only after the values are written.
				editPanel.setVisible(false);
			}
		}
		else
			editPanel.setVisible(false);
	}
}
