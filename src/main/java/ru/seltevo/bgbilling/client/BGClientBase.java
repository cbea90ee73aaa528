/*
 * Builds and runs the client's main window. The constructor registers this instance as the shared
 * frame and applies saved UI fonts. init1 loads plugins, calls the jbInit hook and restores window
 * geometry; init2 subscribes to menu refresh events and opens contract tabs listed at startup.
 * auth, auth5 and switchServer call addjustFrame, which fills the menu and toolbar from the chosen
 * DBInfo, sets the title, restores tabs and starts extension executors; a server change is wrapped
 * in plugin OnStop/OnStart hooks. Global hotkeys on the tabbed pane act on the selected tab, and
 * closing runs OnDestroyClient hooks and saves geometry and user config.
 */
package ru.seltevo.bgbilling.client;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.BGFrame;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.ServerCommandWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.about.client.AboutDialog;
import ru.seltevo.bgbilling.client.common.BGClientToolBar;
import ru.seltevo.bgbilling.client.common.BGMenuBar;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.ClosedTabs;
import ru.seltevo.bgbilling.client.event.UpdateMenuTolbarEvent;
import ru.seltevo.bgbilling.client.help.HotKeysDirectory;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractTabbedPane;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnDestroyClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnInitClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStart;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStop;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.LookAndFeelUtils;

/**
 * Класс основного фрейма клиента. Содержит меню и закладки с пользователем
 */
public class BGClientBase extends BGFrame {

	/**
	 * Stays null until getBottomPanel runs, and checkClientVersion uses that to do nothing when
	 * the warning panel was never added.
	 */
	private JPanel bottomPanel = null;

	protected BGMenuBar menuBar;
	protected BGClientToolBar toolBar;
	protected ContractTabbedPane tabbedPane;

	protected DBInfoManager dbInfoManager;
	/**
	 * Set by the constructor to the most recently built instance and read by getFrame and the
	 * static close methods. close dereferences it, so a frame must have been constructed before
	 * close is called.
	 */
	protected static BGClientBase shellFrame;


	// all default UIManager fonts
	protected static Map<String, FontUIResource> defaultUIFontMap = new HashMap<String, FontUIResource>();

	/**
	 * Keys into ClientSetup that getKeystrokeFromUserConfig reads. A value in KeyStroke text form,
	 * such as "ctrl shift N", replaces the built-in Alt combination.
	 */
	private static final String HOT_KEY_GLOBAL_ADD = "hotkey.global.add";
	private static final String HOT_KEY_GLOBAL_EDIT = "hotkey.global.edit";
	private static final String HOT_KEY_GLOBAL_DELETE = "hotkey.global.delete";

	protected BGClientBase() {
		// Assigned first so that getFrame already returns this frame while the rest of startup
		// runs.
		BGClientBase.shellFrame = this;
		// Dialogs opened through JOptionPane.getRootFrame, as in restartShellFrame, get this
		// window as their parent.
		JOptionPane.setRootFrame(this);

		UIManager.put("OptionPane.yesButtonText", "Да");
		UIManager.put("OptionPane.noButtonText", "Нет");
		UIManager.put("OptionPane.cancelButtonText", "Отмена");
		UIManager.put("OptionPane.okButtonText", "Применить");

		// Must be assigned before the font block below, which reads setup.getUserConfig().
		this.setup = ClientSetup.getInstance();

		/*
			Сохранение стандартных шрифтов UIManager
		*/
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		// Copies every FontUIResource default before any saved font is applied, so
		// defaultUIFontMap holds the look-and-feel fonts and not the user's overrides.
		while( keys.hasMoreElements() ){
			Object key = keys.nextElement();
			Object value = UIManager.get (key);

			if(value instanceof FontUIResource){
				defaultUIFontMap.put((String)key , (FontUIResource) value);
			}

		}
		/*
			Получение сохраненных параметров шрифтов
		*/
		String fontConfig = setup.getUserConfig().get("client.ui.fonts");
		//Если сохраненные шрифты заданы - применяем их
		if(fontConfig != null){
			// The config is a JSON array of objects with key, name, style and size. For example,
			// [{"key":"Label.font","name":"Dialog","style":1,"size":14}] installs bold 14-point
			// Dialog for labels, since style 1 is Font.BOLD. Malformed JSON makes org.json throw,
			// and the exception leaves the constructor.
			JSONArray fontArray = new JSONArray(fontConfig);
			for( int index = 0; index < fontArray.length(); index++ ){
				JSONObject json = fontArray.getJSONObject(index);
				UIManager.put (json.getString("key") , new FontUIResource(json.getString("name"), json.getInt("style") , json.getInt("size")));
			}
		}

		dbInfoManager = DBInfoManager.getManager();
	}


