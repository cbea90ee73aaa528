/*
 * Swing editor for one global script, identified by the inherited `id`. `setData` loads that
 * script's title and code from the server with a `GetGlobalScript` request, or fills in a template
 * when `id` is 0. `executeScript` asks the server to run the stored script and, in debug mode,
 * shows the returned log in a panel that can be hidden again. A `CardLayout` switches between the
 * editing view and a backup-history panel, which is given the current id before it loads. Closing
 * goes back to the owning `GlobalScripts` list through `hideEditor`.
 */
package seltevo.billing.module.script;

import seltevo.billing.module.common.BGComponentBorder;
import seltevo.billing.module.common.BSHEditor;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGControlPanelTextArea;

public class GlobalScriptEditor extends BGPanel
{
	/**
	 * Two cards: "main" holds the editing view and "history" holds `bhPanel`, and the history
	 * button switches to it.
	 */
	private CardLayout cardLayout = new CardLayout();
	/**
	 * Created at the end of `jbInit` with id 0 and this panel's `cardLayout`, and its `currentId`
	 * is overwritten before every load.
	 */
	private BackupHistoryBGPanel bhPanel;
	
	/**
	 * Owning list panel, and `cancelPressed` calls its `hideEditor` to return to the table card.
	 */
	private GlobalScripts scriptFunctions;
	
	private JTextField title_TF = new JTextField();
	private BSHEditor  code_TA = new BSHEditor();
	private JCheckBox debugCheckbox = new JCheckBox("отладка");
	
	/**
	 * Stays hidden until a debug run returns a log.
	 */
	private BGControlPanelTextArea logPanel = new BGControlPanelTextArea("Результат выполнения");
	

	private JButton saveButton = new JButton();

