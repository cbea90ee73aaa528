/*
 * A read-only editor for one script function, laid out as a deck with a "main" card (title, event
 * type list, code editor, plugin controls and buttons) and a "history" card holding
 * BackupHistoryBGPanel. setData loads the list of event types once, on its first call, then either
 * fills a default template for id 0 or requests GetFunction and fills the fields and
 * currentRevision. Every edit listener calls buttonChange, which always leaves the save button
 * disabled, and the save and backup actions only show a message. Closing calls
 * scriptFunctions.hideEditor, and deleting goes to the history card while it is showing.
 */
package seltevo.billing.module.script;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPluginControls;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.CheckListener;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class FunctionEditor extends BGPanel
{
	/**
	 * Deck with "main" and "history"; it is handed to the history panel so that panel's close
	 * button returns to the first card, "main".
	 */
	private CardLayout cardLayout = new CardLayout();

	private BackupHistoryBGPanel bhPanel;
	private ScriptFunctions scriptFunctions;										// Класс-usercontrol в котором немного отличается поведение
	
	private JTextField title_TF = new JTextField();									// Название функции
	private BSHEditor code_TA = new BSHEditor();									// Код функции
	private BGControlPanelListSelect eventTypes = new BGControlPanelListSelect();	// Список типов событий
	/**
	 * Filled from the GetFunction response with the function id, user id and revision time.
	 */
	private Revision currentRevision = new Revision();								// Данные о текущей ревизии
	/**
	 * A field because buttonChange and cancelPressed both work with its enabled state.
	 */
	private JButton saveButton = new JButton();
	private BGControlPanelPluginControls bgPluginnedPanel;

	public FunctionEditor(ScriptFunctions scriptFunctions)
	{
		this.scriptFunctions = scriptFunctions;
		
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

		code_TA.getTextPane().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				// The mask test is true whenever Ctrl is held, whatever other modifiers are down,
				// so Ctrl+S in the code pane calls save.
				if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_S)
				{
					save();
				}
			}
		});
	}

	private void jbInit() throws Exception
	{
		setLayout(cardLayout);
		
		JPanel paramPanel = new JPanel(new GridBagLayout());
		paramPanel.setBorder(new BGTitleBorder(" Параметры "));
		paramPanel.setMinimumSize(new Dimension(300, 400));
		paramPanel.setPreferredSize(new Dimension(300, 400));
		
		JPanel codePanel = new JPanel(new GridBagLayout());
		codePanel.setBorder(new BGTitleBorder(" Код функции "));
		
		JPanel controlPanel = new JPanel(new GridBagLayout());
		
		eventTypes.setBorder(new BGTitleBorder(" События "));
		
		title_TF.setMinimumSize(new Dimension(150, 24));
		title_TF.setPreferredSize(new Dimension(200, 24));

		JButton closeButton = new JButton("Закрыть");
		closeButton.setToolTipText("");
		closeButton.addActionListener(event -> cancelPressed());
		
		saveButton.setText("Сохранить (READ-ONLY)");
		saveButton.addActionListener(event -> save());
		// The button starts disabled.
		buttonChange(false);
		
		JButton historyButton = new JButton("История");
		historyButton.addActionListener(event -> {
			// The inherited id is 0 for a new function, so history opens only for a function with
			// a positive id.
			int scriptId = id;
			if (scriptId > 0)
			{
				// currentId must be set before trySetData because the history panel's setData
				// passes it to listBackup.
				bhPanel.currentId = scriptId;
				bhPanel.trySetData();
				cardLayout.show(this, "history");
			}
		});
		
		JButton backupButton = new JButton();
		backupButton.setText("Сохранить резервную копию");
		backupButton.addActionListener(event -> {
			ClientUtils.showMessageDialog("Сохранять больше нельзя, нужно всё переписать на динкод");
		});
		
		paramPanel.add(new JLabel("Название:"), 		new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,	GridBagConstraints.WEST, GridBagConstraints.NONE, 		new Insets(0, 5, 5, 0), 0, 0));
		paramPanel.add(title_TF, 						new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,	GridBagConstraints.CENTER, 	  GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		paramPanel.add(eventTypes, 						new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,	GridBagConstraints.CENTER,    GridBagConstraints.BOTH,	   new Insets(0, 0, 0, 0), 0, 0));

		codePanel.add(code_TA, 							new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 	GridBagConstraints.CENTER, 	  GridBagConstraints.BOTH, 		new Insets(0, 5, 5, 5), 0, 0));

		controlPanel.add(backupButton, 					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 	GridBagConstraints.CENTER, 	  GridBagConstraints.NONE, 		new Insets(0, 5, 0, 0), 0, 0));
		controlPanel.add(historyButton, 				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 	GridBagConstraints.CENTER, 	  GridBagConstraints.NONE, 		new Insets(0, 5, 0, 0), 0, 0));
		controlPanel.add(saveButton, 					new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 	GridBagConstraints.CENTER, 	  GridBagConstraints.NONE,		new Insets(0, 5, 0, 0), 0, 0));
		controlPanel.add(closeButton,					new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 	GridBagConstraints.CENTER, 	  GridBagConstraints.NONE,		new Insets(0, 5, 0, 5), 0, 0));
		
		bgPluginnedPanel = new BGControlPanelPluginControls(FunctionEditor.class.getName(), this);
		// The plugin panel is set up here and refreshed at the end of every setData through
		// invokeSetData.
		bgPluginnedPanel.invokeInitBGPanel(null, -1);

		JPanel mainPanel = new JPanel(new GridBagLayout());

		mainPanel.add(paramPanel, 		new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, 	GridBagConstraints.CENTER,	  GridBagConstraints.BOTH,		 new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(codePanel, 		new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, 	GridBagConstraints.CENTER,	  GridBagConstraints.BOTH, 		 new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(bgPluginnedPanel,	new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,	GridBagConstraints.CENTER,	  GridBagConstraints.BOTH, 		 new Insets(0, 2, 0, 2), 0, 0));
		mainPanel.add(controlPanel,	 	new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, 	GridBagConstraints.EAST, GridBagConstraints.NONE, 		 new Insets(5, 0, 5, 5), 0, 0));

		// Фиксиуем изменения в скрипте и т.п.
		DocumentListener dlistener = new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				buttonChange(true);
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				buttonChange(true);
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				buttonChange(true);
			}
		};

		// One listener serves both the code and the title documents, so any text change in either
		// goes to buttonChange.
		code_TA.getTextPane().getDocument().addDocumentListener(dlistener);
		title_TF.getDocument().addDocumentListener(dlistener);
		
		// The overrides send key presses and mouse clicks on the event list to buttonChange.
		new CheckListener(eventTypes.getList()) {
			@Override
			public void keyPressed(KeyEvent e)
			{
				buttonChange(true);
			}
			
			@Override
			public void mouseClicked(MouseEvent e)
			{
				buttonChange(true);
			}
		};
		
		add(mainPanel, "main");
		// Script type 1 is passed through to listBackup; this panel's deck and the panel itself
		// let the history close button come back here.
		add(bhPanel = new BackupHistoryBGPanel(1, cardLayout, this), "history");

		cardLayout.show(this, "main");
	}

	public void setData() throws Exception
	{
		// The event type list is requested only on the first setData for this panel, then init
		// stays true.
		if (!init)
		{
			init();
			init = true;
		}

		// Id 0 fills a blank title, the default onEvent template and an empty event selection,
		// then shows a message; nothing is created on the server.
		if (id == 0)
		{
			// Создание новой функции
			title_TF.setText("");
			String defaultCode ="import seltevo.billing.server.util.*;\n"
				+ "\n"
				+ "public void onEvent( event, setup, con, conSlave )\n"
				+ "{\n"
				+ "\tprint( \"Hello, world!\" );\n"
				+ "}";
			code_TA.setText(defaultCode);
			eventTypes.setListValues(null);
			ClientUtils.showMessageDialog("Создавать больше нельзя, нужно всё переписать на динкод");
		}
		else
		{
			// Открываем ранее созданный скрипт
			Request request = new Request().setModule(module).setAction("GetFunction").setAttribute("id", this.id);
	
			Document doc = getDocument(request);
			// If the status check fails, the fields and currentRevision keep whatever they held
			// before.
			if (ClientUtils.checkStatus(doc))
			{
				eventTypes.setListValues(XMLUtils.selectText(doc, "//function/@event_types"));
				title_TF.setText(XMLUtils.selectText(doc, "//function/@title"));
				code_TA.setText(ClientUtils.linesToString(XMLUtils.selectElement(doc, "//code")));
	
				// Данные о ревизии
				currentRevision.setId(this.id);
				currentRevision.setUserId(Utils.parseInt(XMLUtils.selectText(doc, "//function/@userId")));
				// The revision time is parsed with the yyyy-MM-dd HH:mm:ss pattern.
				currentRevision.setTimeRevision(TimeUtils.convertStringToDate(XMLUtils.selectText(doc, "//function/@timeRevision"), "yyyy-MM-dd HH:mm:ss"));
			}
		}

		// Runs after the fields are filled, because setText fires the document listeners that call
		// buttonChange(true).
		buttonChange(false);
		bgPluginnedPanel.invokeSetData();
	}
	
	// Редактор только для чтения: кнопка сохранения всегда отключена
	private void buttonChange(boolean enable)
	{
		// The enable argument is ignored.
		saveButton.setEnabled(false);
	}

	private void init()
	{
		// The request carries whether the owning ScriptFunctions is a global script, and the
		// server's list for that case is built into eventTypes.
		Request request = new Request().setModule(module).setAction("EventTypeList").setAttribute("globalScript", scriptFunctions.isGlobalScript());

		Document doc = getDocument(request);
		if (ClientUtils.checkStatus(doc))
		{
			// tryCall wraps building the list from the response's list node.
			tryCall(() -> ClientUtils.buildList(eventTypes.getList(), XMLUtils.selectNode(doc, "//list"), ""));
		}
	}
	
	private void save()
	{
		ClientUtils.showMessageDialog("Сохранять больше нельзя, нужно всё переписать на динкод");
	}
	
	private void cancelPressed()
	{
		// The save prompt is shown only while the save button is enabled.
		if (saveButton.isEnabled())
		{
			// Если что-то не сохранено
			if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Сохранить изменения?", "Выход", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				// Если кликнули на сохранить
				save();
			}
		}

		// The editor is hidden whatever the answer to the prompt.
		scriptFunctions.hideEditor();
	}
	
	@Override
	public void deleteItem()
	{
		// While the history card is showing, deletion goes to the backup history instead of the
		// function.
		if (bhPanel.isShowing())
		{
			bhPanel.deleteItem();
			return;
		}
		
		// Otherwise the base panel's delete handling applies.
		super.deleteItem();
	}
}
