/*
 * Shows the password change log for one service id and lets the operator set a new password.
 * setData requests the "PasswordLog" action and setDocument loads its "table" node into the grid.
 * The change button checks that both password fields match, clears them and sends
 * "UpdatePassword", then reloads the log on success. updateData has nothing to save, since changes
 * go to the server straight from the button.
 */
package seltevo.billing.module.services.call;

import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

public class SPP_Password
	extends ServicePanel
{
	/**
	 * Protected so subclasses can reach the log grid.
	 */
	protected BGTable table = new BGTable();
	private JPasswordField password_1 = new JPasswordField();
	private JPasswordField password_2 = new JPasswordField();
	/**
	 * When ticked, the update request carries set_pswd=1.
	 */
	private JCheckBox generate = new JCheckBox("авто");

	public SPP_Password()
	{
		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		// Column layout comes from the "password_log" header description, applied even if jbInit
		// failed.
		table.setHeader(rb_name, moduleDoc, "password_log");
	}

	private void jbInit() throws Exception
	{
		this.setLayout(new GridBagLayout());

		JPanel logPanel = new JPanel(new GridBagLayout());
		JPanel passwordEditorPanel = new JPanel(new GridBagLayout());

		logPanel.setBorder(new BGTitleBorder(" Логи "));
		passwordEditorPanel.setBorder(new BGTitleBorder(" Редактор "));

		password_1.setColumns(10);
		password_1.setMinimumSize(new Dimension(110, 25));
		password_1.setPreferredSize(new Dimension(110, 25));
		password_1.setText("");

		password_2.setMinimumSize(new Dimension(110, 25));
		password_2.setPreferredSize(new Dimension(110, 25));
		password_2.setText("");
		password_2.setColumns(10);

		BGButton updatePassword = new BGButton();
		BGButton refreshPassword = new BGButton();

		updatePassword.setIcon(ClientUtils.getIcon("new.png"));
		updatePassword.setMargin(new Insets(2, 2, 2, 2));
		updatePassword.setText("Сменить пароль");
		updatePassword.setToolTipText("Сменить пароль");
		updatePassword.addActionListener(e->updatePassword_actionPerformed(e));

		refreshPassword.setIcon(ClientUtils.getIcon("refresh.png"));
		refreshPassword.setMargin(new Insets(2, 2, 2, 2));
		refreshPassword.setText("Обновить данные");
		refreshPassword.setToolTipText("Обновить данные в таблице");
		refreshPassword.addActionListener(e->refreshPassword_actionPerformed(e));

		this.add(logPanel, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		JScrollPane logScrollPane = new JScrollPane();
		logPanel.add(logScrollPane, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0));
		logScrollPane.getViewport().add(table, null);

		this.add(passwordEditorPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		passwordEditorPanel.add(password_1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		passwordEditorPanel.add(password_2, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		passwordEditorPanel.add(generate, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		passwordEditorPanel.add(updatePassword, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		passwordEditorPanel.add(refreshPassword, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	@Override
	public boolean updateData()
	{
		// Always succeeds, because a password is sent at once by the change button and the dialog
		// has nothing left to save.
		return true;
	}

	@Override
	public void setData()
	{
		// The log is always read from the "call" module, while the update uses the panel's module
		// field.
		Request request = new Request().setModule("call").setAction("PasswordLog")
			.setModuleId(getModuleId()).setAttribute("lid", String.valueOf(id));
		setDocument(getDocument(request));
	}

	@Override
	public void setDocument(Document doc)
	{
		if(ClientUtils.checkStatus(doc))
			table.updateData(XMLUtils.getNode(doc, "table"));
	}

	void refreshPassword_actionPerformed(ActionEvent e)
	{
		setData();
	}

	void updatePassword_actionPerformed(ActionEvent e)
	{
		char[] pswd1 = password_1.getPassword();
		char[] pswd2 = password_2.getPassword();

		// Arrays.equals compares the characters, so two empty fields count as matching and an
		// empty password is sent.
		if( !Arrays.equals(pswd1, pswd2) )
		{
			ClientUtils.showErrorMessageDialog("Пароли не совпадают");
			return;
		}
		// Both fields are cleared before the request, so they end up empty even if the server
		// rejects the change.
		password_1.setText("");
		password_2.setText("");

		Request request = new Request().setModule(module).setAction("UpdatePassword")
			.setModuleId(getModuleId()).setAttribute("lid", String.valueOf(id))
			.setAttribute("value", getLoginPassword(new String(pswd1)));

		if( generate.isSelected() )
			request.setAttribute("set_pswd", "1");

		// The log is reloaded only when the server reports success.
		if(ClientUtils.checkStatus(getDocument(request)))
			setData();
	}

	/**
	 * Значение пароля, отправляемое на сервер
	 */
	protected String getLoginPassword(String password)
	{
		// Sends the password unchanged; subclasses override this to send a different value.
		return password;
	}
}
