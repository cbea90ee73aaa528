/*
 * Runs a Swing launcher that keeps a list of billing server profiles, lets the user add, edit,
 * delete and mark them as favorites, and then starts the desktop client for the chosen profile in
 * a separate JVM. The frame holds shared state that every handler reads: `dbInfo` is the current
 * profile, `editMode` and `runMode` say which stage the form is in, and `currentVMArgs` holds that
 * profile's extra JVM options. Pressing Run validates the form, persists the profile list and
 * starts a `Loader` thread. `Loader` authenticates against the server's `clientUpdate` URL,
 * downloads and SHA-256-checks missing jar libraries into a per-user cache, and prunes stale cache
 * entries. It then builds the `java` command line and launches the client, redirecting the child's
 * output to a log file.
 */
package ru.seltevo.bgbilling.client.runner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.seltevo.bgbilling.client.runner.json.JSONArray;
import ru.seltevo.bgbilling.client.runner.json.JSONObject;

/**
 * The window lets the user pick a profile and launch the client for it; `getDbInfo()` reports the
 * profile in use and is null after Cancel closes the window.
 */
public class BGClientRunner extends JFrame {
	private static final String OS_NAME_LINUX = "linux";
	private static final String OS_NAME_BSD = "bsd";
	private static final String OS_NAME_MAC_OS = "mac os";
	private static final String OS_NAME_WINDOWS = "windows";

	private static final String ACTION_COMMAND_EDIT = "edit";
	private static final String ACTION_COMMAND_DELETE = "delete";
	private static final String ACTION_COMMAND_ADD_TO_FAVORITE = "addToFavorite";
	private static final String ACTION_COMMAND_DELETE_FROM_FAVORITE = "deleteFromFavorite";

	private static final String FRAME_ICON = "/img/bg.png";

	/**
	 * Working copy of the selected profile's VM arguments. `VMArgumentsDialog` edits it,
	 * `SaveButtonAction` stores it in the profile, and `Loader` splits it into command-line
	 * arguments, so unsaved edits still apply to the next launch.
	 */
	private String currentVMArgs = "";
	/**
	 * True while a profile's fields are editable (a new server or the Edit menu item); it makes
	 * Cancel leave edit mode instead of closing the window.
	 */
	private boolean editMode = false;
	/**
	 * True while a `Loader` is working; it locks the list and credentials, and Cancel's second
	 * branch clears it.
	 */
	private boolean runMode = false;
	private JButton runButton = null;
	private JPopupMenu popupMenu = null;

	private BGClientRunnerDbInfo dbInfo = null;
	private final JLabel infoLabel = new JLabel("");
	private FavoriteModeButton allModeButton = null;
	private FavoriteModeButton favoriteModeButton = null;
	/**
	 * Shared size for every `RunnerTextField` and `RunnerPasswordField`. Instance initializers run
	 * in textual order, so this field must stay above the field declarations that construct those
	 * components, or they would read null.
	 */
	private Dimension dimension = new Dimension(50, 26);
	private JList<BGClientRunnerDbInfo> list = new JList<>();
	private RunnerTextField serverTitle = new RunnerTextField();
	private RunnerTextField serverURL = new RunnerTextField();
	private RunnerJavaHomeField serverJavaHome = new RunnerJavaHomeField();
	private RunnerTextField serverLogin = new RunnerTextField(14);
	private RunnerTextField serverProxyHost = new RunnerTextField(23);
	private RunnerTextField serverProxyPort = new RunnerTextField(5);
	private RunnerTextField serverDebugMax = new RunnerTextField(5);
	private RunnerPasswordField serverPassword = new RunnerPasswordField(14);
	private JLabel serverPasswordEye = new JLabel("\uD83D\uDC41" /* эмодзи: 👁 (глаз) */);
	private JCheckBox serverDebug = new JCheckBox("режим отладки");
	private JCheckBox serverSaveAccount = new JCheckBox("запомнить логин и пароль");
	private JCheckBox serverFavorite = new JCheckBox("избранный");
	private ButtonGroup favoriteButtonGroup = new ButtonGroup();
	/**
	 * Kept as a field so that `setServersList` can detach and reattach the very same listener
	 * instance around a model swap.
	 */
	private ServersListSelectionListener listSelectionListener = new ServersListSelectionListener();
	private RunButtonAction runButtonAction = new RunButtonAction("Войти");
	private SaveButtonAction saveButtonAction = new SaveButtonAction("Сохранить");
	private CancelButtonAction cancelButtonAction = new CancelButtonAction("Отмена");
	private VMArgumentsButtonAction argumentsButtonAction = new VMArgumentsButtonAction();
	private BGClientRunnerDbInfoManager dbInfoManager = BGClientRunnerDbInfoManager.getManager();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private JMenuItem addFavMenuItem = null;
	private JMenuItem deleteFavMenuItem = null;
	private SettingsButtonAction settingsButtonAction = new SettingsButtonAction();

	/**
	 * Uses the default profile unless an `autostart=` argument names another one.
	 */
	public BGClientRunner(String[] args) {
		this(args, null);
	}

	/**
	 * The profile is chosen in priority order: an `autostart=` argument, then the `dbInfo`
	 * parameter, then the manager's default key. With `autostart=default` the default key is
	 * looked up, and `autostart=abc` looks up key `abc`. If several `autostart=` arguments appear,
	 * the last one wins.
	 */
	public BGClientRunner(String[] args, BGClientRunnerDbInfo dbInfo) {
		// Makes every dialog that is parented with `JOptionPane.getRootFrame()` open over this
		// window.
		JOptionPane.setRootFrame(this);
		BGClientRunnerDbInfo autostartDbInfo = null;
		for (String arg : args) {
			// The prefix `autostart=` is 10 characters long, so `substring(10)` yields the server
			// key that follows it.
			if (arg.startsWith("autostart=")) {
				String serverKey = arg.substring(10);
				if (serverKey.equals("default")) {
					serverKey = dbInfoManager.getDefaultServerKey();
				}
				autostartDbInfo = dbInfoManager.getBGClientRunnerDbInfo(serverKey);
			}
		}
		this.dbInfo = autostartDbInfo != null ? autostartDbInfo : dbInfo != null ? dbInfo
				: dbInfoManager.getBGClientRunnerDbInfo(dbInfoManager.getDefaultServerKey());
		setTitle("BGBilling Runner: Выбор сервера биллинга");
		// The title-bar close button does not dispose the frame by itself; the Cancel action
		// closes the window in its last branch.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The panels must be built first: `setCurrentMode` needs the radio buttons in
		// `favoriteButtonGroup`, and `setServersList` reaches `setEditMode`, which uses
		// `allModeButton`, `favoriteModeButton` and `runButton`.
		add(getMainPanel());
		pack();
		setResizable(false);
		setLocationRelativeTo(null);
		// Selects the radio button that matches the stored list mode; if no button's action
		// command matches, the "all" button keeps the selection it was created with.
		setCurrentMode();
		setServersList();
		// Escape is routed to the same action as the Cancel button, so it steps back from edit
		// mode, then from run mode, and finally closes the window.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		getRootPane().getActionMap().put("ESCAPE", cancelButtonAction);
		// Autostart runs only after `setServersList` has selected the profile, because the
		// selection listener is what fills the login and password fields that `doLoad` validates.
		if (autostartDbInfo != null) {
			runButtonAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
		}
		// The icon is optional; when the resource is absent the frame keeps the default icon.
		// `AboutAction` later reuses this image.
		URL url = BGClientRunner.class.getResource(FRAME_ICON);
		if (url != null) {
			setIconImage(getToolkit().createImage(url));
		}
	}

