/*
 * Client panel that lists MQ event publishing settings from MQEventService and edits them inline.
 * jbInit stacks a label, the event list and a hidden editor built from eventFieldKey. The new
 * action, the edit action or a list mouse handler set via handleLDMouseClicked copies an event's
 * values into the editor's text fields. While the editor is open the list is disabled and deletion
 * is refused. OK parses the fields back into mqEvent, sends it with updateMQEvent and refreshes
 * the list; Cancel just hides the editor.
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
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQDestination;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQEventService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

public class MQEventPanel
	extends DirectoryPanel
{
	/**
	 * Event being edited: a new MQEvent or the list's selected element, which is changed in place
	 * on save. Cleared after a successful update.
	 */
	private MQEvent mqEvent = null;
	private JPanel eventEditPanel = null;
	private MQEventService mqEventService = null;
	/**
	 * One text field per key of eventFieldKey, filled when the editor panel is built.
	 */
	private Map<String, JTextField> fields = new HashMap<>();
	private DefaultListModel<MQEvent> eventListModel = new DefaultListModel<>();
	private JList<MQEvent> eventList = new JList<>(eventListModel);

	/**
	 * Each row is a key and its label. The key drives both the field map and the switch statements
	 * in editMQEvent and stopEditMQEvent. A new row needs a case in both switches, or its field is
	 * never filled or saved.
	 */
	private final String[][] eventFieldKey =
		{
			{"title", "Название"},
			{"event", "Событие"},
			{"mqServer", "Сервер"},
			{"destination", "Точка обмена, очередь"},
			{"deliveryMode", "Режим доставки"},
			{"priority", "Приоритет"},
			{"timeToLive", "TTL"}
		};


	@Override
	protected void jbInit() throws Exception
	{
		eventList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// A mouse click on the list runs the same edit action as the edit button.
		BGSwingUtilites.handleLDMouseClicked(eventList, e -> performAction("edit"));

		setLayout(new GridBagLayout());

		add(new JLabel("События"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
		add(new JScrollPane(eventList), new GridBagConstraints(0, 1, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		add(getEventEditPanel(), new GridBagConstraints(0, 2, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

	}

	private MQEventService getMQEventService()
	{
		// The service port is fetched from the client context on first use and reused afterwards.
		if (mqEventService == null)
			mqEventService = ((ClientContext) getContext()).getPort(MQEventService.class);

		return mqEventService;
	}

	private JPanel getEventEditPanel()
	{
		// Built only once. editMQEvent and the delete action use eventEditPanel directly, so they
		// rely on jbInit having called this first.
		if (eventEditPanel == null)
		{
			BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
			okCancelPanel.addActionListener(actionEvent -> {
				// Only the ok command saves; any other command from the button panel acts as
				// cancel.
				stopEditMQEvent(actionEvent.getActionCommand().equals("ok"));
				eventEditPanel.setVisible(false);
			});

			eventEditPanel = new JPanel(new GridBagLayout());
			eventEditPanel.setBorder(new TitledBorder("Редактор MQ события"));
			eventEditPanel.setVisible(false);

			int gridy = 0;

			fields.clear();
			for (String[] field : eventFieldKey)
			{
				fields.put(field[0], new JTextField());

				eventEditPanel.add(new JLabel(field[1]), new GridBagConstraints(0, gridy, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
				// gridy++ gives each label and field pair its own row. With seven keys, gridy ends
				// at 7, the row where the buttons go.
				eventEditPanel.add(fields.get(field[0]), new GridBagConstraints(1, gridy++, 1, 1, 1, 0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
			}

			eventEditPanel.add(okCancelPanel, new GridBagConstraints(0, gridy++, 2, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 5, 0), 0, 0));
		}

		return eventEditPanel;
	}

	private void editMQEvent()
	{
		eventList.setEnabled(false);
		eventEditPanel.setVisible(true);

		for (String[] field : eventFieldKey)
		{
			JTextField textField = fields.get(field[0]);

			switch (field[0]) {
				case "title":
					textField.setText(mqEvent.getTitle());
					break;
				case "event":
					textField.setText(mqEvent.getEvent());
					break;
				case "mqServer":
					// String.valueOf turns a null object value into the text "null".
					textField.setText(String.valueOf(mqEvent.getMqServer()));
					break;
				case "destination":
					textField.setText(String.valueOf(mqEvent.getDestination()));
					break;
				case "deliveryMode":
					textField.setText(String.valueOf(mqEvent.getDeliveryMode()));
					break;
				case "priority":
					textField.setText(String.valueOf(mqEvent.getPriority()));
					break;
				case "timeToLive":
					textField.setText(String.valueOf(mqEvent.getTimeToLive()));
					break;
			}
		}
	}

	private void stopEditMQEvent(boolean save)
	{
		if (save) {
			for (String[] field : eventFieldKey)
			{
				JTextField textField = fields.get(field[0]);

				switch (field[0]) {
					case "title":
						mqEvent.setTitle(textField.getText());
						break;
					case "event":
						mqEvent.setEvent(textField.getText());
						break;
					case "mqServer":
						// The second argument is the per-field default passed to the parser:
						// server 0, delivery mode 2, priority 4, TTL 0.
						mqEvent.setMqServer(Utils.parseInt(textField.getText(), 0));
						break;
					case "destination":
						mqEvent.setDestination(new MQDestination(textField.getText()));
						break;
					case "deliveryMode":
						mqEvent.setDeliveryMode(Utils.parseInt(textField.getText(), 2));
						break;
					case "priority":
						mqEvent.setPriority(Utils.parseInt(textField.getText(), 4));
						break;
					case "timeToLive":
						mqEvent.setTimeToLive(Utils.parseLong(textField.getText(), 0));
						break;
				}
			}

			try
			{
				getMQEventService().updateMQEvent(mqEvent);
				// Cleared before the refresh so that later edits start from the reloaded list
				// elements, not this object.
				mqEvent = null;
				performAction("refresh");
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
				return;
			}
		}

		eventEditPanel.setVisible(false);
		eventList.setEnabled(true);
	}


	@Override
	protected void initActions()
	{
		new AbstractBGUPanel.BGActionRefresh(e -> {
			eventListModel.clear();
			// The whole model is rebuilt from the service result on each refresh.
			getMQEventService().searchMQEventList(null).getList().forEach(a -> eventListModel.addElement(a));
		});

		new AbstractBGUPanel.BGActionNew(e -> {
			mqEvent = new MQEvent();
			editMQEvent();
		});

		new AbstractBGUPanel.BGActionEdit(e -> {
			MQEvent mqEvent = eventList.getSelectedValue();
			if (mqEvent != null) {
				this.mqEvent = mqEvent;
				editMQEvent();
			}
		});

		new AbstractBGUPanel.BGActionDelete(e -> {

			// Deletion is refused while the editor is open, since the event being edited may be
			// the selected one.
			if (!eventEditPanel.isVisible()) {

				MQEvent mqEvent = eventList.getSelectedValue();

				if (mqEvent != null && ClientUtils.confirmDelete(mqEvent.getTitle())) {
					getMQEventService().deleteMQEvent(mqEvent.getId());
					performAction("refresh");
				}
			}
			else {
				ClientUtils.showErrorMessageDialog("Удаление не возможно, закройте редактор.");
			}
		});

	}

	@Override
	public int getId()
	{
		return 1;
	}

	@Override
	public String getTitle()
	{
		return "События";
	}

	@Override
	public String getCardName()
	{
		return "topics";
	}
}