	/**
	 * Startup sequence: an optional about dialog stays visible during loading, then plugin
	 * initialisation, a shared XML document and the jbInit hook. If any of these throws, the saved
	 * look and feel is reset to the defaults and an error is shown, but the frame is still laid
	 * out and shown below.
	 */
	protected void init1(boolean showAboutDialog)
	{
		BGDialog dialog = null;
		try {
			if(showAboutDialog) {
				dialog = new AboutDialog(false);
			}

			BGPluginManagerClient.init();
			// Creates a new document with a "data" element and stores it in setup under the key
			// "doc" for other code to fetch.
			Document doc = XMLUtils.newDocument();
			XMLUtils.createElement(doc, "data");
			setup.putObject("doc",doc);
			jbInit();
		} catch (Exception ex) {
			// сброс внешнего вида на значения по умолчанию, требуется перезапуск клиента
			setup.getUserConfig().set(LookAndFeelUtils.class.getName() + ".laf", setup.get("look.and.feel.default", System.getProperty("look.and.feel.default",
							"javax.swing.plaf.metal.MetalLookAndFeel")));
			// Each reset value is looked up in setup first, then in a system property, then in a
			// literal: Metal for the look and feel and an empty string for the theme. The values
			// are written to disk immediately because they take effect only after a restart.
			setup.getUserConfig().set(LookAndFeelUtils.class.getName() + ".lafTheme", setup.get("look.and.feel.default.theme", System.getProperty("look.and.feel.default.theme", "")));
			setup.saveUserConfig();
			ClientUtils.showErrorMessageDialog("При запуске клиента произошла ошибка.\n"
							+"Установлен вид и поведение по умолчанию. Требуется перезапуск.");
		}
		// The about dialog is disposed here whether or not the try block failed.
		if(dialog != null)
			dialog.dispose();

		BGClientInit.init_UncaughtExceptionHandler();

		// Geometry is restored before pack. loadFrameGeometry sets the preferred size to the
		// restored size, so pack keeps that size instead of shrinking the window to fit its
		// contents.
		loadFrameGeometry();
		pack();
		setVisible(true);

		// OnInitClient plugins run only after the frame is visible.
		for( OnInitClient p : BGPluginManagerClient.getManager().getInvokeables(OnInitClient.class, false) )
			p.onInitClient();
	}

	protected void init2() {
		subcribeEvents();

		// URLs are created with handlers looked up in this package, so custom URL schemes resolve
		// to the client's handler classes.
		System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");

		// открытие заданных при запуске закладок на договорах
		List<Integer> contractIdsList = Utils.toIntegerList(System.getProperty("client.start.open.contractIds",
						setup.get("client.start.open.contractIds", null)));
		// The system property wins over the setup value, which is used only as its default. Each
		// listed id opens a contract editor tab in list order.
		for (Integer cid : contractIdsList)
			getTabbedPane().addContractEditorTab(cid);
	}

	/**
	 * Empty hook that init1 calls inside its try block.
	 */
	protected void jbInit() throws Exception {
	}