	/**
	 * Any exception from `jbInit` is shown in a dialog instead of being thrown, so after a failure
	 * the panel may be only partly built.
	 */
	public GlobalScriptEditor( GlobalScripts scriptFunctions )
	{
		setName("editor");
		
		this.scriptFunctions = scriptFunctions;
		
		try
		{
			jbInit();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
		
		// The mask test ignores other modifiers, so Ctrl+Shift+S also reaches `save`.
		code_TA.getTextPane().addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Ctrl+S
					if ((e.getModifiersEx()&KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_S)
						save();
			}
		});
	}

	private void jbInit() throws Exception
	{
		title_TF.setMinimumSize( new Dimension(150, 24) );
		title_TF.setPreferredSize( new Dimension(200, 24) );
		
		logPanel.setMinimumSize( new Dimension(100, 100) );
		logPanel.setPreferredSize( new Dimension(100, 100) );
		// Each `executeScript` call hides the log again before it sends its request, so old output
		// never sits next to a new run.
		logPanel.setVisible( false );
		
		JButton closeLogButton = new JButton( ClientUtils.getIcon( "close_tab.gif" ) );
		closeLogButton.setMinimumSize( new Dimension(16, 16) );
		closeLogButton.setPreferredSize( new Dimension(16, 16) );
		closeLogButton.addActionListener(e -> logPanel.setVisible( false ) );
		
		logPanel.setBorder( new BGComponentBorder( closeLogButton, logPanel, BorderFactory.createEtchedBorder(), 2, 7 ) );
		

		final JButton closeButton = new JButton("Закрыть");
		closeButton.setToolTipText("");
		closeButton.addActionListener(e -> cancelPressed());
		
		saveButton.setText("Сохранить (READ-ONLY)");
		saveButton.addActionListener(e -> save());
		buttonChange(false);
		
		final JButton executeButton = new JButton("Выполнить скрипт");
		executeButton.addActionListener(e -> executeScript());
		

		JButton backupButton = new JButton("Сохранить резервную копию");
		// No request is sent, and the button only shows a notice.
		backupButton.addActionListener(e -> ClientUtils.showMessageDialog("Сохранять больше нельзя, нужно всё переписать на динкод"));

		JButton historyButton = new JButton("История");
		historyButton.addActionListener(e -> {
			// History opens only for a stored script, so for a new script (id 0) the click does
			// nothing. `currentId` is set before `trySetData` so that the load uses this script's
			// id.
			if( id > 0 )
			{
				bhPanel.currentId = id;
				bhPanel.trySetData();
				cardLayout.show(GlobalScriptEditor.this, "history");
			}
		});

// панель параметров
		JPanel paramsPanel = new JPanel(new GridBagLayout());
		paramsPanel.setBorder( new BGTitleBorder( " Параметры " ) );
		
		// Only the title field has a horizontal weight (1.0), so it takes all the extra width of
		// the row and the button and checkbox keep their size.
		paramsPanel.add(new JLabel("Название:"),       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		paramsPanel.add( title_TF, 			 			 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		paramsPanel.add( executeButton,                    new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		paramsPanel.add( debugCheckbox,                    new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));



// центр
		JPanel codePanel = new JPanel(new GridBagLayout());
		codePanel.setBorder( new BGTitleBorder( " Код скрипта " ) );
		
	
		codePanel.add( code_TA,   			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


// кнопки
		JPanel controlPanel = new JPanel(new GridBagLayout());
		
		controlPanel.add( backupButton,           new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		controlPanel.add( historyButton,           new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		
		controlPanel.add( saveButton,             new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		controlPanel.add( closeButton,            new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		
// главная панель
		JPanel mainPanel = new JPanel(new GridBagLayout());
		
		mainPanel.add( paramsPanel,       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The code panel and the log panel both have weighty 1.0, so while the log is visible they
		// split the extra height equally.
		mainPanel.add( codePanel,     	new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add( logPanel,          new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add( controlPanel,      new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST,  GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		

		// One listener serves both the code and title documents, and any insert, remove or
		// attribute change calls `buttonChange(true)`.
		DocumentListener dlistener = new DocumentListener()
		{	
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				buttonChange( true );
			}
			
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				buttonChange( true );
			}
			
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				buttonChange( true );
			}
		};
			
		code_TA.getTextPane().getDocument().addDocumentListener( dlistener );
		title_TF.getDocument().addDocumentListener( dlistener );
		
		setLayout(cardLayout);
		
		add(mainPanel, "main");
		// `bhPanel` is assigned inside this `add` call, which is safe only because the history
		// listener reads the field when clicked, not when it is built.
		add(bhPanel = new BackupHistoryBGPanel( 0, cardLayout, this ), "history");

		cardLayout.show( this, "main" );
	}
	

	/**
	 * `GlobalScripts.startEdit` calls this after `setId` and after showing this card. If
	 * `getLastScript` returns null, the fields keep whatever the previous script left in them.
	 */
	@Override
	public void setData()
	{
		if (id == 0)
		{
			title_TF.setText( "" );
			
			// Template shown for a new script, and a notice about creation follows right away.
			String defaultCode = "import seltevo.billing.server.util.*;\n" +
					"\n" +
					"public void main( setup, con, conSlave )\n" +
					"{\n" +
					"\tprint( \"Hello, world!\" );\n" +
					"}";
			
			code_TA.setText( defaultCode );
			ClientUtils.showMessageDialog("Создавать больше нельзя, нужно всё переписать на динкод");
		}
		else
		{
			Script script = getLastScript();
			if(script != null) {
				title_TF.setText( script.getTitle() );
				code_TA.setText( script.getScript() );
			}
		}
		
		// `setText` above fires the document listener, so this call comes last to undo the state
		// that the listener set while loading.
		buttonChange( false );
	}
	
	
	/**
	 * Only `id` and the debug flag are sent, so the server runs the stored script and any unsaved
	 * text in `code_TA` is not what executes.
	 */
	private void executeScript()
	{
		// скрываем предыдущий результат, если был
		logPanel.setVisible( false );
		
		Request req = new Request().setModule(module)
				.setAction("ExecuteScript")
				.setAttribute("id", id)
				.setAttribute("debug", debugCheckbox.isSelected() );
			
		Document doc = getDocument(req);
		// With debug on, the "log" attribute of the `/data` element is shown. If `/data` is
		// missing or is not an element, the log panel stays hidden. Without debug, only a notice
		// pointing to the execution logs appears.
		if (ClientUtils.checkStatus(doc))
		{

			if(debugCheckbox.isSelected()){
				tryCall( () -> {
					
					Node dataNode = XMLUtils.selectElement( doc, "/data" );
					if( dataNode != null && dataNode instanceof Element ){
						
						String tlog = ((Element)dataNode).getAttribute("log");
						logPanel.setText( tlog );
						logPanel.setVisible( true );
					}									
				});
			}
			else{
				ClientUtils.showErrorMessageDialog("Скрипт выполняется. Результат выполнения скрипта см. в логах выполнения.");
			}
		}
	}
	
	
	/**
	 * Ctrl+S, the save button and the close prompt all end here, and nothing is sent to the
	 * server.
	 */
	private void save()
	{
		ClientUtils.showMessageDialog("Сохранять больше нельзя, нужно всё переписать на динкод");
	}
	
	
	/**
	 * The save prompt appears only while the save button is enabled, and the editor is hidden
	 * whatever the answer.
	 */
	private void cancelPressed()
	{
		if (saveButton.isEnabled())
			if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Сохранить изменения?", "Выход", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				save();
		scriptFunctions.hideEditor();
	}
	
	
	/**
	 * Returns null when `id` is 0, when the reply status check fails, or when reading the reply
	 * throws; in that last case the exception is also shown in a dialog.
	 */
	private Script getLastScript()
	{
		if(this.id != 0){
			Request req = new Request().setModule(module).setAction("GetGlobalScript").setAttribute("id", this.id);
			
			Document doc = getDocument(req);
			if (ClientUtils.checkStatus(doc))
			{
				try
				{
					Element script = XMLUtils.selectElement(doc, "/data/script");
					Script sr = new Script();
					// The id comes from the editor, not from the reply.
					sr.setId( this.id );
					sr.setTitle( script.getAttribute("title") );
					sr.setScript( script.getAttribute("code") );
					sr.setUserId( Utils.parseInt(script.getAttribute("userId")) );
					// The revision time is parsed with the pattern "yyyy-MM-dd HH:mm:ss".
					sr.setTimeRevision( TimeUtils.convertStringToDate(script.getAttribute("timeRevision"), "yyyy-MM-dd HH:mm:ss") );
					
					return sr;
				}
				catch (Exception ex)
				{
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		}
		
		return null;
	}
	
	
	private void buttonChange( boolean enable )
	{
		saveButton.setEnabled( false );
	}
	
	/**
	 * While the history card is showing, delete acts on a backup entry; otherwise it falls through
	 * to the `BGPanel` default.
	 */
	@Override
	public void deleteItem()
	{
		if (bhPanel.isShowing())
		{
			bhPanel.deleteItem();
			return;
		}

		super.deleteItem();
	}
}
