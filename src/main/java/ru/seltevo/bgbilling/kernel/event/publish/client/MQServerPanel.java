/*
 * Swing panel that lists MQ broker settings and edits them in a form below the list. jbInit lays
 * out the list and the editor, which starts hidden. initActions defines refresh, new, edit and
 * delete actions that call MQServerService, which is fetched lazily from the client context. New
 * and edit put the target in mqServer and open the editor with the list disabled; OK copies the
 * text fields into that object, sends it with updateMQServer and reloads the list. jbInit must run
 * before the edit and delete actions, since they use serverEditPanel directly.
 */
package ru.seltevo.bgbilling.kernel.event.publish.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQServerService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Панель конфигурации серверов (брокеров), к которым в результате создаются соединения
 * {@link javax.jms.Connection}.
 */
public class MQServerPanel extends DirectoryPanel {
	private MQServer mqServer = null;
	private JPanel serverEditPanel = null;
	private MQServerService mqServerService = null;
	/**
	 * Editor text fields, keyed by the first element of each serversFieldKey row;
	 * getServerEditPanel fills this map.
	 */
	private Map<String, JTextField> fields = new HashMap<>();
	private DefaultListModel<MQServer> serverListModel = new DefaultListModel<>();
	private JList<MQServer> serverList = new JList<>(serverListModel);

	/**
	 * Each row is {property key, label}, and the row order sets the editor's grid rows. Each key
	 * must match a switch case in both editMQServer and stopEditMQServer, or its field is shown
	 * but never filled or saved.
	 */
	private final String[][] serversFieldKey = new String[][] { { "title", "Название" },
			{ "url", "Адрес сервера (URL)" }, { "userName", "Логин" }, { "userPassword", "Пароль" } };

	@Override
	protected void jbInit() throws Exception {
		serverList.setCellRenderer(new MQServerListCellRenderer());
		serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A mouse click on the list performs the "edit" action, which opens the selected server in
		// the editor.
		BGSwingUtilites.handleLDMouseClicked(serverList, nul -> performAction("edit"));

		this.setLayout(new GridBagLayout());
		this.add(new JLabel("Сервера"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
		this.add(new JScrollPane(serverList), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		this.add(getServerEditPanel(), new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	/**
	 * Fetched from the client context on first use and cached for later calls.
	 */
	private MQServerService getMQServerService() {
		if (mqServerService == null)
			mqServerService = ((ClientContext) getContext()).getPort(MQServerService.class);
		return mqServerService;
	}

	private JPanel getServerEditPanel() {
		if (serverEditPanel == null) {
			BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
			// The button's action command tells OK from Cancel: only "ok" saves.
			okCancelPanel.addActionListener(ae -> {
				stopEditMQServer(ae.getActionCommand().equals("ok"));
				serverEditPanel.setVisible(false);
			});

			serverEditPanel = new JPanel(new GridBagLayout());
			serverEditPanel.setBorder(new TitledBorder("Редактор MQ сервера"));
			serverEditPanel.setVisible(false);

			int gridy = 0;
			// Cleared so the map holds only the text fields placed in this panel.
			fields.clear();
			for (String[] field : serversFieldKey) {
				fields.put(field[0], new JTextField());
				serverEditPanel.add(new JLabel(field[1]), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
				serverEditPanel.add(fields.get(field[0]), new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
			}

			// The OK/Cancel row spans both columns below the last field; with four rows it lands
			// at gridy 4.
			serverEditPanel.add(okCancelPanel, new GridBagConstraints(0, gridy++, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 5, 0), 0, 0));
		}
		return serverEditPanel;
	}

	/**
	 * Вызов редактора сервера (брокера).
	 */
	private void editMQServer() {
		// The list stays disabled while editing, so the selection cannot change under the open
		// editor; stopEditMQServer enables it again.
		serverList.setEnabled(false);

		serverEditPanel.setVisible(true);

		for (String[] field : serversFieldKey) {
			JTextField textField = fields.get(field[0]);
			switch (field[0]) {
				case "title":
					textField.setText(mqServer.getTitle());
					break;
				case "url":
					textField.setText(mqServer.getUrl());
					break;
				case "userName":
					textField.setText(mqServer.getUserName());
					break;
				case "userPassword":
					textField.setText(mqServer.getUserPassword());
					break;
			}
		}
	}

	/**
	 * Выход из редактора сервера (брокера).
	 * 
	 * @param save признак сохранения результата.
	 */
	private void stopEditMQServer(boolean save) {
		// On cancel nothing is copied back, so a list element that was being edited keeps its old
		// values.
		if (save) {
			for (String[] field : serversFieldKey) {
				JTextField textField = fields.get(field[0]);
				switch (field[0]) {
					case "title":
						mqServer.setTitle(textField.getText());
						break;
					case "url":
						mqServer.setUrl(textField.getText());
						break;
					case "userName":
						mqServer.setUserName(textField.getText());
						break;
					case "userPassword":
						mqServer.setUserPassword(textField.getText());
						break;
				}
			}

			try {
				this.getMQServerService().updateMQServer(mqServer);
				// Cleared only after a successful update; on failure the error is shown, the
				// method returns early, and the entered values remain in mqServer.
				mqServer = null;
				performAction("refresh");
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
				return;
			}
		}
		serverEditPanel.setVisible(false);
		serverList.setEnabled(true);
	}

	@Override
	protected void initActions() {
		new AbstractBGUPanel.BGActionRefresh(e -> {
			// The model is emptied, then reloaded with the full result of searchMQServerList
			// called with a null page.
			serverListModel.clear();
			getMQServerService().searchMQServerList(null).getList().forEach(a -> serverListModel.addElement(a));
		});

		new AbstractBGUPanel.BGActionNew(e -> {
			// A new MQServer object is edited; saving it goes through the same updateMQServer call
			// as an existing one.
			mqServer = new MQServer();
			editMQServer();
		});

		new AbstractBGUPanel.BGActionEdit(e -> {
			// This local variable shadows the field. The field is set only when a row is selected,
			// so edit with no selection does nothing.
			MQServer mqServer = serverList.getSelectedValue();
			if (mqServer != null) {
				this.mqServer = mqServer;
				editMQServer();
			}
		});

		new AbstractBGUPanel.BGActionDelete(e -> {
			// Deletion runs only while the editor is hidden; it deletes by id after confirmation,
			// then reloads the list.
			if (!serverEditPanel.isVisible()) {
				MQServer mqServer = serverList.getSelectedValue();
				if (mqServer != null && ClientUtils.confirmDelete(mqServer.getTitle())) {
					getMQServerService().deleteMQServer(mqServer.getId());
					performAction("refresh");
				}
			} else
				ClientUtils.showErrorMessageDialog("Удаление не возможно, закройте редактор.");
		});
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public String getTitle() {
		return "Сервера";
	}

	@Override
	public String getCardName() {
		return "servers";
	}

}