	/**
	 * Создание и настройка формы программы.
	 * @param showBottomPanel
	 *             добавлять ли панель предупреждения о несоответствии версий.
	 *
	 * @throws Exception
	 *             в случае ошибки.
	 */
	protected void jbInit(boolean showBottomPanel) throws Exception {
		// Construction errors are shown and swallowed, so the layout code after this block runs
		// even if some components were not created.
		try {
			this.menuBar = new BGMenuBar();

			this.toolBar = new BGClientToolBar();
			this.toolBar.setFloatable(false);
			// Hidden until setBarData shows it once server data has been applied.
			this.toolBar.setVisible(false);

			this.tabbedPane = new ContractTabbedPane();

			// Needs menuBar and tabbedPane, which are created just above.
			this.setHotkeys();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}

		// The title must contain ")", because setFrameTitle keeps everything up to the first ")"
		// and appends the firm name after it.
		this.setTitle("BGBillingClient (вер. ???)");
		this.setJMenuBar(this.menuBar);
		// Swing runs the windowClosing listener below before the exit-on-close action, so
		// onShellFrameClosing saves state before the JVM stops.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		this.getContentPane().add(this.tabbedPane, BorderLayout.CENTER);
		if(showBottomPanel){
			// Added hidden; checkClientVersion makes it visible.
			this.getContentPane().add(getBottomPanel(), BorderLayout.SOUTH);
		}

		this.addWindowListener(new WindowAdapter() {

			public void windowClosing(final WindowEvent e) {
				BGClientBase.this.onShellFrameClosing(false);
			}
		});

		this.addWindowFocusListener(new WindowAdapter() {

			@Override
			public void windowGainedFocus(WindowEvent e) {
				// A null opposite window means focus came from outside this application rather
				// than from one of its own dialogs. Only in that case does
				// ServerCommandWorker.doCommands run.
				if( e.getOppositeWindow()==null ){
					ServerCommandWorker.doCommands(BGClientBase.getFrame(), dbInfoManager);
				}
			}

		});
	}


	/**
	 * Процедура выбора сервер. Может быть использована встр. механизм выбора
	 * сервера или свой (например, список площадок).
	 *
	 * @return информация о сервере.
	 */
	public DBInfo auth(DBInfo dbInfo) {
		// Сохранение вкладок и профиля сервера из которого делали logout
		final DBInfo active = this.dbInfoManager.getActiveDBInfo();
		// Saves the open tabs of the server being left. This implementation always returns null.
		if (active != null) {
			this.dbInfoManager.saveTabs(active);
		}

		return null;
	}

	/**
	 * Второй вызов метода auth поскольку на основе полученной конфигурации
	 * нужно показать главную форму.
	 *
	 * @throws Exception
	 *             в случае ошибки.
	 */
	protected DBInfo auth5(DBInfo dbInfo) throws Exception {
		// Fills the frame for the given server first, then starts OnStart plugins, so plugins see
		// the menus, toolbar and tabs already loaded.
		addjustFrame(this.dbInfoManager, dbInfo);

		for( OnStart p : BGPluginManagerClient.getManager().getInvokeables(OnStart.class, false) )
			p.onStart(); // запуск плагинов

		return null;
	}

	/**
	 * @return tabbedPane для контрактных вкладок
	 */
	public ContractTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	/**
	 * Переключение вида формы в зависимости от параметров конфигурации.
	 *
	 * @param dbInfo
	 *            выбранные настройки соединения с сервером.
	 * @throws Exception
	 *             в случае если была ошибка.
	 */
	public void switchServer(DBInfo dbInfo) throws Exception {
		final DBInfo active = this.dbInfoManager.getActiveDBInfo();
		// With the same server key, only the menu, toolbar and time zone are refreshed, and tabs
		// and plugins are left alone. Otherwise plugins are stopped if a server was active, all
		// tabs are removed, the new server becomes active and is laid out, and plugins are started
		// again. dbInfo must be non-null whenever a server is already active.
		if (active != null && active.getDbServerKey().equals(dbInfo.getDbServerKey())) {
			setBarData(dbInfo);
		} else {
			if(this.dbInfoManager.getActiveDBInfo() != null) {
				for( OnStop p : BGPluginManagerClient.getManager().getInvokeables(OnStop.class, false) )
					p.onStop(); //остановка плагинов
			}
			BGPluginManagerClient.getManager().setPluginsOnServer(this.dbInfoManager.getServerPluginSet());

			// Tabs are cleared before setActiveDBInfo and loadTabs so the previous server's tabs
			// do not mix with the new ones.
			getFrame().getTabbedPane().removeAll();

			this.dbInfoManager.setActiveDBInfo(dbInfo);
			addjustFrame(this.dbInfoManager, dbInfo);

			for( OnStart p : BGPluginManagerClient.getManager().getInvokeables(OnStart.class, false) )
				p.onStart(); // запуск плагинов
		}
	}

