/*
 * Shows a modal dialog for choosing e-mail addresses, either by ticking entries in a check list or
 * by typing or pasting extra ones into a text area, one per line. The list is filled through
 * setEmailList, or through loadEmailListFromContractParameter, which reads a contract's e-mail
 * parameters and the customer's addresses and then calls setEmailList. On OK the ticked and typed
 * addresses are joined into one comma-separated string and published as the "selectEmail" property
 * change, after which the dialog closes itself.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Диалог выбора или написания e-mail.
 *
 */
public class BGEmailDialog extends BGDialog {

	private BGTextArea writeEmail = new BGTextArea(3, 20);
	
	private BGUCheckList<IdTitle> emailCheckList = new BGUCheckList<IdTitle>();
	private BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();

	/**
	 * The order matters: jbInit sets the preferred sizes that pack uses, and centering needs the
	 * final size that pack produces.
	 */
	public BGEmailDialog() {
		jbInit();
		pack();
		moveWindowToCenterScreen();
	}
	
	private void jbInit() {
		emailCheckList.setMinimumSize(new Dimension(500,150));
		emailCheckList.setPreferredSize(new Dimension(500,150));
		writeEmail.setFont(new Font("Dialog", 0, 12));
		// The placeholder text tells the user to enter one address per line, because the OK
		// handler turns line breaks into separators.
		writeEmail.setEmptyText("Для дополнительныйх e-mail\n(по одному на строку).");
		
		BGButton pasteButton = new BGButton();
		pasteButton.setIcon(ClientUtils.getIcon("paste.png"));
		pasteButton.setToolTipText("Вставить из буфера");
		pasteButton.addActionListener(e->{
			Transferable clipboardContents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (clipboardContents != null) {
				try {
					Object data = clipboardContents.getTransferData(DataFlavor.stringFlavor);
					if (data!=null && data instanceof String) {
						String txt = writeEmail.getText();
						// A newline is added only when the area already has text that does not end
						// with one, so the pasted text always starts on its own line.
						if (!txt.isEmpty() && !txt.endsWith("\n")) {
							writeEmail.append("\n");
						}
						writeEmail.append(data.toString());
					}
				} catch (Exception ex) {
					// Any failure while reading the clipboard, such as content with no string
					// flavor, is shown to the user and leaves the text area unchanged.
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		});
		
		JPanel bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(pasteButton, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel.add(okCancelPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
		

		okCancelPanel.addActionListener( e -> {
			// Only the OK command builds and publishes a result, and any other command just closes
			// the dialog.
			if (e.getActionCommand()==BGButtonPanelOkCancel.OK.command) {
				StringBuilder sb = new StringBuilder();
				// The ticked titles are joined with a comma, and nothing is ticked this gives an
				// empty string.
				sb.append(Utils.toString(emailCheckList.getSelected().stream().map(item->item.getTitle()).toList(), ","));
				if (Utils.notBlankString(writeEmail.getText())) {
					sb.append(",");
					// Every line break becomes ", ", so ticked "a@x" plus typed "b@y\nc@z" gives
					// "a@x,b@y, c@z".
					sb.append(writeEmail.getText().replaceAll("\n\r|\r|\n", ", "));
				}
				// Strips leading commas and spaces left when nothing is ticked, for example ",b@y"
				// becomes "b@y".
				String email = sb.toString().replaceAll("^[, ]*","");
				if (Utils.isBlankString(email)) {
					ClientUtils.showErrorMessageDialog("Не указан ни один e-mail!");
					// Returning here skips setVisible(false), so the dialog stays open until the
					// user enters an address or cancels.
					return;
				}
				// The old value is "" and the new value is never blank here, so the change event
				// is always delivered to listeners.
				firePropertyChange("selectEmail", "", email);
			}
			setVisible(false);
			dispose();
		});


		JScrollPane scrollPane = new JScrollPane(writeEmail);
		scrollPane.setMinimumSize(new Dimension(500,60));
		scrollPane.setPreferredSize(new Dimension(500,60));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(emailCheckList, new GridBagConstraints(0, -1, 1, 1, 1.0D, 1.0D
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(new JLabel("Другой e-mail:"), new GridBagConstraints(0, -1, 1, 1, 1.0D, 0.0D
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(scrollPane, new GridBagConstraints(0, -1, 1, 1, 1.0D, 0.0D
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(bottomPanel, new GridBagConstraints(0, -1, 1, 1, 1.0D, 0.0D
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		// Because the dialog is modal, setVisible(true) blocks the caller until this dialog is
		// hidden.
		this.setModal(true);
		this.setTitle("Выбор e-mail");
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setContentPane(panel);
	}	
	

	/**
	 * Устанавливает список e-mail для вывода в диалоге.
	 */
	public void setEmailList(List<String> emailList) {
		// A null or empty list leaves the check list's current contents unchanged.
		if (emailList!=null && emailList.size()>0) {
			List<IdTitle> data = new ArrayList<>();
			for (String email : emailList) {
				// Every address gets id 0; only the title is used when the result is built.
				data.add(new IdTitle(0, email));
			}
			emailCheckList.setData(data);
		}
	}
	
	
	/**
	 * Загружает данные e-mail из параметра договора.
	 */
	public void loadEmailListFromContractParameter(int contractId, int parameterId) {
		try {
			List<String> list = new ArrayList<>();
			list.addAll(
					getContext().getPort(ContractService.class)
						.contractParameterMapByType(contractId, EntitySpecAttrType.EMAIL.getCode())
						.getMap()
						.entrySet()
						.stream()
						.flatMap(e -> {
							EntityAttr attr = e.getValue();
							// A parameterId below 1 takes addresses from every e-mail parameter of
							// the contract; otherwise only the entry whose key matches is used.
							if (attr!=null && (parameterId<1 || e.getKey()==parameterId)) {
								return ((EntityAttrEmail)attr).getContactList().stream().map(c -> c.toString());
							} else {
								return Stream.empty();
							}
						}).toList());
			
			// добавляем e-mail контрагента
			list.addAll(getContext().getPort(CustomerService.class).customerEmails(0, contractId));
			
			this.setEmailList(list);
		} catch (Exception e) {
			// On any failure, including a failed service call, the error is shown and setEmailList
			// is not called, so the list keeps its previous contents.
			ClientUtils.showErrorMessageDialog(e);
		}
	}

}