	/**
	 * Lays out the server list on the left and the detail form on the right, with the button row
	 * spanning both columns underneath.
	 */
	private JPanel getMainPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getServersPanel(), new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 15, 5, 5), 0, 0));
		panel.add(getServerPanel(), new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 15), 0, 0));
		panel.add(getButtonPanel(), new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 15, 15, 15), 0, 0));
		return panel;
	}

	/**
	 * Builds the scrollable list with mouse handling and the all/favorite switch beneath it.
	 */
	private JPanel getServersPanel() {
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				// The popup opens only on a right-click over the row that is already selected, and
				// never on index 0, which always holds the "new server" placeholder that cannot be
				// edited or deleted.
				if (!list.isSelectionEmpty() && SwingUtilities.isRightMouseButton(mouseEvent)
						&& list.locationToIndex(mouseEvent.getPoint()) == list.getSelectedIndex() && list.getSelectedIndex() > 0) {
					JPopupMenu popupMenu = getPopupMenu();
					BGClientRunnerDbInfo dbInfo = list.getSelectedValue();
					addFavMenuItem.setEnabled(!dbInfo.isFavorite());
					deleteFavMenuItem.setEnabled(dbInfo.isFavorite());
					popupMenu.show(list, mouseEvent.getX(), mouseEvent.getY());
				} else if (!list.isSelectionEmpty() && mouseEvent.getClickCount() == 2) {
					// A double-click clicks the main button, which is Run unless edit mode has
					// swapped in the Save action.
					runButton.doClick();
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(list);
		Dimension dimension = new Dimension(240, 320);
		scrollPane.setMinimumSize(dimension);
		scrollPane.setPreferredSize(dimension);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 3, 5));
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder(" Список серверов "));
		panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(getServersFavoritePanel(), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		return panel;
	}

	/**
	 * Each radio button carries the mode string `all` or `favorite` as its action command. A click
	 * persists the new mode right away and rebuilds the list with the new filter.
	 */
	private JPanel getServersFavoritePanel() {
		ActionListener favoriteActionListener = e -> {
			dbInfoManager.setServersListMode(favoriteButtonGroup.getSelection().getActionCommand());
			saveServersConfig();
			setServersList();
		};
		allModeButton = new FavoriteModeButton("все", "all", true, favoriteButtonGroup, favoriteActionListener);
		favoriteModeButton = new FavoriteModeButton("избранные", "favorite", false, favoriteButtonGroup, favoriteActionListener);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		panel.add(allModeButton);
		panel.add(favoriteModeButton);
		return panel;
	}

	/**
	 * Fields are stacked in one column, with `gridy++` giving each one its own row.
	 */
	private JPanel getServerPanel() {
		JPanel extendServerParamPanel = getExtendServerParamPanel();
		JPanel panel = new JPanel(new GridBagLayout());
		int gridy = 0;
		panel.add(new JLabel("Название:"), new GridBagConstraints(0, gridy++, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(serverTitle, new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(new JLabel("Сервер:"), new GridBagConstraints(0, gridy++, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		panel.add(serverURL, new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(getLoginPasswordPanel(), new GridBagConstraints(0, gridy++, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		panel.add(serverSaveAccount, new GridBagConstraints(0, gridy++, 3, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));
		serverSaveAccount.setToolTipText(
				"Сохранение аккаунта для последующего входа для этого сервера (пароль может не сохраняться, если запрещено на сервере)");
		panel.add(new AddServerParamLabel(extendServerParamPanel), new GridBagConstraints(0, gridy++, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		panel.add(extendServerParamPanel, new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		// This empty box is the only row with vertical weight, so it takes up spare height and
		// keeps the fields pinned to the top.
		panel.add(Box.createVerticalBox(), new GridBagConstraints(0, gridy++, 1, 1, 1, 1, GridBagConstraints.NORTH,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		return panel;
	}

	/**
	 * The login and password sit side by side, with the eye label to the right of the password.
	 */
	private JPanel getLoginPasswordPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Логин:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 3), 0, 0));
		panel.add(new JLabel("Пароль:"), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 3, 0, 0), 0, 0));
		panel.add(serverLogin, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 3), 0, 0));
		panel.add(serverPassword, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 3, 0, 0), 0, 0));
		panel.add(serverPasswordEye, new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 3, 0, 0), 0, 0));
		// Hovering over the eye shows the password in plain text, and leaving the eye hides it
		// again.
		serverPasswordEye.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				serverPassword.setMasked(true);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				serverPassword.setMasked(false);
			}
		});
		return panel;
	}

	/**
	 * Builds the hidden "extended" block: Java home, proxy, favorite flag and debug options.
	 */
	private JPanel getExtendServerParamPanel() {
		serverFavorite.addActionListener(e -> {
			BGClientRunnerDbInfo dbInfo = list.getSelectedValue();
			// The checkbox writes through and saves only for stored profiles. For the placeholder
			// (null key) the value is read later by `SaveButtonAction`.
			if (dbInfo == null || dbInfo.getDbServerKey() == null) {
				return;
			}
			dbInfo.setFavorite(serverFavorite.isSelected());
			saveServersConfig();
		});
		int gridy = 0;
		JPanel panel = new JPanel(new GridBagLayout());
		// Starts hidden; `AddServerParamLabel` toggles its visibility.
		panel.setVisible(false);
		panel.add(new JLabel("Java Home:"), new GridBagConstraints(0, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 0), 0, 0));
		panel.add(serverJavaHome, new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(new JLabel("Адрес прокси сервера:"), new GridBagConstraints(0, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		panel.add(getProxyPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(serverFavorite, new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(getDebugPanel(), new GridBagConstraints(0, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		return panel;
	}

	/**
	 * The debug length field starts at 1500, the same value `Loader` falls back to when the text
	 * is not an integer.
	 */
	private JPanel getDebugPanel() {
		serverDebugMax.setText("1500");
		serverDebugMax.setToolTipText("максимальная длина запросов, по умолчанию 1500");
		serverDebugMax.setHorizontalAlignment(SwingConstants.CENTER);
		serverDebug.setToolTipText("включает доп.параметры отладки обмена с сервером");
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(serverDebug, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(serverDebugMax, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));
		panel.add(new JButton(argumentsButtonAction), new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		return panel;
	}

	private JPanel getProxyPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(serverProxyHost, new GridBagConstraints(0, 0, 1, 1, 0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(new JLabel(" : "), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(serverProxyPort, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		return panel;
	}

	/**
	 * Assigns `runButton` here; `setEditMode` later swaps its action between Run and Save without
	 * rebuilding the panel.
	 */
	private JPanel getButtonPanel() {
		runButton = new JButton(runButtonAction);
		JButton settingsButton = new JButton(settingsButtonAction);
		Insets margin = settingsButton.getMargin();
		// Narrows only the gear button's left and right margins so that the single-glyph button
		// stays compact.
		settingsButton.setMargin(new Insets(margin.top, 2, margin.bottom, 2));
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(settingsButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));
		panel.add(infoLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(runButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 20, 0, 5), 0, 0));
		panel.add(new JButton(cancelButtonAction), new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		return panel;
	}

	/**
	 * Rebuilds the list model from the manager and then reselects `dbInfo`. Index 0 is always a
	 * fresh placeholder with a null key, and selecting it puts the form into edit mode for a new
	 * server.
	 */
	private void setServersList() {
		List<BGClientRunnerDbInfo> dBInfoList = new ArrayList<>();
		List<BGClientRunnerDbInfo> allList = new ArrayList<>(dbInfoManager.getInfoLists());
		// Only the exact mode `favorite` filters the list; any other value shows every profile.
		if ("favorite".equals(dbInfoManager.getServersListMode())) {
			dBInfoList.addAll(allList.stream().filter(w -> w.isFavorite()).collect(Collectors.toList()));
		} else {
			dBInfoList.addAll(allList);
		}
		BGClientRunnerDbInfo newDbInfo = new BGClientRunnerDbInfo();
		newDbInfo.setDbServerTitle("< Новый сервер >");
		DefaultListModel<BGClientRunnerDbInfo> defaultListModel = new DefaultListModel<>();
		defaultListModel.addElement(newDbInfo);
		for (BGClientRunnerDbInfo dbInfo : dBInfoList) {
			defaultListModel.addElement(dbInfo);
		}
		// The listener is detached while the model is replaced so that the interim empty selection
		// does not overwrite `dbInfo` with null. `setServerData` then runs with no selection and
		// blanks the form.
		list.removeListSelectionListener(listSelectionListener);
		list.setModel(defaultListModel);
		setServerData();
		list.addListSelectionListener(listSelectionListener);
		// Reattaching first means this selection fires the listener, which fills the form and sets
		// `dbInfo`. If `dbInfo` is not in the filtered model, nothing is selected, the form stays
		// blank and Run stays disabled.
		list.setSelectedValue(dbInfo, true);
	}

	/**
	 * Copies the selected profile into the form, or clears the form when nothing is selected, and
	 * enables Run only when there is a selection.
	 */
	private void setServerData() {
		BGClientRunnerDbInfo dbInfo = list.getSelectedValue();
		if (dbInfo != null) {
			serverTitle.setText(dbInfo.getDbServerTitle());
			serverURL.setText(dbInfo.getDbServerURL());
			serverLogin.setText(dbInfo.getDbServerLogin());
			serverPassword.setText(dbInfo.getDbServerPassword());
			serverJavaHome.setText(dbInfo.getDbServerJavaHome());
			serverProxyHost.setText(dbInfo.getDbServerProxyHost());
			serverProxyPort.setText(dbInfo.getDbServerProxyPort());
			serverSaveAccount.setSelected(dbInfo.isSaveAccount());
			serverFavorite.setSelected(dbInfo.isFavorite());
			currentVMArgs = dbInfo.getDbServerVMArgs();
			// A null key marks the placeholder entry, so selecting it opens edit mode for entering
			// a new server.
			setEditMode(dbInfo.getDbServerKey() == null);
		} else {
			serverTitle.setText("");
			serverURL.setText("");
			serverLogin.setText("");
			serverPassword.setText("");
			serverJavaHome.setText("");
			serverProxyHost.setText("");
			serverProxyPort.setText("");
			serverSaveAccount.setSelected(false);
			serverFavorite.setSelected(false);
			currentVMArgs = "";
			setEditMode(false);
		}
		runButtonAction.setEnabled(dbInfo != null);
		// The eye is shown only when the loaded profile has no password. A password restored from
		// the saved config therefore cannot be revealed by hovering.
		serverPasswordEye.setVisible(serverPassword.getPassword().length == 0);
	}

	/**
	 * Syncs the radio buttons with the mode stored in the manager; it is called once, at
	 * construction.
	 */
	private void setCurrentMode() {
		String currentMode = dbInfoManager.getServersListMode();
		Enumeration<AbstractButton> enumeration = favoriteButtonGroup.getElements();
		while (enumeration.hasMoreElements()) {
			AbstractButton abstractButton = enumeration.nextElement();
			if (currentMode.equals(abstractButton.getActionCommand())) {
				abstractButton.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Persists the whole profile list together with the default key, the list mode and the any-SSL
	 * flag, so each change rewrites the full configuration.
	 */
	private void saveServersConfig() {
		BGClientRunnerUtil.saveServersConfig(dbInfoManager.getInfoLists(), dbInfoManager.getDefaultServerKey(), dbInfoManager.getServersListMode(),
				dbInfoManager.isAnySSL());
	}

	/**
	 * Editing locks the list and the mode buttons so that the selection cannot change while fields
	 * are half-filled, and it swaps the main button to Save. Login, password and the save-account
	 * checkbox stay editable in both modes.
	 */
	private void setEditMode(boolean editMode) {
		this.editMode = editMode;
		serverTitle.setEnabled(editMode);
		serverURL.setEnabled(editMode);
		serverJavaHome.setEnabled(editMode);
		serverProxyHost.setEnabled(editMode);
		serverProxyPort.setEnabled(editMode);
		serverFavorite.setEnabled(editMode);
		list.setEnabled(!editMode);
		allModeButton.setEnabled(!editMode);
		favoriteModeButton.setEnabled(!editMode);
		runButton.setAction(editMode ? saveButtonAction : runButtonAction);
	}

	/**
	 * Locks selection and credentials while a `Loader` runs; Cancel or any `Loader` failure calls
	 * this with false.
	 */
	private void setRunMode(boolean runMode) {
		this.runMode = runMode;
		list.setEnabled(!runMode);
		allModeButton.setEnabled(!runMode);
		favoriteModeButton.setEnabled(!runMode);
		serverLogin.setEditable(!runMode);
		serverPassword.setEditable(!runMode);
		runButton.setEnabled(!runMode);
	}

	/**
	 * `Loader` calls this from its own thread, so off the event thread the update is queued with
	 * `invokeLater`.
	 */
	private void setInfoLabelText(final String text) {
		if (SwingUtilities.isEventDispatchThread()) {
			infoLabel.setText(text);
		} else {
			SwingUtilities.invokeLater(() -> infoLabel.setText(text));
		}
	}

	public BGClientRunnerDbInfo getDbInfo() {
		return this.dbInfo;
	}

	/**
	 * Passing null falls back to the manager's default profile; if that is also absent, the list
	 * selection is cleared.
	 */
	public void setDbInfo(BGClientRunnerDbInfo dbInfo) {
		if (dbInfo == null) {
			dbInfo = dbInfoManager.getBGClientRunnerDbInfo(dbInfoManager.getDefaultServerKey());
		}
		this.dbInfo = dbInfo;
		if (dbInfo == null) {
			list.clearSelection();
		} else {
			list.setSelectedValue(dbInfo, true);
		}
	}

	/**
	 * The popup is created lazily on first use. `addFavMenuItem` and `deleteFavMenuItem` are
	 * assigned only here, which is why the mouse handler calls this before toggling them.
	 */
	private JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			ActionListener actionListener = e -> {
				String actionCommand = e.getActionCommand();
				if (ACTION_COMMAND_EDIT.equals(actionCommand)) {
					setEditMode(true);
				} else if (ACTION_COMMAND_DELETE.equals(actionCommand)) {
					if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить выбранный сервер?", "Запрос",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
						// After a delete, `dbInfo` is set to null so the rebuilt list selects
						// nothing instead of the removed profile.
						dbInfoManager.removeServer(list.getSelectedValue());
						dbInfo = null;
						setServersList();
					}
				} else if (ACTION_COMMAND_ADD_TO_FAVORITE.equals(actionCommand) || ACTION_COMMAND_DELETE_FROM_FAVORITE.equals(actionCommand)) {
					// Both favorite commands share this branch; the flag becomes true only for the
					// add command. In favorite mode, removing a profile from favorites makes it
					// vanish from the rebuilt list.
					list.getSelectedValue().setFavorite(ACTION_COMMAND_ADD_TO_FAVORITE.equals(actionCommand));
					saveServersConfig();
					setServersList();
				}
			};
			popupMenu = new JPopupMenu();
			JMenuItem menuItem = new JMenuItem("Редактировать");
			menuItem.addActionListener(actionListener);
			menuItem.setActionCommand(ACTION_COMMAND_EDIT);
			popupMenu.add(menuItem);
			menuItem = new JMenuItem("Удалить");
			menuItem.addActionListener(actionListener);
			menuItem.setActionCommand(ACTION_COMMAND_DELETE);
			popupMenu.add(menuItem);
			addFavMenuItem = new JMenuItem("Добавить в избранное");
			addFavMenuItem.addActionListener(actionListener);
			addFavMenuItem.setActionCommand(ACTION_COMMAND_ADD_TO_FAVORITE);
			popupMenu.add(addFavMenuItem);
			deleteFavMenuItem = new JMenuItem("Удалить из избранного");
			deleteFavMenuItem.addActionListener(actionListener);
			deleteFavMenuItem.setActionCommand(ACTION_COMMAND_DELETE_FROM_FAVORITE);
			popupMenu.add(deleteFavMenuItem);
		}
		return popupMenu;
	}

	/**
	 * Validates the credentials, stores the profile's account preference, makes the profile the
	 * default and hands the rest to a background `Loader`. It works on the `dbInfo` field, which
	 * the selection listener keeps equal to the selected row.
	 */
	private void doLoad() {
		setInfoLabelText("");
		if (dbInfo != null) {
			// The login must be one run of non-whitespace characters: `ivan` passes, while an
			// empty login or `ivan petrov` is rejected.
			if (!serverLogin.getText().matches("^\\S+$")) {
				BGClientRunnerUtil.showError("Заполните поле \"Логин\"");
				return;
			}
			// A password made only of spaces counts as empty.
			if (String.valueOf(serverPassword.getPassword()).trim().length() == 0) {
				BGClientRunnerUtil.showError("Заполните поле \"Пароль\"");
				return;
			}
			setInfoLabelText("Сохраняем изменения конфигурации");
			// When "remember" is unchecked, the stored login and password are nulled before
			// saving; `Loader` then passes the credentials through a ciphered `dbAuth=` argument
			// instead.
			dbInfo.setDbServerLogin(serverSaveAccount.isSelected() ? serverLogin.getText() : null);
			dbInfo.setDbServerPassword(serverSaveAccount.isSelected() ? serverPassword.getPassword() : null);
			dbInfo.setSaveAccount(serverSaveAccount.isSelected());
			// Makes this profile the default, so the next start and `autostart=default` select it.
			dbInfoManager.setDefaultServerKey(dbInfo.getDbServerKey());
			saveServersConfig();
			setRunMode(true);
			setInfoLabelText("Загрузка списка библиотек");
			try {
				// `start()` returns at once, so the rest of the login flow and all its error
				// reporting happen on the `Loader` thread.
				new Loader(this).start();
			} catch (Exception e) {
				BGClientRunnerUtil.showError("Ошибка - " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			BGClientRunnerUtil.showError("Выберите сервер!");
		}
	}

	/**
	 * Tracks when each cached jar was last needed and deletes jars unused for longer than the
	 * cache period. The key is `name hash`, built from the folder name and the file name, so names
	 * and hashes must not contain spaces. Every jar on disk starts out dated now, dates recorded
	 * in `cache.json` then override that for jars still on disk, and the current libraries are
	 * refreshed to now.
	 */
	private void updateLibCache(Map<String, String> currentClientLibMap) {
		Map<String, Date> cacheClientLibMap = new HashMap<>();
		File libsFolder = BGClientRunnerUtil.getUserFolderForFile("libs");
		if (libsFolder.exists() && libsFolder.isDirectory()) {
			for (File dir : libsFolder.listFiles()) {
				if (dir != null && dir.isDirectory()) {
					String name = dir.getName();
					for (File file : dir.listFiles()) {
						if (file != null && file.isFile()) {
							String hash = file.getName();
							// Dropping the last 4 characters removes the `.jar` extension, so
							// `ab12.jar` in folder `core` becomes key `core ab12`.
							hash = hash.substring(0, hash.length() - 4);
							cacheClientLibMap.put(name + " " + hash, new Date());
						}
					}
				}
			}
		}
		try {
			File cacheFile = BGClientRunnerUtil.getLocalFile("cache.json");
			String cacheConfig = BGClientRunnerUtil.readFile(cacheFile);
			// An empty file means there are no recorded dates, and every jar on disk keeps its
			// fresh date.
			if (cacheConfig.length() > 0) {
				JSONObject cacheJsonObject = new JSONObject(cacheConfig);
				if (cacheJsonObject.has("libs")) {
					JSONArray libsJSONArray = cacheJsonObject.getJSONArray("libs");
					JSONObject libJSONObject;
					for (int index = 0; index < libsJSONArray.length(); index++) {
						libJSONObject = libsJSONArray.getJSONObject(index);
						String key = libJSONObject.getString("name") + " " + libJSONObject.getString("hash");
						if (cacheClientLibMap.containsKey(key)) {
							// Only keys that already exist on disk take a recorded date, so
							// entries for deleted jars drop out of the cache.
							cacheClientLibMap.put(key, dateFormat.parse(libJSONObject.getString("time")));
						}
					}
				}
			}
			// Libraries the server just listed are marked as used now, so they are never pruned in
			// this run.
			for (Entry<String, String> mapEntry : currentClientLibMap.entrySet()) {
				cacheClientLibMap.put(mapEntry.getKey() + " " + mapEntry.getValue(), new Date());
			}
			// The cache period is in days (system property `bg.client.runner.cache.period`,
			// default 15); `doRunFolder` reads the same property.
			long period = Long.parseLong(System.getProperty("bg.client.runner.cache.period", "15"));
			Date now = new Date();
			Map<String, Date> cacheForSaveClientLibMap = new HashMap<>();
			for (Entry<String, Date> mapEntry : cacheClientLibMap.entrySet()) {
				Date libDate = mapEntry.getValue();
				// Uses long arithmetic because `period` is a `long`; with 15 days the limit is
				// 15·24·3600·1000 = 1,296,000,000 ms.
				if (now.getTime() - libDate.getTime() > period * 24 * 3600 * 1000) {
					String[] nameHash = mapEntry.getKey().split(" ");
					File userLibFolder = BGClientRunnerUtil.getUserFolderForFile(File.separator + "libs" + File.separator + nameHash[0]);
					File libNameFile = new File(userLibFolder, nameHash[1] + ".jar");
					if (libNameFile.exists() && libNameFile.isFile()) {
						libNameFile.delete();
					}
					// The library's folder is removed once its last jar has gone.
					if (userLibFolder.isDirectory() && userLibFolder.list().length == 0) {
						userLibFolder.delete();
					}
				} else {
					cacheForSaveClientLibMap.put(mapEntry.getKey(), mapEntry.getValue());
				}
			}
			// Only entries that were kept are written back, so the file lists exactly the jars
			// that remain.
			if (cacheFile != null && cacheFile.canWrite()) {
				JSONObject cacheJsonObject = new JSONObject();
				JSONArray libsJSONArray = new JSONArray();
				for (Entry<String, Date> mapEntry : cacheForSaveClientLibMap.entrySet()) {
					String[] nameHash = mapEntry.getKey().split(" ");
					JSONObject libJSONObject = new JSONObject();
					libJSONObject.put("name", nameHash[0]);
					libJSONObject.put("hash", nameHash[1]);
					libJSONObject.put("time", dateFormat.format(mapEntry.getValue()));
					libsJSONArray.put(libJSONObject);
				}
				cacheJsonObject.put("libs", libsJSONArray);
				BGClientRunnerUtil.saveFile(cacheFile, cacheJsonObject.toString(2));
			}
		} catch (Exception e) {
			BGClientRunnerUtil.showError("Ошибка обработки кэша - " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Unless `-DrunFromIDE=true` is set, stdout and stderr are redirected to a new numbered log
	 * file under the user's `log` folder before the window opens.
	 */
	public static void main(String[] args) throws Exception {
		boolean runFromIDE = Boolean.getBoolean("runFromIDE");
		if (!runFromIDE) {
			int maxIndex = 1;
			// 5·24·3600·1000 = 432,000,000 ms, which still fits in an `int`; `runner_`/`debug_`
			// logs older than that are deleted.
			long time = System.currentTimeMillis() - 5 * 24 * 3600 * 1000; // 5 дней
			File logDir = BGClientRunnerUtil.getUserFolderForFile("log");
			if (!logDir.exists() && !logDir.mkdirs()) {
				System.err.println("error make log directory " + logDir.getAbsolutePath() + " ?");
			}
			if (logDir.isDirectory() && logDir.canWrite()) {
				for (File file : logDir.listFiles()) {
					String fileName = file.getName();
					// Only `runner_*.log` and `debug_*.log` files are pruned or counted.
					if (fileName.endsWith(".log") && (fileName.startsWith("runner_") || fileName.startsWith("debug_"))) {
						if (file.lastModified() < time) {
							file.delete();
						} else {
							try {
								// Strips `.log` and the first seven characters: `runner_012.log`
								// gives `runner_012` and then `012`, which is 12. Names that do
								// not parse are ignored.
								maxIndex = Math.max(maxIndex,
										Integer.valueOf(fileName.substring(0, fileName.length() - 4).substring(7)));
							} catch (Exception e) {}
						}
					}
				}
				// Probes from the highest index upward for the first free name: with
				// `runner_007.log` present, 007 exists and `runner_008.log` is created.
				while (true) {
					File logFileName = new File(logDir, String.format("runner_%03d.log", maxIndex));
					if (!logFileName.exists()) {
						PrintStream printStream = new PrintStream(logFileName);
						System.setOut(printStream);
						System.setErr(printStream);
						break;
					}
					maxIndex++;
				}
			} else {
				System.err.println("error access to log directory " + logDir.getAbsolutePath() + ", will be written to syserr/sysout");
			}
		}
		new BGClientRunner(args).setVisible(true);
	}

	/**
	 * Cancel unwinds one stage per press: leave edit mode, else stop run mode, else close the
	 * window.
	 */
	class CancelButtonAction extends AbstractAction {
		CancelButtonAction(String text) {
			super(text, null);
			putValue(ACTION_COMMAND_KEY, "cancel");
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// Leaving edit mode does not reload the fields from the profile; the repaint refreshes
			// the list.
			if (editMode) {
				setEditMode(false);
				list.revalidate();
				list.repaint();
				// An unsaved new server (placeholder or null key) is discarded by clearing
				// `dbInfo` and rebuilding, which leaves nothing selected.
				if (dbInfo == null || dbInfo.getDbServerKey() == null) {
					dbInfo = null;
					setServersList();
				}
			} else if (runMode) {
				// Unlocks the form and clears the status text.
				setRunMode(false);
				setInfoLabelText("");
			} else {
				// Clearing `dbInfo` before `dispose` makes `getDbInfo()` report that no server was
				// chosen.
				BGClientRunner.this.setVisible(false);
				dbInfo = null;
				BGClientRunner.this.dispose();
			}
		}
	}

	/**
	 * The action behind the Run button, the double-click and autostart.
	 */
	class RunButtonAction extends AbstractAction {

		RunButtonAction(String text) {
			super(text, null);
			putValue(ACTION_COMMAND_KEY, "run");
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			doLoad();
		}
	}

	/**
	 * Writes the form into the profile, persists the list, leaves edit mode and rebuilds the list
	 * so that the saved profile is reselected.
	 */
	class SaveButtonAction extends AbstractAction {

		SaveButtonAction(String text) {
			super(text, null);
			putValue(ACTION_COMMAND_KEY, "save");
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			if (dbInfo != null) {
				/*
				 * новый сервер
				 */
				if (dbInfo.getDbServerKey() == null) {
					// The placeholder itself is never stored. A new profile with a random
					// 10-character key is registered instead, and each list rebuild creates a
					// fresh placeholder.
					dbInfo = new BGClientRunnerDbInfo();
					dbInfo.setDbServerKey(BGClientRunnerUtil.randomAlphanumeric(10));
					dbInfoManager.addServer(dbInfo);
				}
				dbInfo.setDbServerTitle(serverTitle.getText());
				dbInfo.setDbServerURL(serverURL.getText());
				dbInfo.setDbServerLogin(serverLogin.getText());
				dbInfo.setDbServerPassword(serverPassword.getPassword());
				dbInfo.setDbServerJavaHome(serverJavaHome.getText());
				dbInfo.setDbServerProxyHost(serverProxyHost.getText());
				dbInfo.setDbServerProxyPort(serverProxyPort.getText());
				dbInfo.setSaveAccount(serverSaveAccount.isSelected());
				dbInfo.setFavorite(serverFavorite.isSelected());
				dbInfo.setDbServerVMArgs(currentVMArgs);
				saveServersConfig();
				setEditMode(false);
				setServersList();
			}
		}
	}

	/**
	 * Builds a fresh popup on each click and shows it just below the gear button.
	 */
	class SettingsButtonAction extends AbstractAction {

		public SettingsButtonAction() {
			super("⚙" /* ⚙ (шестерёнка) */, null);
			putValue(ACTION_COMMAND_KEY, "settings");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JPopupMenu menu = new JPopupMenu();
			menu.add(new AboutAction());
			menu.add(new ClearCacheAction());
			JComponent button = (JComponent) e.getSource();
			menu.show(button, 0, button.getBounds().height);
		}
	}

	/**
	 * Deletes the library cache, the per-profile run folders and `cache.json`, so every library is
	 * downloaded again at the next login.
	 */
	class ClearCacheAction extends AbstractAction {

		public ClearCacheAction() {
			super("Очистить кеши", null);
			putValue(ACTION_COMMAND_KEY, "clearcache");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
					"Очистить кеши библиотек для всех серверов?\nЭто может помочь при некорректном обновлении.", "Очистка кешей",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
				File libsFolder = BGClientRunnerUtil.getUserFolderForFile("libs");
				File runsFolder = BGClientRunnerUtil.getUserFolderForFile("runs");
				File cacheFile = BGClientRunnerUtil.getLocalFile("cache.json");
				try {
					// The checks short-circuit: once one step fails, the later steps are not tried
					// and the error dialog names the settings folder.
					if (BGClientRunnerUtil.deleteDir(libsFolder) &&
							BGClientRunnerUtil.deleteDir(runsFolder) &&
							cacheFile.delete()) {
						JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Успешно удалено", "Успех",
								JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
								"Не всё удалилось, это признак серьёзной ошибки\nИзучите содержимое директории настроек ("
										+ BGClientRunnerUtil.getLocalSettingsDir().getAbsolutePath() + ")",
								"Ошибка", JOptionPane.ERROR_MESSAGE);
					}
				} catch (Throwable ex) {
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
							"При удалении произошла ошибка: " + ex.toString()
									+ "\nИзучите содержимое директории настроек (" + BGClientRunnerUtil.getLocalSettingsDir().getAbsolutePath()
									+ ")",
							"Ошибка", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Shows the runner version taken from the jar manifest, with the frame icon.
	 */
	class AboutAction extends AbstractAction {

		public AboutAction() {
			super("О программе", null);
			putValue(ACTION_COMMAND_KEY, "about");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without a manifest implementation title, the version text falls back to a fixed
			// string.
			Package myPackage = getClass().getPackage();
			String runnerVersion = myPackage.getImplementationTitle() != null
					? myPackage.getImplementationTitle() + " " + myPackage.getImplementationVersion()
					: "(запущено из ide)";
			String about = "\"BGBilling\" — универсальная биллинговая система";
			String copyright = "© ООО \"Разработчик\", 2002—" + new GregorianCalendar().get(Calendar.YEAR) + "\nhttps://vendor.example";
			String aboutText = about + "\nВерсия Runner: " + runnerVersion + "\n\n" + copyright;
			Image frameIcon = JOptionPane.getRootFrame().getIconImage();
			ImageIcon icon = frameIcon != null ? new ImageIcon(frameIcon) : null;
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), aboutText, "О программе", JOptionPane.PLAIN_MESSAGE, icon);
		}
	}

	/**
	 * The dialog is modal, so `setVisible(true)` blocks until Save or Cancel hides it, and it is
	 * disposed right afterwards.
	 */
	class VMArgumentsButtonAction extends AbstractAction {

		public VMArgumentsButtonAction() {
			super("VM arguments", null);
			putValue(ACTION_COMMAND_KEY, "vm");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			VMArgumentsDialog dialog = new VMArgumentsDialog();
			dialog.setVisible(true);
			dialog.dispose();
		}
	}

	/**
	 * A plain button whose action command lets one shared listener tell the buttons apart.
	 */
	class RButton extends JButton {

		public RButton(String text, String actionCommand, ActionListener actionListener) {
			super(text);
			setActionCommand(actionCommand);
			addActionListener(actionListener);
		}
	}

	/**
	 * Edits `currentVMArgs` in a text area; the change is stored in the profile only when the
	 * profile itself is saved.
	 */
	class VMArgumentsDialog extends JDialog {

		private JTextArea vmargs = new JTextArea();
		private ActionListener actionListener = null;

		public VMArgumentsDialog() {
			super(JOptionPane.getRootFrame());
			setTitle("VM arguments");
			setModal(true);
			setResizable(true);
			vmargs.setMargin(new Insets(3, 3, 3, 3));
			// Any command other than `save` closes the dialog without keeping the text.
			actionListener = actionEvent -> {
				String actionCommand = actionEvent.getActionCommand();
				if ("save".equals(actionCommand)) {
					currentVMArgs = vmargs.getText();
				}
				close();
			};
			vmargs.setText(currentVMArgs);
			Container container = getContentPane();
			container.setLayout(new GridBagLayout());
			container.add(new JScrollPane(vmargs), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
			container.add(getButtonPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			setSize(new Dimension(400, 250));
			setLocationRelativeTo(JOptionPane.getRootFrame());
		}

		private JPanel getButtonPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new RButton("Сохранить", "save", actionListener), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
			panel.add(new RButton("Отмена", "cancel", actionListener), new GridBagConstraints(1, 0, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			return panel;
		}

		private void close() {
			setVisible(false);
		}
	}

	/**
	 * Asks for a new password when the server demands a change. It is modal and has no working
	 * close button, so it closes only after `check` accepts matching entries.
	 */
	class NewPasswordDialog extends JDialog {

		private char[] oldPassword = null;
		private JPasswordField pass1 = new JPasswordField(15);
		private JPasswordField pass2 = new JPasswordField(15);

		public NewPasswordDialog(char[] oldPassword) {
			super(JOptionPane.getRootFrame());
			this.oldPassword = oldPassword;
			// The title-bar close button is disabled, so `Loader` always gets a password that has
			// passed `check`.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			setTitle("Смена пароля");
			setModal(true);
			setResizable(true);
			Font font = new Font("Dialog", Font.BOLD, 18);
			pass1.setFont(font);
			pass2.setFont(font);
			Container container = getContentPane();
			container.setLayout(new GridBagLayout());
			container.add(new JLabel("Введите пароль:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			container.add(pass1, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(10, 0, 0, 10), 0, 0));
			container.add(new JLabel("Повторите пароль:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			container.add(pass2, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(10, 0, 0, 10), 0, 0));
			container.add(new JLabel("Длина пароля: от 5 до 20 символов"), new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
			pack();
			setLocationRelativeTo(JOptionPane.getRootFrame());
			/*
			 * Если введён тот же пароль то мы отчищаем поле для ввода
			 */
			pass1.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e) {
					// Re-entering the current password is rejected by emptying the first field
					// once it loses focus.
					if (Arrays.equals(pass1.getPassword(), oldPassword)) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								pass1.setText("");
							}
						});
					}
				}

				@Override
				public void focusGained(FocusEvent e) {}
			});
			/*
			 * проверка совпадения паролей при каждом изменении поля подтверждения
			 */
			pass2.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					check();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					check();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					check();
				}
			});
		}

		/**
		 * Runs on every edit of the confirmation field. It waits until the first field has at
		 * least 5 characters and both have the same length, then either clears a mismatching
		 * confirmation or closes. For example, with `abcde`, typing `abcdx` clears the second
		 * field, while `abcde` closes the dialog.
		 */
		private void check() {
			if (pass1.getPassword().length <= 4 ||
					pass1.getPassword().length != pass2.getPassword().length) {
				return;
			}
			if (!Arrays.equals(pass1.getPassword(), pass2.getPassword())) {
				// Swing forbids changing a document inside its own listener, so the clearing is
				// deferred with `invokeLater`.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						pass2.setText("");
					}
				});
				return;
			}
			close();
		}

		private void close() {
			setVisible(false);
		}

		/**
		 * Returns the first field, which `check` has confirmed equals the second before closing.
		 */
		public String getPassword() {
			return String.valueOf(pass1.getPassword());
		}
	}

	/**
	 * JVM options added on newer servers unless the user already passed an option with the same
	 * key.
	 */
	private static final String[] PREFERRED_VMARGS = { "-Dfile.encoding=UTF-8" };

	/**
	 * Background thread for one login attempt: authenticate, download libraries, prune the cache
	 * and start the client JVM. Its fields collect results across the response lines: the client
	 * version, `name → hash` libraries, the classpath and the billing version.
	 */
	class Loader extends Thread {

		private String clientVersion = "";
		private BGClientRunner clientRunner = null;
		private StringBuilder classPath = new StringBuilder();
		private Map<String, String> clientLibMap = new HashMap<>();
		private BigDecimal billingMajorVersion = BigDecimal.ZERO;

		public Loader(BGClientRunner clientRunner) {
			this.clientRunner = clientRunner;
		}

		private void setInfoLabelText(String text) {
			setInfoLabelText(text, false);
		}

		/**
		 * In HTML mode, newlines become `<br>` so the label can show two lines; the console copy
		 * is flattened to one line.
		 */
		private void setInfoLabelText(String text, boolean html) {
			clientRunner.setInfoLabelText(html ? "<html>" + text.replace("\n", "<br>") + "</html>" : text);
			System.out.println(text.replace("\n", " "));
		}

		/**
		 * Every failure ends in the outer catch, which unlocks the form. An exception with message
		 * `not` has already been reported to the user, so no second dialog appears.
		 */
		@Override
		public void run() {
			try {
				String newPassword = null;
				boolean needUpdateRunner = false;
				List<String> libNamesToDownload = new ArrayList<>();
				setInfoLabelText("");
				boolean disableSavePassword = false;
				String result;
				// The loop repeats only after a forced password change; every other path leaves by
				// `return` or an exception.
				authLoop: while (true) {
					result = null;
					try {
						// Tries the header-based protocol first and falls back to form fields when
						// the reply is empty or starts with `auth=Error`.
						result = doCheckAuth(serverLogin.getText(), String.valueOf(serverPassword.getPassword()), newPassword, 2).toString();
						if (result.isEmpty() || result.startsWith("auth=Error")) {
							result = doCheckAuth(serverLogin.getText(), String.valueOf(serverPassword.getPassword()), newPassword, 1).toString();
						}
					} catch (ConnectException ex) {
						// The hint about `anySSL=true` is added only while that flag is off.
						JOptionPane
								.showMessageDialog(
										JOptionPane.getRootFrame(), "Ошибка подключения к серверу. Возможные причины: сервер недоступен,\n"
												+ "ошибка в адресе сервера, ошибка проверки сертификата " + (dbInfoManager.isAnySSL() ? ""
														: "\n(попробуйте в конфиге установить флаг anySSL=true)"),
										"Ошибка", JOptionPane.ERROR_MESSAGE);
						// The marker message `not` tells the outer catch that the user has already
						// seen a dialog.
						throw new Exception("not");
					} catch (MalformedURLException ex) {
						JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Ошибка с адресом сервера: " + ex.getLocalizedMessage(),
								"Ошибка", JOptionPane.ERROR_MESSAGE);
						throw new Exception("not");
					}
					setInfoLabelText("Авторизация и разбор списка библиотек");
					// The reply is plain text of `key=value` lines, handled in order, so a later
					// line can depend on an earlier one.
					for (String resultLine : result.split("\n")) {
						System.out.println(resultLine);
						/*
						 * проверка авторизации
						 */
						if (resultLine.startsWith("auth=")) {
							// Any value other than `Ok`, in any letter case, aborts the login and
							// unlocks the form.
							if (!resultLine.substring(5).equalsIgnoreCase("Ok")) {
								BGClientRunnerUtil.showError("Ошибка авторизации проверьте \"Логин\" и\\или \"Пароль\"");
								setRunMode(false);
								setInfoLabelText("");
								return;
							} else {
								// After a successful change, the new password replaces the field.
								// It is saved only if "remember" is on and a
								// `disable.save.password` line came earlier in the reply.
								if (newPassword != null) {
									serverPassword.setText(newPassword);
									if (serverSaveAccount.isSelected() && !disableSavePassword) {
										setInfoLabelText("Сохраняем изменения конфигурации");
										dbInfo.setDbServerPassword(serverSaveAccount.isSelected() ? newPassword : null);
										saveServersConfig();
									}
								}
							}
							/*
							 * требуется смена пароля, после смены авторизация повторяется
							 */
						} else if (resultLine.startsWith("need.change.password=true")) {
							// The new password is sent with the next request as `newUserPassword`,
							// while authentication still uses the old password in the field.
							setInfoLabelText("Смена пароля");
							NewPasswordDialog dialog = new NewPasswordDialog(serverPassword.getPassword());
							dialog.setVisible(true);
							newPassword = dialog.getPassword();
							dialog.dispose();
							continue authLoop;
							/*
							 * запрет сохранения пароля, даже если isSaveAccount=true
							 */
						} else if (resultLine.startsWith("disable.save.password=true")) {
							// Stops the password from being stored and forces `dbAuth` to be
							// passed on the command line.
							disableSavePassword = true;
							/*
							 * версия клиента
							 */
						} else if (resultLine.startsWith("version=")) {
							setInfoLabelText("Определение версии клиента");
							clientVersion = resultLine.substring(8);
							/*
							 * версия сервера
							 */
						} else if (resultLine.startsWith("billing.version=")) {
							// `beta` is mapped to 99.9999 so it clears the version threshold for
							// preferred VM args, while an unparsable value falls back to zero and
							// skips them.
							setInfoLabelText("Определение версии биллинга");
							try {
								String billing_version = resultLine.substring(16);
								System.out.println("billing.version = " + billing_version);
								if ("beta".equals(billing_version)) {
									billing_version = "99.9999";
								}
								billingMajorVersion = new BigDecimal(billing_version);
							} catch (Exception e) {
								billingMajorVersion = BigDecimal.ZERO;
							}
							/*
							 * проверка/обновление библиотек + загрузка
							 */
						} else if (resultLine.startsWith("lib=")) {
							// Format is `lib=name<TAB>hash`: `lib=core\tab12` expects
							// `libs/core/ab12.jar`. The jar is queued for download if it is
							// missing and always goes on the classpath, joined by the platform
							// path separator.
							String[] libInfo = resultLine.substring(4).split("\t");
							clientLibMap.put(libInfo[0], libInfo[1]);
							File userLibFolder = BGClientRunnerUtil.getUserFolderForFile("libs" + File.separator + libInfo[0]);
							File libNameFile = new File(userLibFolder, libInfo[1] + ".jar");
							if (!libNameFile.exists()) {
								setInfoLabelText("Добавление библиотеки (" + libInfo[0] + ") в список загрузок");
								libNamesToDownload.add(libInfo[0]);
							}
							if (classPath.length() > 0) {
								classPath.append(File.pathSeparatorChar);
							}
							setInfoLabelText("Добавление библиотеки (" + libInfo[0] + ") в classpath");
							classPath.append(libNameFile.getPath());
							/*
							 * обновление runner
							 */
						} else if (resultLine.startsWith("runner.version=")) {
							// A missing or unreadable local runner jar leaves the local version at
							// 0, so any positive remote version triggers an update.
							long localVersion = 0;
							long remoteVersion = Long.parseLong(resultLine.substring(15));
							try {
								URI runnerDir = ClassLoader.getSystemResource("lib").toURI();
								File libsDir = new File(runnerDir);
								if (libsDir.exists() && libsDir.isDirectory()) {
									for (File file : libsDir.listFiles()) {
										if (file.isFile() && file.getName().startsWith("runner_")) {
											// The ten characters after `runner_` hold the version:
											// `runner_0000000042.jar` gives 42. If several files
											// match, the last one listed wins.
											localVersion = Long.parseLong(file.getName().substring(7, 17));
										}
									}
								}
							} catch (Exception e) {}
							needUpdateRunner = remoteVersion > localVersion;
							System.out.println("needUpdateRunner = " + needUpdateRunner + " [remoteVersion = " + remoteVersion
									+ "; localVersion = " + localVersion + "]");
						}
					}
					// Once the server forbids saving, any stored password is cleared even if it
					// was saved earlier.
					if (disableSavePassword) {
						dbInfo.setDbServerPassword((String) null);
						saveServersConfig();
					}
					if (!libNamesToDownload.isEmpty()) {
						doUpdateLib(libNamesToDownload);
					}
					if (needUpdateRunner) {
						doUpdateRunnerLib();
					}
					if (classPath.length() == 0) {
						BGClientRunnerUtil.showError("Выбранный сервер не поддерживает данный режим запуска клиента.\nНеобходимо настроить сервер.");
						throw new Exception("not");
					}
					setInfoLabelText("Чистка кэша библиотек");
					// Runs after the downloads so that newly fetched jars are already on disk and
					// get fresh dates.
					BGClientRunner.this.updateLibCache(clientLibMap);
					setInfoLabelText("Запуск клиента биллига");
					/*
					 * Формируем командную строку для запуска JVM
					 */
					String osName = System.getProperty("os.name").toLowerCase();
					String fileSeparator = System.getProperty("file.separator");
					String java = dbInfo.getDbServerJavaHome();
					if (java == null || java.trim().isEmpty()) {
						java = System.getProperty("java.home");
					}
					// On Linux, BSD and non-native macOS, the profile's Java home or this JVM's
					// home is used with `bin/java`. With `-DmacosNative=true`, plain `java` is
					// used unless the profile sets a Java home. Windows appends `bin\java.exe`,
					// and any other system is refused.
					boolean macOsNative = Boolean.getBoolean("macosNative");
					if (osName.equals(OS_NAME_LINUX) || osName.endsWith(OS_NAME_BSD) || osName.startsWith(OS_NAME_MAC_OS) && !macOsNative) {
						java = Paths.get(java, "bin", "java").toString();
						/*
						 * macos native
						 */
					} else if (macOsNative) {
						java = "java";
						String dbInfoJava = dbInfo.getDbServerJavaHome();
						if (dbInfoJava != null && !dbInfoJava.trim().isEmpty()) {
							java = Paths.get(dbInfoJava, "bin", "java").toString();
						}
						/*
						 * windows
						 */
					} else if (osName.startsWith(OS_NAME_WINDOWS)) {
						java += fileSeparator + "bin" + fileSeparator + "java.exe";
						/*
						 * !!! неизвестная операционная система
						 */
					} else {
						BGClientRunnerUtil.showError("Операционная система \"" + osName + "\" пока не поддерживается");
						throw new Exception("not");
					}
					List<String> command = new ArrayList<>();
					command.add(java);
					if (serverDebug.isSelected()) {
						// An invalid debug length falls back to 1500, the same default the field
						// shows.
						command.add("-Dbgbilling.transfer.debug=true");
						try {
							command.add("-Ddebug.message.max.length=" + Integer.valueOf(serverDebugMax.getText()));
						} catch (Exception e) {
							command.add("-Ddebug.message.max.length=1500");
						}
					}
					/*
					 * настройки
					 */
					if (currentVMArgs != null && !currentVMArgs.isEmpty()) {
						// Splits on each newline or space, one argument per piece: `-Xmx1g
						// -Dfoo=bar` gives two arguments.
						for (String arg : currentVMArgs.split("(\n| )")) {
							System.out.println("VMArg: " + arg);
							command.add(arg);
						}
					}
					/*
					 * проверяем поддержку запуска из папки с линками к jar библиотекам для ОС Linux/BSD
					 */
					File userRunFolder = null;
					if (osName.equals(OS_NAME_LINUX) || osName.endsWith(OS_NAME_BSD)) {
						userRunFolder = doRunFolder(dbInfo.getDbServerKey());
					}
					/*
					 * если всё хорошо то формируем запуск из папки, если нет то из classpath
					 */
					if (userRunFolder != null) {
						// The JVM expands the trailing `*` to every jar in the folder, so the
						// command line stays short however many libraries there are.
						command.add("-cp");
						command.add(userRunFolder.getPath() + File.separatorChar + "*");
					} else {
						command.add("-classpath");
						command.add(classPath.toString());
					}
					/*
					 * macos: иконка в доке
					 */
					if (macOsNative) {
						// This relative icon path is added only in native macOS mode.
						command.add("-Xdock:icon=../Resources/BGRunner.icns");
					}
					/*
					 * предустановка рекомендуемых опций JVM, если они не заданы явно
					 */
					if (billingMajorVersion.doubleValue() > 9.2303) {
						for (String preferredVmarg : PREFERRED_VMARGS) {
							String[] kv = preferredVmarg.split("=");
							boolean wasIncluded = false;
							for (String currArg : command) {
								if (currArg.startsWith(kv[0])) {
									wasIncluded = true;
									break;
								}
							}
							if (!wasIncluded) {
								System.out.println("preferred VMArg: " + preferredVmarg);
								command.add(preferredVmarg);
							}
						}
					}
					/*
					 * указываем класс, версию и настройки клиента для запуска
					 */
					command.add("ru.seltevo.bgbilling.client.BGClientR");
					command.add("clientVersion=" + clientVersion);
					command.add("dbInfo=" + dbInfo.getDbServerKey());
					/*
					 * если снят /не устанавливается флаг запоминания логина и пароля
					 */
					if (!dbInfo.isSaveAccount() || disableSavePassword) {
						// Used when credentials are not stored in the profile: login and password
						// are joined by a tab and passed ciphered as `dbAuth=`.
						command.add("dbAuth=" + BGClientRunnerCipher.cipher(serverLogin.getText() + "\t" + String.valueOf(serverPassword.getPassword()), false));
					}
					/*
					 * запускаем процесс
					 */
					for (String arg : command) {
						// учётные данные в лог не выводим
						System.out.print(arg.startsWith("dbAuth=") ? "dbAuth=***" : arg);
						// Prints the command for the log with `dbAuth` masked.
						System.out.print(" ");
					}
					try {
						// The child's stdout and stderr both go to `debug_<key>_<epoch
						// seconds>.log` in the log folder.
						ProcessBuilder processBuilder = new ProcessBuilder(command);
						File logDir = BGClientRunnerUtil.getUserFolderForFile("log");
						final File file = new File(logDir,
								"debug_" + dbInfo.getDbServerKey() + "_" + System.currentTimeMillis() / 1000 + ".log");
						processBuilder.redirectErrorStream(true);
						processBuilder.redirectOutput(file);
						final Process process = processBuilder.start();
						// The `run()` call executes on this `Loader` thread, not the event thread,
						// so the one-second wait blocks only the `Loader`.
						new Runnable() {
							@Override
							public void run() {
								try {
									// A child that is still running after one second counts as
									// started, and the runner window closes.
									Thread.sleep(1000);
									if (process.isAlive()) {
										BGClientRunner.this.setVisible(false);
										BGClientRunner.this.dispose();
										return;
									}
									// If the JVM has already exited, its log, passed through
									// `checkUnsupportedClassVersionError`, is shown in a
									// scrollable dialog, with a pointer to the log folder when the
									// log is empty.
									String result = BGClientRunnerUtil.readFile(file);
									result = BGClientRunnerUtil.checkUnsupportedClassVersionError(result);
									if (result.isEmpty()) {
										result = "Смотрите подробности в log-файлах (домашняя папка пользователя, каталог .bgbilling).";
									}
									JTextArea message = new JTextArea(10, 70);
									message.setMargin(new Insets(3, 3, 3, 3));
									message.setWrapStyleWord(true);
									message.setLineWrap(true);
									message.setText(result);
									JScrollPane scrollPane = new JScrollPane(message);
									JOptionPane.showMessageDialog(BGClientRunner.this, scrollPane, "Ошибка запуска JVM",
											JOptionPane.ERROR_MESSAGE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.run();
					} catch (IOException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(BGClientRunner.this, e1.getLocalizedMessage(), "Ошибка запуска процесса",
								JOptionPane.ERROR_MESSAGE);
					}
					// Leaves the authentication loop after one launch attempt, whatever its
					// outcome.
					return;
				}
			} catch (Exception e) {
				setInfoLabelText("");
				// Any other exception is shown with its type and message before the form is
				// unlocked.
				if (!"not".equals(e.getMessage())) {
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), e.toString(), "Ошибка", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
				setRunMode(false);
			}
		}

		/*
		 * auth
		 */
		private StringBuilder doCheckAuth(String userName, String userPassword, String newUserPassword, int version)
				throws Exception, ConnectException {
			// Protocol 2 sends `Authorization: Basic` with Base64 of `login:password` and a body
			// holding only `newUserPassword`, or no body at all. Protocol 1 sends everything as
			// form fields, for example `newUserPassword=x&userName=a&userPassword=b`. The reply is
			// returned with a `\n` after every line.
			StringBuilder result = new StringBuilder();
			StringBuilder outputText = new StringBuilder();
			if (newUserPassword != null) {
				outputText.append("newUserPassword=").append(URLEncoder.encode(newUserPassword, "UTF-8"));
			}
			HttpURLConnection urlConnection = null;
			if (version == 2) {
				String[][] headers = { { "Authorization",
						"Basic " + Base64.getEncoder().encodeToString((userName + ":" + userPassword).getBytes("UTF-8")) } };
				urlConnection = BGClientRunnerUtil.getHttpURLConnection(getServerUrl(), headers, "POST",
						outputText.length() > 0 ? outputText.toString() : null, dbInfoManager.isAnySSL());
			} else if (version == 1) {
				outputText.append(outputText.length() > 0 ? "&" : "");
				outputText.append("userName=").append(URLEncoder.encode(userName, "UTF-8"));
				outputText.append("&userPassword=").append(URLEncoder.encode(userPassword, "UTF-8"));
				urlConnection = BGClientRunnerUtil.getHttpURLConnection(getServerUrl(), null, "POST", outputText.toString(), dbInfoManager.isAnySSL());
			}

			String line = null;
			try {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				while ((line = bufferedReader.readLine()) != null) {
					result.append(line).append("\n");
				}
			} catch (FileNotFoundException e) {
				// For HTTP error statuses such as 404, `HttpURLConnection` throws
				// `FileNotFoundException`. The error is shown and whatever was read (usually
				// nothing) is returned, which sends a protocol-2 attempt on to protocol 1.
				BGClientRunnerUtil.showError("Ошибка доступа к серверу - " + e.getLocalizedMessage());
			}
			urlConnection.disconnect();
			return result;
		}

		/**
		 * Requests the missing libraries as `libName=a&libName=b`. The binary reply repeats one
		 * record per library: a one-byte name length and the UTF-8 name, a one-byte hash length
		 * and the hash, then the jar, which `loadLib` reads.
		 */
		private void doUpdateLib(List<String> libNames) throws Exception {
			StringBuilder outputText = new StringBuilder();
			for (String libName : libNames) {
				outputText.append(outputText.length() > 0 ? "&" : "");
				outputText.append("libName=").append(URLEncoder.encode(libName, "UTF-8"));
			}
			InputStream inputStream;
			int len;
			String libName;
			String hash;
			setInfoLabelText("Запуск загрузки библиотек");
			HttpURLConnection urlConnection = BGClientRunnerUtil.getHttpURLConnection(getServerUrl(), null, "POST", outputText.toString(),
					dbInfoManager.isAnySSL());
			inputStream = urlConnection.getInputStream();
			while (true) {
				// End of stream at a record boundary ends the download. Because each length is a
				// single byte, names and hashes are at most 255 bytes.
				len = inputStream.read();
				if (len == -1) {
					urlConnection.disconnect();
					break;
				}
				libName = new String(BGClientRunnerUtil.getBytes(inputStream, len), "UTF-8");
				setInfoLabelText("Загрузка библиотеки " + libName);
				len = inputStream.read();
				hash = new String(BGClientRunnerUtil.getBytes(inputStream, len), "UTF-8");
				File userLibFolder = BGClientRunnerUtil.getUserFolderForFile("libs" + File.separator + libName);
				File libNameFile = new File(userLibFolder, hash + ".jar");
				// Any existing file is removed first so that `loadLib` writes into a new, empty
				// file.
				if (libNameFile.exists() && libNameFile.isFile()) {
					libNameFile.delete();
				}
				loadLib(inputStream, libNameFile, libName);
				boolean hashMatches = false;
				try {
					// The file's SHA-256 hex must equal the hash from the record. Otherwise the
					// jar is deleted and the whole login aborts with the `not` marker.
					hashMatches = hash.equals(BGClientRunnerUtil.sha256Hex(libNameFile));
					if (!hashMatches) {
						setInfoLabelText("Неправильный хеш библиотеки " + libName, false);
						BGClientRunnerUtil.showError("Неправильный хеш библиотеки " + libName);
					}
				} catch (Exception e) {
					setInfoLabelText("Ошибка проверки хеша библиотеки " + libName, false);
					e.printStackTrace();
					BGClientRunnerUtil.showError("Ошибка проверки хеша библиотеки " + libName);
				}
				if (!hashMatches) {
					if (libNameFile.exists() && libNameFile.isFile()) {
						libNameFile.delete();
					}
					urlConnection.disconnect();
					throw new Exception("not");
				}
			}
		}

		/**
		 * Sends `updateRunner=true`; the reply is an 8-byte version followed by the runner jar.
		 * The jar is written as `runner_<version>.jar` in `lib.update`, relative to the working
		 * directory.
		 */
		private void doUpdateRunnerLib() throws Exception {
			HttpURLConnection urlConnection = BGClientRunnerUtil.getHttpURLConnection(getServerUrl(), null, "POST", "updateRunner=true",
					dbInfoManager.isAnySSL());
			String dirLibUpdate = "lib.update";
			File updateLibDir = new File(dirLibUpdate);
			if (!updateLibDir.exists()) {
				try {
					updateLibDir.mkdir();
				} catch (Exception e) {
					updateLibDir = null;
					String message = "Ошибка при создании папки lib.update. Обновление BGClientRunner отменено.";
					setInfoLabelText(message);
					BGClientRunnerUtil.showError(message);
				}
			}
			if (updateLibDir != null) {
				InputStream inputStream = urlConnection.getInputStream();
				long remoteVersion = BGClientRunnerUtil.bytesToLong(BGClientRunnerUtil.getBytes(inputStream, 8));
				File runnerLib = new File(updateLibDir, "runner_" + remoteVersion + ".jar");
				loadLib(inputStream, runnerLib, "runner_" + remoteVersion);
			}
			urlConnection.disconnect();
		}

		/**
		 * Prepares `runs/<key>` holding one symlink per library, `name.jar → libs/name/hash.jar`,
		 * so the wildcard classpath sees stable names. A null or empty key returns null, which
		 * makes the caller use the explicit classpath.
		 */
		private File doRunFolder(String key) {
			File userRunFolder = null;
			if (key == null || key.isEmpty()) {
				return userRunFolder;
			}
			userRunFolder = BGClientRunnerUtil.getUserFolderForFile("runs");
			if (userRunFolder.exists() && userRunFolder.isDirectory()) {
				for (File file : userRunFolder.listFiles()) {
					Path runDir = Paths.get(file.toURI());
					try {
						BasicFileAttributes attributes = Files.readAttributes(runDir, BasicFileAttributes.class);
						// Run folders of any profile untouched for longer than the cache period
						// are emptied and removed.
						if (attributes.lastModifiedTime()
								.toMillis() < System.currentTimeMillis() - Long.parseLong(System.getProperty("bg.client.runner.cache.period", "15")) * 24 * 3600
										* 1000) {
							for (File libFile : file.listFiles()) {
								libFile.delete();
							}
							file.delete();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The profile's own folder is created or emptied, so links to libraries the server no
			// longer lists do not survive.
			userRunFolder = new File(userRunFolder, key);
			if (!userRunFolder.exists()) {
				userRunFolder.mkdirs();
			} else {
				if (userRunFolder.isDirectory()) {
					for (File file : userRunFolder.listFiles()) {
						file.delete();
					}
				}
			}
			/*
			 * создаём ссылки в папке запуска на jar библиотеки
			 */
			for (String libName : clientLibMap.keySet()) {
				// With key `k1`, library `core` and hash `ab12`, this creates `runs/k1/core.jar`
				// pointing to `libs/core/ab12.jar`. A failed link is only logged, and the folder
				// is still returned.
				File newFile = new File(userRunFolder, libName + ".jar");
				Path newLink = Paths.get(newFile.toURI());
				File libJar = BGClientRunnerUtil
						.getUserFolderForFile("libs" + File.separator + libName + File.separator + clientLibMap.get(libName) + ".jar");
				Path target = Paths.get(libJar.toURI());
				try {
					Files.createSymbolicLink(newLink, target);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return userRunFolder;
		}

		/**
		 * Reads an 8-byte length from the stream and then exactly that many bytes into the file,
		 * updating the progress label as it goes. On any failure the partial file is deleted and
		 * the method returns without throwing.
		 */
		private void loadLib(InputStream inputStream, File libNameFile, String libName) throws Exception {
			DecimalFormat decimalFormat = new DecimalFormat("###,###,##0");
			/*
			 * library (jar) length
			 */
			long lengthTotal = BGClientRunnerUtil.bytesToLong(BGClientRunnerUtil.getBytes(inputStream, 8));
			// `length` counts the bytes still to read, and `lengthTotal - length` is the progress
			// shown.
			long length = lengthTotal;
			byte bytes[];
			int b;
			String total = decimalFormat.format(lengthTotal);
			File newLibNameFile = new File(libNameFile.getPath());
			try {
				newLibNameFile.createNewFile();
			} catch (Exception e) {
				setInfoLabelText("Ошибка при сохранении библиотеки\n" + libName, true);
				System.out.println("error create file " + newLibNameFile.getAbsolutePath());
				e.printStackTrace(System.out);
				return;
			}
			/*
			 * write file
			 */
			try (FileOutputStream fileOutputStream = new FileOutputStream(newLibNameFile)) {
				while (length > 0L) {
					// Asks for at most 8192 bytes per read: 20000 bytes take three requests of
					// 8192, 8192 and 3616 when each read is filled.
					bytes = new byte[(length > 8192) ? 8192 : (int) length];
					b = inputStream.read(bytes);
					// Only the count actually read is written and subtracted. A premature end of
					// stream returns -1, which `write` rejects, so the error path runs.
					fileOutputStream.write(bytes, 0, b);
					length -= b;
					/*
					 * set info text
					 */
					setInfoLabelText("Загрузка библиотеки\n" + libName + " [ " + decimalFormat.format(lengthTotal - length) + " / " + total + " ]",
							true);
				}
			} catch (Exception e) {
				setInfoLabelText(
						"Ошибка при загрузке/сохранении библиотеки\n" + libName + " [ " + decimalFormat.format(lengthTotal - length) + " / " + total + " ]",
						true);
				System.out.println("error read lib-data " + libName + " or write file " + newLibNameFile.getAbsolutePath() + "; write "
						+ (lengthTotal - length) + "/" + (lengthTotal) + " bytes");
				e.printStackTrace(System.out);
				// Removing the partial jar means a later login cannot find a truncated file under
				// the expected name.
				newLibNameFile.delete();
				return;
			}
			setInfoLabelText("");
		}

		/**
		 * Derives the update endpoint from the profile URL: `base/executer` and `base/` both
		 * become `base/clientUpdate`.
		 */
		private String getServerUrl() {
			String clientUpdate = dbInfo.getDbServerURL();
			// `/executer` is 9 characters long; a trailing slash is stripped after it so the
			// suffix is never doubled.
			if (clientUpdate.endsWith("/executer")) {
				clientUpdate = clientUpdate.substring(0, clientUpdate.length() - 9);
			}
			if (clientUpdate.endsWith("/")) {
				clientUpdate = clientUpdate.substring(0, clientUpdate.length() - 1);
			}
			return clientUpdate + "/clientUpdate";
		}

	}

	class ServersListSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent listSelectionEvent) {
			// Reacts only to the final selection. `setServerData` reads the selection itself, and
			// `dbInfo` is then set to it, so Run, Save and Cancel act on the highlighted row.
			if (!listSelectionEvent.getValueIsAdjusting()) {
				setServerData();
				dbInfo = list.getSelectedValue();
			}
		}
	}

	class FavoriteModeButton extends JRadioButton {

		/**
		 * Joins the given group and registers the shared listener, so the group stays exclusive
		 * and every change is persisted.
		 */
		FavoriteModeButton(String text, String actionCommand, boolean selected, ButtonGroup buttonGroup, ActionListener actionListener) {
			super(text);
			setActionCommand(actionCommand);
			setSelected(selected);
			buttonGroup.add(this);
			addActionListener(actionListener);
		}
	}

	class AddServerParamLabel extends JLabel {

		/**
		 * Link-style toggle that shows or hides the extended parameter panel.
		 */
		private final String showText = "показать допол. параметры ▼";
		private final String hideText = "скрыть допол. параметры ▲";
		private final Font exitFont = new Font("SansSerif", Font.PLAIN, 12);
		/**
		 * Both fonts are identical, so the hover effect comes from the `<u>` tags, the colour and
		 * the hand cursor.
		 */
		private final Font enterFont = new Font("SansSerif", Font.PLAIN, 12);
		private boolean isShow = false;

		AddServerParamLabel(JPanel extendServerParamPanel) {
			setText(getLabelText(false));
			setHorizontalAlignment(SwingConstants.RIGHT);
			setFont(exitFont);
			setForeground(Color.DARK_GRAY);
			addMouseListener(new MouseAdapter() {
				/*
				 * убираю подчёркивание текста
				 */
				@Override
				public void mouseExited(MouseEvent mouseEvent) {
					setFont(exitFont);
					setForeground(Color.DARK_GRAY);
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					setText(getLabelText(false));
				}

				@Override
				public void mouseEntered(MouseEvent mouseEvent) {
					setFont(enterFont);
					setForeground(Color.BLACK);
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					setText(getLabelText(true));
				}

				@Override
				public void mouseClicked(MouseEvent mouseEvent) {
					// Flips the state, then rebuilds the text so the arrow and wording match the
					// new state while the pointer is still over the label.
					isShow = !isShow;
					setText(getLabelText(true));
					extendServerParamPanel.setVisible(isShow);
				}
			});
		}

		/**
		 * Builds HTML with `<nobr>` to keep the text on one line and wraps it in `<u>` only while
		 * the pointer is over it.
		 */
		private String getLabelText(boolean mouseOver) {
			StringBuffer text = new StringBuffer("<html><nobr>")
					.append(mouseOver ? "<u>" : "")
					.append(isShow ? hideText : showText)
					.append(mouseOver ? "</u>" : "")
					.append("</nobr></html>");
			return text.toString();
		}
	}

	/**
	 * Password field with the shared size; the eye label toggles its masking.
	 */
	class RunnerPasswordField extends JPasswordField {

		RunnerPasswordField() {
			this(30);
		}

		void setMasked(boolean ismasked) {
			// Echo char 0 makes `JPasswordField` show the typed characters, while `*` masks them
			// again.
			setEchoChar(ismasked ? '*' : 0);
		}

		RunnerPasswordField(int column) {
			super(column);
			setMinimumSize(dimension);
			setPreferredSize(dimension);
		}
	}

	/**
	 * Combines a path field with a "..." chooser button so that both can be handled as one field.
	 */
	class RunnerJavaHomeField extends JPanel implements ActionListener {

		private RunnerTextField textpath = new RunnerTextField();
		private JButton choose = new JButton("...");

		public RunnerJavaHomeField() {
			setLayout(new BorderLayout());
			add(textpath, BorderLayout.CENTER);
			add(choose, BorderLayout.AFTER_LINE_ENDS);
			choose.addActionListener(this);
		}

		public void setText(String text) {
			textpath.setText(text);
		}

		public String getText() {
			return textpath.getText();
		}

		/**
		 * Passes the state on to both children, so `setEditMode` locks the text and the button
		 * together.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			textpath.setEnabled(enabled);
			choose.setEnabled(enabled);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The chooser starts at the current path and accepts directories only.
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogTitle("Выбор JAVA HOME");
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setSelectedFile(new File(textpath.getText()));
			int result = fileChooser.showOpenDialog(JOptionPane.getRootFrame());
			if (result == JFileChooser.APPROVE_OPTION) {
				String javahome = fileChooser.getSelectedFile().getAbsolutePath();
				textpath.setText(javahome);
				// The chosen path is kept even if it does not validate; the user only gets a
				// warning.
				if (!BGClientRunnerUtil.isJavaHomeValid(javahome)) {
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Путь не выглядит как правильный JAVA HOME", "Неправильно",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

	/**
	 * Text field with the shared `dimension` as its preferred and minimum size.
	 */
	class RunnerTextField extends JTextField {

		RunnerTextField() {
			this(30);
		}

		RunnerTextField(int column) {
			super(column);
			setMinimumSize(dimension);
			setPreferredSize(dimension);
		}
	}
}