	/**
	 * With a null dbInfo, time zone, menu and toolbar data are left unchanged, but the toolbar is
	 * still made visible.
	 */
	protected void setBarData(final DBInfo dbInfo) throws Exception {
		if(dbInfo != null)
		{
			// Changes the JVM-wide default time zone to the server's, which affects date handling
			// everywhere in the client.
			TimeZone.setDefault(dbInfo.getTimeZone());
			menuBar.setData(dbInfo.getMenuBarNode());
			toolBar.setToolData(dbInfo.getToolBarNode());
		}
		toolBar.setVisible(true);
		toolBar.repaint();
	}

	/**
	 * subscribeStrongly keeps the anonymous subscriber reachable; a weak subscription could be
	 * garbage collected because nothing else holds it. Each call adds one more subscriber, so this
	 * is called once, from init2.
	 */
	protected void subcribeEvents()	{
		//Обновить меню и панель инструментов с сервера
		EventBus.subscribeStrongly(UpdateMenuTolbarEvent.class,
						new EventSubscriber<UpdateMenuTolbarEvent>() {
							@Override
							public void onEvent(UpdateMenuTolbarEvent e) {
								try {
									// Reloads the active server's menu and toolbar data through
									// the manager before applying it to the bars.
									DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
									DBInfoManager.getManager().setMenuToolBarData(dbInfo);
									setBarData(dbInfo);
								} catch (Exception ex) {
									ClientUtils.showErrorMessageDialog(ex);
								}
							}
						});
	}

	/**
	 * Writes the keys that loadFrameGeometry reads back. They only reach disk when saveUserConfig
	 * is called, as onShellFrameClosing does next.
	 */
	protected void saveFrameGeometry() {
		setup.getUserConfig().set("shellframe_state", String.valueOf(this.getExtendedState()));
		setup.getUserConfig().set("shellframe_x", String.valueOf(getLocation().x));
		setup.getUserConfig().set("shellframe_y", String.valueOf(getLocation().y));
		setup.getUserConfig().set("shellframe_width", String.valueOf(getSize().width));
		setup.getUserConfig().set("shellframe_height", String.valueOf(getSize().height));
	}

	/**
	 * Failure to reach the user service shows an error, and the email then stays null. A null or
	 * blank email leaves dbInfo's stored email unchanged.
	 */
	protected static void loadUserEmail(DBInfo dbInfo) {
		String email = null;
		// получение e-mail текущего пользователя
		try {
			final ClientContext ctx = new ClientContext("kernel", 0, 0, null, null);
			email = ctx.getPort(UserService.class).getCurrentUserEmail();

		} catch( Exception e ){
			ClientUtils.showErrorMessageDialog( e );
		}

		if (Utils.notBlankString( email ))
			dbInfo.setDbServerEmail( email );
	}

	/**
	 * The defaults fill the default screen's usable area minus a padding margin. Each saved value
	 * in the user config overrides its own default.
	 */
	protected void loadFrameGeometry() {
		//Получаем доступ к окружению
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		//Получение данных об устройстве для вывода графических данных - по умолчанию
		GraphicsDevice graphicsDevice = ge.getDefaultScreenDevice();
		//Получение параметров отображения
		DisplayMode displayMode = graphicsDevice.getDisplayMode();
		//Получение размеров отступов системных элементов - по умолчанию
		Insets scrIns = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

		// This loop only logs every screen's mode and insets to stdout; it does not affect the
		// geometry.
		for( GraphicsDevice gd : ge.getScreenDevices() ) {
			//Получение ID устройства
			System.out.println("GraphicsDevice: " + gd.getIDstring() + (gd.equals(graphicsDevice) ? " (default)" : ""));
			//Получение параметров отображения
			DisplayMode dm = gd.getDisplayMode();
			//Получение размеров отступов системных элементов
			Insets si = Toolkit.getDefaultToolkit().getScreenInsets(gd.getDefaultConfiguration());

			System.out.println(String.format("\tDisplayMode: %sx%sx%sx%s", dm.getWidth(), dm.getHeight(), dm.getBitDepth(), dm.getRefreshRate()));
			System.out.println(String.format("\tScreenInsets: top=%s,left=%s,bottom=%s,right=%s", si.top, si.left, si.bottom, si.right));
		}


		System.out.println(String.format("ScreenInsets(def): top=%s,left=%s,bottom=%s,right=%s", scrIns.top, scrIns.left, scrIns.bottom, scrIns.right));


		//Получение разрешения экрана - по умолчанию
		int scr_width = displayMode.getWidth();
		int scr_height = displayMode.getHeight();

		//Корректировочные поправки
		int cor_x = 0;
		int cor_y = 0;
		int cor_width = scr_width;
		int cor_height = scr_height;

		//Изменение параметров
		cor_x += scrIns.left;
		// Usable area is the screen resolution minus the insets on each side. For example, a
		// 1920x1080 screen with a 40-pixel bottom inset gives an origin of 0,0 and a usable area
		// of 1920x1040.
		cor_y += scrIns.top;
		cor_width -= scrIns.left;
		cor_width -= scrIns.right;
		cor_height -= scrIns.bottom;
		cor_height -= scrIns.top;

		//Величина "отступа" от границы экрана
		int padding = BGClientInit.isMacOs() ? 20 : 5;

		// окружения рабочего стола, в которых окно по умолчанию не разворачивается на весь экран
		boolean isMaximizedGlitch = Arrays.asList("gnome-shell", "gnome", "mate").contains(System.getenv("DESKTOP_SESSION"));

		//Параметры по умолчанию
		int default_x = cor_x + padding;
		// Continuing that example with the non-macOS padding of 5, the defaults are x=5, y=5,
		// width 1920-10=1910 and height 1040-10=1030.
		int default_y = cor_y + padding;
		int default_width = cor_width - padding * 2;
		int default_height = cor_height - padding * 2;
		// Maximized is chosen by default only when the toolkit supports it and DESKTOP_SESSION is
		// not one of the listed sessions; otherwise the default is NORMAL.
		int default_state = this.getToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH) && !isMaximizedGlitch ? Frame.MAXIMIZED_BOTH : Frame.NORMAL;

		//Установка параметров
		int x = setup.getUserConfig().getInt("shellframe_x", default_x);
		// Each key falls back on its own. With a saved x and no saved width, the frame keeps the
		// saved x and takes the default width.
		int y = setup.getUserConfig().getInt("shellframe_y", default_y);
		int width = setup.getUserConfig().getInt("shellframe_width", default_width);
		int height = setup.getUserConfig().getInt("shellframe_height", default_height);
		int state = setup.getUserConfig().getInt("shellframe_state", default_state);

		// On macOS a saved maximized state discards the saved bounds in favour of the padded
		// defaults.
		if (BGClientInit.isMacOs() && state == Frame.MAXIMIZED_BOTH) {
			x = default_x;
			y = default_y;
			width = default_width;
			height = default_height;
		}

		//Расположение фрейма на экране
		this.setLocation(x, y);
		//Изменение размеров главной формы
		this.setSize(new Dimension(width, height));
		//Установка сохраненных настроечных данных для главной формы
		this.setPreferredSize(this.getSize());

		// The saved or default state is applied after the bounds are set.
		this.setExtendedState(state);
	}

	/**
	 * @return текущий экземпляр фрейма
	 */
	public static BGClientBase getFrame() {
		return shellFrame;
	}

	/**
	 * Order: OnDestroyClient plugins first, then geometry is copied into the user config, and
	 * finally the config is written to disk.
	 */
	protected void onShellFrameClosing(boolean update) {
		for( OnDestroyClient p : BGPluginManagerClient.getManager().getInvokeables(OnDestroyClient.class, false) )
			p.onDestroyClient();

	 	saveFrameGeometry();
		ClientSetup.getInstance().saveUserConfig();
	}

	/**
	 * регистрация горячих клавиш
	 */
	protected void setHotkeys() {
		// Menu keystrokes are bound to the root pane before the tab-level bindings below are
		// added.
		BGSwingUtilites.bindMenuKeyStrokes(getRootPane(), menuBar, tabbedPane);

		KeyStroke keyStroke = null;
		ActionMap actionMap = tabbedPane.getActionMap();
		// WHEN_IN_FOCUSED_WINDOW lets these keys fire wherever focus is inside this window, not
		// only when the tabbed pane has focus.
		InputMap inputMap = tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		/**
		 * Глобальный хоткей для функции "Добавить" или "New" на активном табе.
		 */
		Action addAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				// A BGTabPanel gets newItem directly. Any other non-null selected tab is cast to
				// BGUTabPanel and receives the action name "new", so every selectable tab must be
				// one of these two types.
				Component selectedTab = tabbedPane.getSelectedTab();
				if( selectedTab!=null ){
					if( selectedTab instanceof BGTabPanel ){
						((BGTabPanel) selectedTab).newItem();
					} else {
						((BGUTabPanel)selectedTab).performAction("new");
					}
				}
			}
		};
		// Alt+N unless the user config supplies a keystroke under HOT_KEY_GLOBAL_ADD.
		keyStroke = getKeystrokeFromUserConfig(HOT_KEY_GLOBAL_ADD, KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_DOWN_MASK));
		inputMap.put(keyStroke, "global.add");
		actionMap.put("global.add", addAction);


		/**
		 * Глобальный хоткей для функции "Изменить" или "Edit" на активном табе.
		 */
		Action editAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				Component selectedTab = tabbedPane.getSelectedTab();
				if( selectedTab!=null ){
					if( selectedTab instanceof BGTabPanel ){
						((BGTabPanel) selectedTab).editItem();
					}else{
						((BGUTabPanel) selectedTab).performAction("edit");
					}
				}
			}
		};
		keyStroke = getKeystrokeFromUserConfig(HOT_KEY_GLOBAL_EDIT, KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK));
		inputMap.put(keyStroke, "global.edit");
		actionMap.put("global.edit", editAction);


		/**
		 * Глобальный хоткей для функции "Удалить" или "Delete" на активном табе.
		 */
		Action deleteAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				Component selectedTab = tabbedPane.getSelectedTab();
				if( selectedTab!=null ){
					if( selectedTab instanceof BGTabPanel ){
						((BGTabPanel)selectedTab).deleteItem();
					}else{
						((BGUTabPanel) selectedTab).performAction("delete");
					}
				}
			}
		};
		keyStroke = getKeystrokeFromUserConfig(HOT_KEY_GLOBAL_DELETE, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK));
		inputMap.put(keyStroke, "global.delete");
		actionMap.put("global.delete", deleteAction);

		// keyStroke now holds the search shortcut returned by ClientUtils, and the UIManager loop
		// below reuses it.
		keyStroke = ClientUtils.setShortCodeForSearchOfClasses(actionMap, inputMap, tabbedPane);



		// The keystroke's own string serves as the action name, which links the input map entry to
		// the action map entry.
		KeyStroke switchTabToLeft = KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK );
		inputMap.put(switchTabToLeft,switchTabToLeft.toString());
		actionMap.put(switchTabToLeft.toString(), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				switchTab(true);
			}
		});

		KeyStroke switchTabToRight = KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK );
		inputMap.put(switchTabToRight,switchTabToRight.toString());
		actionMap.put(switchTabToRight.toString(), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				switchTab(false);
			}
		});

		// Only input entries are added for these three keys, so they act only if tabbedPane's
		// action map holds these action names.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.ALT_DOWN_MASK), "tab.switch.prev");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK), "tab.switch.next");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.ALT_DOWN_MASK), "tab.close");

		// CTRL_DOWN_MASK and SHIFT_DOWN_MASK are separate bits, so adding them gives the same
		// value as a bitwise OR.
		KeyStroke openLastClosedTab = KeyStroke.getKeyStroke( KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK );
		inputMap.put(openLastClosedTab,openLastClosedTab.toString());
		actionMap.put(openLastClosedTab.toString(), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ClosedTabs.getInstance().openLastClosedTab();
			}
		});

		KeyStroke openLastClosedTabsDialog = KeyStroke.getKeyStroke( KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK );
		inputMap.put(openLastClosedTabsDialog,openLastClosedTabsDialog.toString());
		actionMap.put(openLastClosedTabsDialog.toString(), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ClosedTabs.getInstance().showClosedTabsDialog();
			}
		});

		KeyStroke showHotKeysDialog = KeyStroke.getKeyStroke( KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK );
		inputMap.put(showHotKeysDialog,showHotKeysDialog.toString());
		actionMap.put(showHotKeysDialog.toString(), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new HotKeysDirectory().actionPerformed(e);
			}
		});

		//Перечисление всех Key & Value UIManager
		for ( final Map.Entry<Object, Object> entry : UIManager.getLookAndFeelDefaults().entrySet() )
		{
			//Если совпадает строка, сохраняем в ключ
			if( entry.getKey().toString().lastIndexOf( "focusInputMap" ) > -1 && entry.getKey().toString().lastIndexOf( "focusInputMap." ) == -1 )
			{
				// Takes keys containing "focusInputMap" but not "focusInputMap.". For example,
				// "TextField.focusInputMap" is included and "TextField.focusInputMap.RightToLeft"
				// is not. In each selected map, the search keystroke is mapped to its own string.
				final InputMap map = ( InputMap ) UIManager.get( entry.getKey() );
				if ( map != null )
				{
					map.put( keyStroke , keyStroke.toString() );
				}
			}
		}
		if( BGClientInit.isMacOs() ){ // под MacOS привязка сочетаний с Cmd к действиям copy/paste/cut/select-all и перемещения курсора в текстовых компонентах
			InputMap[] imMass = {(InputMap)UIManager.get("TextField.focusInputMap"),
					(InputMap)UIManager.get("TextArea.focusInputMap"),
					(InputMap)UIManager.get("TextPane.focusInputMap"),
					(InputMap)UIManager.get("EditorPane.focusInputMap"),
					(InputMap)UIManager.get("PasswordField.focusInputMap")};
			for (InputMap map : imMass) {
				// The menu shortcut mask is Cmd on macOS, so these bindings add Cmd combinations
				// to the text components' focus maps.
				int modif = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

				// A look and feel may lack some of these maps; missing ones are skipped.
				if (map != null ) {
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, modif), "copy-to-clipboard");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, modif), "paste-from-clipboard");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, modif), "cut-to-clipboard");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, modif), "select-all");

					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,  modif), "caret-begin-line");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, modif), "caret-end-line");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,    modif), "caret-begin");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,  modif), "caret-end");

					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,  modif | KeyEvent.SHIFT_DOWN_MASK), "selection-begin-line");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, modif | KeyEvent.SHIFT_DOWN_MASK), "selection-end-line");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,    modif | KeyEvent.SHIFT_DOWN_MASK), "selection-begin");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,  modif | KeyEvent.SHIFT_DOWN_MASK), "selection-end");
				}
			}
		}
	}

	/**
	 * Moves by one position in getTabList and uses that list position as the pane index, so the
	 * list order must match the pane's tab order. With three tabs and the first selected, left
	 * does nothing and right selects index 1. If the selected tab is not in the list, indexOf
	 * gives -1, so right selects index 0.
	 */
	private void switchTab(boolean toLeft){
		JPanel selectedTab = (JPanel)tabbedPane.getSelectedTab();
		if( selectedTab!=null ){
			List<JPanel> tabs = tabbedPane.getTabList();
			int selectedIndex = tabs.indexOf(selectedTab);
			JPanel newTab = null;
			if (toLeft && selectedIndex-1>=0){
				selectedIndex-=1;
				newTab = tabs.get(selectedIndex);
			} else if (!toLeft && selectedIndex+1<tabs.size()){
				selectedIndex+=1;
				newTab = tabs.get(selectedIndex);
			}
			if (newTab!=null){
				tabbedPane.setSelectedIndex(selectedIndex);
				tabbedPane.revalidate();
				tabbedPane.repaint();
			}
		}
	}

	/**
	 * An unparsable config string makes KeyStroke.getKeyStroke return null, and that null is
	 * returned instead of the default.
	 */
	protected static KeyStroke getKeystrokeFromUserConfig(String key, KeyStroke defaultKeyStroke)
	{
		KeyStroke keyStroke = defaultKeyStroke;
		String conf = ClientSetup.getInstance().get(key, "");
		if (Utils.notBlankString(conf)) {
			keyStroke = KeyStroke.getKeyStroke(conf);
		}
		return keyStroke;
	}

	/**
	 * Keeps the title up to and including the first ")" and appends the firm title. For example,
	 * "Client (v. 1) Old" becomes "Client (v. 1) New". A null dbInfo leaves a trailing space, and
	 * with no ")" after the first character the title is left unchanged.
	 */
	protected void setFrameTitle(DBInfo dbInfo) {
		String frameTitle = this.getTitle();
		int pos = frameTitle.indexOf(")");
		if (pos > 0)
			this.setTitle(frameTitle.substring(0, pos + 1) + " " +
					(dbInfo != null ? dbInfo.getFirmTitle() : ""));
	}

	/**
	 * Applies the bars and title, restores the server's saved tabs, then starts extension tasks.
	 * switchServer and auth5 both run this before starting plugins.
	 */
	protected void addjustFrame(DBInfoManager dbInfoManager, DBInfo dbInfo) throws Exception {
		setBarData(dbInfo);
		setFrameTitle(dbInfo);

		// отображение вкладок
		dbInfoManager.loadTabs(dbInfo);

		//! запуск механизма расширений
		for (final BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions(BGClientBase.class.getCanonicalName(), false)) {
			try {
				for (final Element element : XMLUtils.elements(extension.getElement().getChildNodes())) {
					// Each executorService element names a class that must have a public
					// no-argument constructor and implement Runnable. One instance is submitted to
					// a new pool of nThreads threads, with 1 as the fallback. A failure is shown
					// for that element, and the remaining elements and extensions still run.
					if ("executorService".equals(element.getNodeName())) {
						final String className = XMLUtils.getAttribute(element, "className", null);
						if (className != null) {
							try {
								final Object object = Class.forName(className).getConstructor().newInstance();

								final int nThreads = Utils.parseInt(XMLUtils.getAttribute(element, "nThreads", "1"), 1);
								final ExecutorService messageForUserExecutorService = Executors.newFixedThreadPool(nThreads);

								messageForUserExecutorService.submit((Runnable) object);
							} catch (Exception ex) {
								ClientUtils.showErrorMessageDialog("Ошибка! " + ex.getMessage());
							}
						}
					}
				}
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	/**
	 * Shows the message, then closes with update=true, which saves state and exits the JVM.
	 */
	protected static void restartShellFrame() {
		JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
				"Произошло обновление клиента, необходима  перезагрузка клиента.",
				"Сообщение", JOptionPane.ERROR_MESSAGE);
		BGClientBase.close(true);
	}

	public static void close()
	{
		BGClientBase.close( false );
	}

	/**
	 * Закрытие клиентского приложения.
	 * @param update true если это рестарт для последующего обновления.
	 */
	public static void close(boolean update)
	{
		// Runs the closing hooks and then exits with status 0, for a restart as well as a plain
		// close.
		shellFrame.onShellFrameClosing(update);
		System.exit(0);
	}

	/**
	 * Each call builds a new hidden panel and stores it in bottomPanel, replacing any earlier one.
	 * The HTML wrapper lets the long label text wrap.
	 */
	protected JPanel getBottomPanel(){
		JLabel label = new JLabel("<html>ВНИМАНИЕ! Версия клиентского ПО не соответствует текущей версии сервера. Рекомендуется перезагрузить клиент.</html>");
		label.setFont( new Font("Dialog", Font.BOLD, 17));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setForeground(Color.WHITE);
		JButton quitButton = new JButton("Выйти из клиента");
		quitButton.addActionListener( (e) -> BGClientBase.close());

		bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.setVisible(false);
		bottomPanel.setBackground(Color.RED);
		// The label in column 0 takes all extra width (weightx 1) and fills horizontally; the
		// button in column 1 keeps its natural size.
		bottomPanel.add(label, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 50, 15, 50), 0, 0));
		bottomPanel.add(quitButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 50, 15, 50), 0, 0));
		return bottomPanel;
	}

	public void checkClientVersion(String serverVersion){
		String clientVersion = BGClientInit.getClientVersion();

		// Shown only when the client version is non-empty, the panel exists and is still hidden,
		// and the versions differ; a null serverVersion counts as different. Nothing here hides
		// the panel again.
		if( Utils.notEmptyString( clientVersion) && bottomPanel!=null && ! bottomPanel.isVisible() && ! clientVersion.equals(serverVersion) ){
			bottomPanel.setVisible(true);
		}
	}

	/**
	 * Returns the shared static map itself, so changes made by a caller are seen by every user of
	 * it.
	 */
	public Map<String, FontUIResource> getDefaultUIFontMap() {
		return defaultUIFontMap;
	}
}
