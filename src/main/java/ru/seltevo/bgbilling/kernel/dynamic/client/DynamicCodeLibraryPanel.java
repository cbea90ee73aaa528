/*
 * Swing panel for managing the dynamic code library kept on the server through DynamicCodeService:
 * a class tree on the left, closable editor tabs for sources, and a collapsible area with compiler
 * errors, warnings and run output. Buttons, the tree and the tab popup all go through
 * performAction, which fires the actions registered in initActions (refresh, new, edit, save,
 * compile, recompile all, delete, run); several actions chain others, for example run saves,
 * compiles and then executes. jbInit must run first, because it fetches the service and builds the
 * tables that the actions fill. The shared hasErrors flag is written by showError and read by the
 * run and delete actions. Each ClassTabPanel keeps its own baseline text, dirty flag, last compile
 * result and run output, so switching tabs can restore what that tab last showed.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.ClosableTabbedPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.GeneratorTemplate;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGLogViewer;
import ru.seltevo.common.client.BGTextDialog;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Панель для управления динамическим кодом: просмотр, редактирование, компиляция, запуск.
 */
public class DynamicCodeLibraryPanel extends BGUTabPanel {
    /**
     * Identifier of this panel, passed to the superclass constructor together with the visible
     * title.
     */
    public static final String TAB_ID = "dynamic_library_panel";

    /**
     * Keys of the DefaultAction instances built in initActions; handlers and buttons fire them by
     * name through performAction, next to the plain "refresh" and "edit" keys.
     */
    private static final String SAVE_CODE = "save_code";
    public static final String COMPILE = "compile";
    private static final String RECOMPILE_ALL = "recompile_all";
    private static final String RUN = "run";

    /**
     * Таблица вывода сообщений от компилятора
     */
    private static class CompilerMessageTable extends BGUTable {

        /**
         * Typed reference to the same model the superclass holds, kept so setData and
         * getSelectedRow need no cast on every call.
         */
        private BGTableModel<CompilationMessage> model;

        /**
         * Builds the column set: full message, source class, line and column, each bound to the
         * CompilationMessage property named in the last argument.
         */
        private static BGTableModel<CompilationMessage> getMessageModel() {
            BGTableModel<CompilationMessage> model = new BGTableModel<CompilationMessage>("") {
                @Override
                protected void initColumns() {
                    addColumn("Сообщение", -1, -1, -1, "message");
                    addColumn("Класс", 130, 160, -1, "source");
                    addColumn("Стр", 30, 45, 60, "line");
                    addColumn("Стлб", 30, 45, 60, "column");
                }
            };
            return model;
        }

        public CompilerMessageTable() {
            super(getMessageModel());
            // The cast always succeeds, because the superclass was just given the model from
            // getMessageModel.
            this.model = (BGTableModel<CompilationMessage>) getModel();
            setAutoRowHeight(true);
            // Sends the table's open gesture to tableClick, which shows long cell text in a
            // separate dialog.
            ClientUtils.addOpenAction(this, e -> tableClick());
        }

        public void setData(List<CompilationMessage> data) {
            model.setData(data);
        }


        /**
         * Does nothing when no row is selected; column 0 opens the whole message and column 1 the
         * source in an 800x480 text dialog, while the line and column cells open nothing.
         */
        private void tableClick() {
            CompilationMessage message = model.getSelectedRow();
            if (message == null)
                return;
            if (getSelectedColumn() == 0) {
                BGTextDialog.showDialog(message.getMessage(), 800, 480);
            } else if (getSelectedColumn() == 1)
                BGTextDialog.showDialog(message.getSource(), 800, 480);
        }
    }

    /**
     * Панель вывода сообщений от выполняемого кода
     */
    private static class RunMessagePane extends BGLogViewer {

        /**
         * Registers one style per run message type under the enum name, so setData can pass
         * getMessageType().name() straight to append; ERR is red, INFO is light grey with extra
         * style flags.
         */
        public RunMessagePane() {
            setEditable(false);
            addStyle(RunMessage.RunMessageType.ERR.name(), Color.red);
            addStyle(RunMessage.RunMessageType.INFO.name(), new Color(204, 204, 204), false, true);
        }

        /**
         * Replaces the whole output: clears the text, then appends each message in list order with
         * the style of its type.
         */
        public void setData(List<RunMessage> result) {
            setText("");
            for (RunMessage msg : result) {
                append(msg.getMessage(), msg.getMessageType().name());
            }

        }

    }

    /**
     * Holds one ClassTabPanel per opened class; the selected tab is the target of save, compile
     * and run.
     */
    private BGTabbedPane sourceTabbedPane = new BGTabbedPane();

    public DynamicCodeLibraryPanel() {
        // Default context for the "kernel.dynamic" module with zero numeric arguments and an empty
        // string.
        this(new ClientContext("kernel.dynamic", 0, 0, ""));
    }

    public DynamicCodeLibraryPanel(ClientContext ctx) {
        super(ctx, TAB_ID, "Управление динамическим кодом");
    }

    /**
     * Tree of server classes and resources; its selection feeds the edit, new and delete actions,
     * and tab switching selects the matching node.
     */
    private DynamicCodeTree codeTree = new DynamicCodeTree();
    private JButton recompileButton = new JButton("Скомпилировать всё");
    private JButton saveButton = new JButton("Сохранить");
    private JButton compileButton = new JButton("Сохранить и скомпилировать");
    private JToggleButton compilerMessagesButton = new JToggleButton("Cообщения компилятора");
    private JPanel compilerMessagesPanel = new JPanel(new GridBagLayout());
    /**
     * Vertical split between editors and messages; created in jbInit and collapsed or opened by
     * setMessagesVisible.
     */
    private BGSplitPaneNoBorder codeAndMessagesSplit;
    private JTabbedPane messagesTabbedPane = new JTabbedPane();
    private CompilerMessageTable errorTable;
    private CompilerMessageTable warningTable;
    private RunMessagePane consoleTable;

    /**
     * Server port for listing, reading, saving, compiling, deleting and running dynamic code; null
     * until jbInit runs.
     */
    private DynamicCodeService dynCodeService;
    /**
     * Result of the latest showError call: true when the last compile or delete result had errors;
     * RUN and delete check it before going on.
     */
    private boolean hasErrors = false;


    @Override
    protected void jbInit() {
        // The service has to be fetched before anything else, since the refresh at the end of this
        // method already calls it.
        dynCodeService = getContext().getPort(DynamicCodeService.class);
        setLayout(new GridBagLayout());

        // левая панель с деревом классов и кнопкой рекомпиляции
        JPanel treePanePanel = new JPanel(new GridBagLayout());
        JScrollPane codeTreeScrollPane = new JScrollPane(codeTree);
        // A larger scroll step, so the mouse wheel moves through the class tree at a usable speed.
        codeTreeScrollPane.getVerticalScrollBar().setUnitIncrement(30);
        treePanePanel.add(codeTreeScrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        treePanePanel.setBorder(BorderFactory.createTitledBorder("Иерархия классов"));

        JPanel leftPanel = new JPanel(new GridBagLayout());
        leftPanel.add(treePanePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        leftPanel.add(recompileButton, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        //Табы для сообщений компилятора

        messagesTabbedPane.addTab("Ошибки", new JScrollPane(errorTable = new CompilerMessageTable()));
        messagesTabbedPane.addTab("Предупреждения", new JScrollPane(warningTable = new CompilerMessageTable()));
        messagesTabbedPane.addTab("Вывод", new JScrollPane(consoleTable = new RunMessagePane()));

        compilerMessagesPanel.add(messagesTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The message area starts hidden and only appears after compile errors, run output or the
        // toggle button.
        compilerMessagesPanel.setVisible(false);
        compilerMessagesPanel.setBorder(BorderFactory.createTitledBorder("Сообщения компилятора"));

        JButton runButton = new JButton("Run (F9)");
        JPanel buttonsPanel = new JPanel(new GridBagLayout());
        buttonsPanel.add(compilerMessagesButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        buttonsPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        buttonsPanel.add(saveButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        buttonsPanel.add(compileButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        buttonsPanel.add(runButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        //центральная панель с кодом классов и панелью открытия сообщений компилятора и кнопок
        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.add(sourceTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // Gives every editor tab its own close button on the right side of the tab.
        sourceTabbedPane.setUI(new ClosableTabbedPaneUI(ClosableTabbedPaneUI.TabCloseButtonAlign.RIGHT));

        // Editors on top and messages below, with 300 as the starting size; refresh later moves
        // the divider on its first run.
        codeAndMessagesSplit = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, topPanel, compilerMessagesPanel, 300);

        JPanel rightPanel = new JPanel(new GridBagLayout());
        rightPanel.add(codeAndMessagesSplit, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        rightPanel.add(buttonsPanel, new GridBagConstraints(0, 10, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // Tree on the left and editors with buttons on the right, starting at 400.
        BGSplitPaneNoBorder mainSplitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel, 400);


        add(mainSplitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));


        // The close menu pops up only on a right click that lands on a tab header;
        // tabForCoordinate returns a negative index for empty space.
        sourceTabbedPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (SwingUtilities.isRightMouseButton(event)) {
                    int index = sourceTabbedPane.getUI().tabForCoordinate(sourceTabbedPane, event.getX(), event.getY());
                    if (index >= 0) {
                        getPopupMenu().show(sourceTabbedPane, event.getX(), event.getY());
                    }
                }
            }
        });

        // When the user switches tabs, the tree selection follows and that tab's last compile
        // result and run output come back, so the message area always belongs to the visible
        // class.
        sourceTabbedPane.addChangeListener(e -> {
            ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
            if (selectedTab != null) {
                codeTree.setSelectedClass(selectedTab.getClassName());
                // Hides the messages for a tab that was never compiled, and shows them again for
                // one that was.
                compilerMessagesPanel.setVisible(selectedTab.getTabResult() != null);
                if (selectedTab.getTabResult() != null)
                    showError(selectedTab.getTabResult(), true);
                // Run output is shown only if the tab's last compile had no errors; otherwise the
                // error list from showError stays on screen.
                if (!selectedTab.isHasErrors() && selectedTab.getMessageList() != null)
                    showConsole(selectedTab.getMessageList());
            }
        });

        // Recompiling everything hits every class on the server, so the user has to confirm it
        // first.
        recompileButton.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(
                    JOptionPane.getRootFrame(),
                    "Вы уверены, что хотите перекомпилировать все динамические классы?",
                    "Подтверждение",
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            performAction(RECOMPILE_ALL);
        });

        // The toggle opens or closes the message area by hand.
        compilerMessagesButton.addActionListener(e -> {
            setMessagesVisible(compilerMessagesButton.isSelected());
        });

        // слушатель кнопки сохранения файла
        saveButton.addActionListener(e -> {
            performAction(SAVE_CODE);
        });

        // редактирование ресурса (class или java)
        codeTree.addActionListener(e -> {
            // Fired by the tree when a class or resource is opened, and loads it into an editor
            // tab.
            performAction("edit");
        });

        // Saving has to come first so that the server compiles the text now in the editor, not the
        // last stored version.
        compileButton.addActionListener(e -> {
            performAction(SAVE_CODE);
            performAction(COMPILE);
        });

        runButton.addActionListener(e -> {
            performAction(RUN);
        });

        // Fills the tree once the layout is built.
        performAction("refresh");
    }

    /**
     * Opens or closes the message area and keeps the toggle button in step when it is called from
     * code; closing hides the divider (size 0) and moves it to the bottom (1.0), opening gives a
     * 5-pixel divider at 70% height, so messages take the lower 30%.
     */
    protected void setMessagesVisible(boolean selected) {
        compilerMessagesButton.setSelected(selected);
        compilerMessagesPanel.setVisible(selected);
        if (!selected) {
            codeAndMessagesSplit.setDividerSize(0);
            codeAndMessagesSplit.setDividerLocation(1.0);
        } else {
            codeAndMessagesSplit.setDividerSize(5);
            codeAndMessagesSplit.setDividerLocation(0.7);
        }
        codeAndMessagesSplit.revalidate();
    }

    /**
     * True until the first refresh, which is the only one that sets the divider position.
     */
    boolean first = true;

    @Override
    protected void initActions() {
        // Refresh always rebuilds the tree from the server list; after the first call it also
        // reloads the source of the selected tab, but only when its editor has keyboard focus.
        new BGActionRefresh(e -> {
            codeTree.recreateTree(dynCodeService.getDynamicClasses());
            ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
            int pos = -1;
            if (first) {
                // First refresh only: moves the split divider to the top, then clears the flag so
                // later refreshes leave the layout alone.
                codeAndMessagesSplit.setDividerLocation(0.0);
                first = false;
            } else if (selectedTab != null && selectedTab.hasFocus()) {
                // Saves the caret so the cursor can go back to the same offset after the text is
                // replaced.
                pos = selectedTab.sourceEditor.getTextPane().getCaretPosition();
                String serverSource = getSource(selectedTab.getClassName());
                // With no local edits, a differing server version replaces the editor text
                // silently; with local edits the user must agree before the edits are dropped and
                // the baseline is reset.
                if (!selectedTab.isTextChanged()) {
                    if (!serverSource.equals(selectedTab.getClassSource())) {
                        selectedTab.setClassSource(serverSource);
                    }
                } else {
                    if (JOptionPane.showConfirmDialog(
                            JOptionPane.getRootFrame(),
                            "В окне редактора есть несохраненные изменения. Вы уверены, что хотите обновить содержимое окна редактора?",
                            "Предупреждение",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        selectedTab.setClassSource(serverSource);
                        selectedTab.setInitialSource(serverSource);
                        selectedTab.setTextChanged(false);
                    }
                }
            }
            // pos stays -1 unless the focused-editor branch ran, so the caret is restored only in
            // that case and only if the offset still fits the new text; for example, pos 120 with
            // a new text of 80 characters leaves the caret where setText put it.
            if (pos > 0 && selectedTab.getClassSource().length() > pos) {
                selectedTab.sourceEditor.getTextPane().setCaretPosition(pos);
                selectedTab.sourceEditor.getTextPane().requestFocus();
            }
        });

        // Creates a class, either from GeneratorOptions passed as the event source or from what
        // the user enters in the class dialog, then saves it to the server and opens it in a new
        // tab.
        new BGActionNew(e -> {
            GeneratorOptions options;
            String source = null;
            if (e.getSource() != null && e.getSource() instanceof GeneratorOptions) {
                options = (GeneratorOptions) e.getSource();

            } else {
                // The dialog starts in the package selected in the tree; any result other than
                // "ok" cancels creation.
                DynamicClassEditDialog classEditDialog = new DynamicClassEditDialog(null, codeTree.getPackage(), true);
                if (!classEditDialog.showDialog().equals("ok")) return;
                options = classEditDialog.getGeneratorOptions();
                GeneratorTemplate selectedTemplate = classEditDialog.getSelectedTemplate();
                // For custom templates, a "java" extension uses the raw resource data as the
                // source unchanged, while a blank extension appends ':' to the name; the delete
                // action treats names containing ':' as files, not java classes.
                if (selectedTemplate instanceof CustomTemplate) {
                    if (selectedTemplate.getExtension().equals("java")) {
                        source = options.getRawResourceData();
                        performAction(COMPILE);
                    } else if (Utils.isBlankString(selectedTemplate.getExtension()))
                        options.setFullClassName(options.getFullClassName() + ":");
                }
            }
            String className = options.getFullClassName();
            // Rejects an empty name and a name ending in '.', such as "com.example.", which names
            // a package and no class.
            if (Utils.isEmptyString(className) || '.' == className.charAt(className.length() - 1)) {
                return;
            }
            // Checks for a duplicate before anything is written, so an existing class is never
            // overwritten by a generated one.
            if (dynCodeService.isClassExists(className)) {
                throw new BGMessageException("Такой класс уже существует!");
            }
            // Without raw template data, the server generates the source from the options.
            if (source == null)
                source = dynCodeService.generateCode(options);
            // Saves first, then refreshes so the tree shows the new entry before its tab is opened
            // and selected.
            saveSource(className, source);
            performAction("refresh");
            ClassTabPanel tabClassPanel = new ClassTabPanel(DynamicClass.getResourceFileSimpleName(options.getFullClassName()), className, source);
            sourceTabbedPane.addTab(tabClassPanel);
            sourceTabbedPane.setSelectedComponent(tabClassPanel);
        });

        // Opens the class named by GeneratorOptions in the event source, or else the tree
        // selection; a blank tree selection does nothing.
        new BGActionEdit(e -> {
            String selectedClass = null;
            if (e.getSource() != null && e.getSource() instanceof GeneratorOptions) {
                selectedClass = ((GeneratorOptions) e.getSource()).getFullClassName();
            } else {
                String selected = codeTree.getSelectedClass();
                if (Utils.notBlankString(selected))
                    selectedClass = selected;
            }
            if (selectedClass != null) {
                try {
                    // The source is always loaded fresh from the server; getSource gives an empty
                    // string after showing an error, so the panel never gets null text.
                    ClassTabPanel tabClassPanel = new ClassTabPanel(DynamicClass.getResourceFileSimpleName(selectedClass), selectedClass, getSource(selectedClass));
                    // Open tabs are found by class name, which each ClassTabPanel passes to its
                    // superclass constructor.
                    BGTabPanel tabPanel = sourceTabbedPane.getTab(selectedClass);
                    if (tabPanel == null) {
                        sourceTabbedPane.addTab(tabClassPanel);
                    } else {
                        sourceTabbedPane.setSelectedComponent(tabClassPanel);
                    }
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });

        // Save works in two modes: a String event source is the class name of a tab to write as it
        // is, which confirmSaveBeforeClose uses; any other source saves the selected tab after
        // checking for changes on the server.
        new DefaultAction(SAVE_CODE, "") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                if (e.getSource() instanceof String) {
                    String tabId = (String) e.getSource();
                    if (Utils.notBlankString(tabId)) {
                        // The by-name branch writes without comparing to the server and then marks
                        // the tab clean with the saved text as the new baseline.
                        ClassTabPanel tab2Save = (ClassTabPanel) sourceTabbedPane.getTab(tabId);
                        if (tab2Save != null) {
                            saveSource(tab2Save.getClassName(), tab2Save.getClassSource());
                            tab2Save.setTextChanged(false);
                            tab2Save.setInitialSource(tab2Save.getClassSource());
                        }
                    }
                } else {
                    ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
                    if (selectedTab != null) {
                        int pos = selectedTab.sourceEditor.getTextPane().getCaretPosition();
                        String serverSource = getSource(selectedTab.getClassName());
                        String initialSource = selectedTab.getInitialSource();
                        // The baseline is the text when the tab was opened or last saved; if the
                        // server copy differs from it, someone else changed the class since then,
                        // and the user chooses: YES loads the server text, NO overwrites the
                        // server with the editor text, CANCEL stops the save.
                        if (!serverSource.equals(initialSource)) {
                            final String message = "Содержимое класса " + selectedTab.getClassName() + " на сервере cо времени открытия изменилось.\n" +
                                    "Если нажмете ДА, то сохранится серверная версия класса, но будут потеряны все ваши изменения.\n" +
                                    "Если нажмете НЕТ, то содержимое класса на сервере перетрется тем, что в данный момент находится в окне редактора.\n" +
                                    "Хотите заменить содержимое редактора серверной версией?";
                            final int userChoice = JOptionPane.showConfirmDialog(
                                    JOptionPane.getRootFrame(),
                                    message,
                                    "Предупреждение",
                                    JOptionPane.YES_NO_CANCEL_OPTION);
                            if (userChoice == JOptionPane.YES_OPTION) {
                                selectedTab.setClassSource(serverSource);
                            } else if (userChoice == JOptionPane.CANCEL_OPTION) {
                                return;
                            }
                        }
                        // Nothing goes to the server unless the editor differs from its baseline,
                        // so pressing save on an unchanged tab sends no request.
                        if (selectedTab.isTextChanged()) {
                            saveSource(selectedTab.getClassName(), selectedTab.getClassSource());
                            selectedTab.setTextChanged(false);
                            selectedTab.setInitialSource(selectedTab.getClassSource());
                            // Puts the caret back at its offset from before the save, if that
                            // offset still fits the text.
                            if (pos > 0 && selectedTab != null && selectedTab.getClassSource().length() > pos) {
                                selectedTab.sourceEditor.getTextPane().setCaretPosition(pos);
                                selectedTab.sourceEditor.getTextPane().requestFocus();
                            }
                        }
                    }
                }
            }
        };

        // Compiles only the selected tab's class on the server and stores the result on the tab so
        // a later switch back can show it; the refresh runs before showError so the tree matches
        // the server state.
        new DefaultAction(COMPILE, "") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
                if (selectedTab != null) {
                    CompilationResult result = dynCodeService.compile(selectedTab.getClassName());
                    selectedTab.setTabResult(result);
                    performAction("refresh");
                    showError(result, true);
                }
            }
        };

        // Shows a wait cursor and wait window during the server-wide recompile; showError gets
        // false because the messages can belong to many classes, so no single editor gets line
        // highlights.
        new DefaultAction(RECOMPILE_ALL, "") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                Window waitwindow = null;
                try {
                    waitwindow = ClientUtils.showWaitWindow("Компилируется всё...");
                    CompilationResult result = dynCodeService.recompileAll();
                    performAction("refresh");
                    showError(result, false);

                } finally {
                    waitwindow.dispose();
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };

        // Deletes the class or resource selected in the tree, after the user confirms a message
        // that depends on its kind.
        new BGActionDelete(e -> {
            String className = codeTree.getSelectedClass();
            if (Utils.isBlankString(className)) {
                ClientUtils.showErrorMessageDialog("Выберите класс для удаления!");
                return;
            }
            String[] classesNames = new String[]{className};
            // Names with ':' are file resources and the rest are java classes; the two lists go to
            // different service calls, and deleting classes causes a recompile of the rest.
            String[] deleteClasses = Arrays.stream(classesNames).filter(i -> !i.contains(":")).toArray(String[]::new);
            String[] deleteFiles = Arrays.stream(classesNames).filter(i -> i.contains(":")).toArray(String[]::new);
            CompilationResult result = null;
            String msg = "";
            if (deleteClasses.length > 0 && deleteFiles.length > 0) {
                msg = "Вы уверены, что хотите удалить: \"" + className + "\"?\n" +
                        "В списке файлов присутствуют java-классы, что приведет к перекомпиляции всех оставшихся классов. " +
                        "В случае ошибки компиляции удаление java-классов не будет произведено, остальные файлы будут удалены.";
            } else {
                //класс или пакет
                if (deleteFiles.length > 0) {
                    msg = "Вы уверены, что хотите удалить файлы: \"" + Utils.toString(deleteFiles, ", ") + "\"";
                }
                if (deleteClasses.length > 0) {
                    msg = "Вы уверены, что хотите удалить java классы: \"" + Utils.toString(deleteClasses, ", ") + "\"?\n" +
                            "Это приведет к перекомпиляции всех оставшихся классов. В случае ошибки компиляции удаление не будет произведено.";
                }
            }
            // Any answer except YES cancels the delete before the server is called.
            if (JOptionPane.showConfirmDialog(
                    JOptionPane.getRootFrame(),
                    msg, "Подтверждение удаления",
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            // When both lists are filled, result ends up holding the class deletion result,
            // because it is assigned second.
            if (deleteFiles.length > 0)
                result = dynCodeService.deleteFiles(deleteFiles);

            if (deleteClasses.length > 0)
                result = dynCodeService.deleteClasses(deleteClasses);
            // showError sets hasErrors; the tab is closed only when the server reported no errors,
            // and the panel passed in is built with just the class name, which is all
            // ClassTabPanel.equals compares.
            showError(result, false);
            if (!hasErrors)
                sourceTabbedPane.remove(new ClassTabPanel(null, className, null));
            performAction("refresh");
        });

        // Run, also bound to F9, saves and compiles the selected class first and executes it only
        // if that compile left hasErrors false.
        new DefaultAction(RUN, "", KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0)) {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                try {
                    ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
                    // Clears the old output at once, so stale text never shows next to a new
                    // compile or run.
                    consoleTable.setText("");
                    performAction(SAVE_CODE);
                    performAction(COMPILE);
                    if (!hasErrors && selectedTab != null) {
                        Window waitwindow = null;
                        try {
                            waitwindow = ClientUtils.showWaitWindow(String.format("Выполнение %s...", selectedTab.getClassName()));
                            // The run output is stored on the tab as well, so the tab change
                            // listener can show it again later.
                            List<RunMessage> result = dynCodeService.run(selectedTab.getClassName(), new String[]{"TODO?"});
                            selectedTab.setMessageList(result);
                            showConsole(result);
                            performAction("refresh");
                        } finally {
                            waitwindow.dispose();
                        }
                    }
                } finally {
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }

            }
        };
    }

    /**
     * Returns the server source, or "" after showing an error dialog, so callers can call equals
     * and length without a null check.
     */
    private String getSource(String className) {
        try {
            return dynCodeService.getSource(className);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        return "";
    }

    /**
     * Sends the text to the server as the new stored source of the class, with no check for
     * conflicts; the save action does that check beforehand.
     */
    private void saveSource(final String className, String source) throws Exception {
        dynCodeService.updateSource(className, source);
    }

    /**
     * Reloads the tree each time the panel is opened.
     */
    @Override
    public void onOpening() {
        performAction("refresh");
    }


    private void highlighErrorLine(ClassTabPanel selectedTab, List<CompilationMessage> errors) {
        if (selectedTab == null)
            return;
        try {
            for (CompilationMessage error : errors) {
                if (error.getLine() > 0)
                    selectedTab.sourceEditor.addHighlightLine((int) error.getLine(), Color.YELLOW);
            }
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Вывод таблицы
     *
     * @param result - результат компиляции
     */
    private void showError(CompilationResult result, boolean isOneTabContext) {
        // Puts errors and warnings into their tables and clears highlights in every open tab
        // first, so highlights from an earlier compile never remain on any tab.
        ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
        errorTable.setData(result.getErrors());
        warningTable.setData(result.getWarnings());
        for (JPanel tabs : sourceTabbedPane.getTabs()) {
            ((ClassTabPanel) tabs).sourceEditor.removeAllHighlights();
        }
        // With errors, the Errors tab is selected and the message area opened; an error-free
        // result leaves the area as it is.
        if (result.getErrors().size() > 0) {
            if (selectedTab != null && isOneTabContext)
                highlighErrorLine(selectedTab, result.getErrors());
            messagesTabbedPane.setSelectedIndex(0);
            setMessagesVisible(true);
            hasErrors = true;
        } else
            hasErrors = false;
        // The per-tab error flag is set only for single-class results, so a recompile of
        // everything does not change what a tab's own compile reported.
        if (selectedTab != null && isOneTabContext)
            selectedTab.setHasErrors(hasErrors);
    }

    /**
     * Вывод списка сообщений
     *
     * @param result - результат выполнения метода run.
     */
    private void showConsole(List<RunMessage> result) {
        // Index 2 is the "Вывод" output tab added last in jbInit.
        consoleTable.setData(result);
        messagesTabbedPane.setSelectedIndex(2);
        setMessagesVisible(true);
    }

    /**
     * меню при нажатии ПКМ на вкладке. Позволяет закрывать вкладки
     */
    @Override
    protected void getPopupMenuItems() {
        // Closes the selected tab, offering to save it first when it has unsaved edits.
        popupMenu.add("Закрыть").addActionListener(e -> {
            ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
            if (selectedTab != null) {
                if (selectedTab.isTextChanged() && JOptionPane.showConfirmDialog(
                        JOptionPane.getRootFrame(),
                        "В редакторе есть несохраненные изменения. Хотите сохранить данные перед закрытием вкладки?",
                        "Предупреждение",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    performAction(SAVE_CODE);
                }
                sourceTabbedPane.removeTab(selectedTab);
            }
        });
        // Asks about unsaved tabs, then rebuilds the tab set with only the selected tab.
        popupMenu.add("Закрыть остальные").addActionListener(e -> {
            confirmSaveBeforeClose();
            ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
            sourceTabbedPane.removeAll();
            sourceTabbedPane.addTab(selectedTab);
        });
        // Asks about unsaved tabs, then removes every editor tab.
        popupMenu.add("Закрыть все").addActionListener(e -> {
            confirmSaveBeforeClose();
            sourceTabbedPane.removeAll();
        });
    }

    /**
     * Asks once for all open tabs: YES saves each changed tab by class name, NO clears the dirty
     * flags so those tabs no longer count as unsaved; with no changed tab nothing is asked.
     */
    private void confirmSaveBeforeClose() {
        boolean hasUnsaved = false;
        for (Component comp : sourceTabbedPane.getComponents()) {
            if (comp instanceof ClassTabPanel) {
                ClassTabPanel tab = (ClassTabPanel) comp;
                if (tab.isTextChanged()) {
                    hasUnsaved = true;
                    break;
                }
            }
        }
        if (hasUnsaved) {
            if (JOptionPane.showConfirmDialog(
                    JOptionPane.getRootFrame(),
                    "Среди открытых вкладок есть несохраненные данные. Сохранить их перед закрытием?",
                    "Предупреждение",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                for (Component comp : sourceTabbedPane.getComponents()) {
                    if (comp != null && comp instanceof ClassTabPanel) {
                        ClassTabPanel tab = (ClassTabPanel) comp;
                        if (tab.isTextChanged()) {
                            // The class name goes in as the event source, which selects the
                            // by-name branch of the save action, so the tab is saved even though
                            // it is not selected.
                            performAction(tab.getClassName(), SAVE_CODE, SAVE_CODE);
                        }
                    }
                }
            } else {
                for (Component comp : sourceTabbedPane.getComponents()) {
                    if (comp != null && comp instanceof ClassTabPanel) {
                        ClassTabPanel tab = (ClassTabPanel) comp;
                        if (tab.isTextChanged()) {
                            tab.setTextChanged(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Вкладка с данными по классу
     */
    private class ClassTabPanel extends BGTabPanel {

        /**
         * Editor with the class source; the panel reads its text pane for caret positions and
         * calls it to add or remove line highlights.
         */
        private BSHEditor sourceEditor = new BSHEditor();
        private JTextField classNameTextField = new JTextField();
        /**
         * Baseline text, set when the tab is opened, saved or reloaded; the dirty flag is found by
         * comparing against it, and the save action uses it to notice changes on the server.
         */
        private String initialSource;
        private boolean textChanged = false;
        /**
         * Last single-class compile result, null until this class is compiled from the tab.
         */
        private CompilationResult tabResult;
        private List<RunMessage> messageList;
        /**
         * Error state of this tab's last compile, kept apart from the panel-wide flag so the tab
         * change listener can decide whether run output should be shown.
         */
        private boolean hasErrors = false;

        /**
         * The text is set before the document listener is added, so loading the initial source
         * does not mark the tab as changed.
         */
        public ClassTabPanel(String tabTitle, String fullClassName, String src) {
            super(fullClassName, tabTitle);
            setLayout(new GridBagLayout());
            sourceEditor.setText(src);
            setInitialSource(src);
            classNameTextField.setText(fullClassName);
            classNameTextField.setEditable(false);
            classNameTextField.setBorder(BorderFactory.createEmptyBorder());
            classNameTextField.setFont(classNameTextField.getFont().deriveFont(Font.BOLD));

            JPanel tabClassPanel = new JPanel(new GridBagLayout());
            tabClassPanel.add(classNameTextField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            tabClassPanel.add(sourceEditor, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

            add(tabClassPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            sourceEditor.getTextPane().getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void removeUpdate(final DocumentEvent e) {
                    changeFlag(e);
                }

                @Override
                public void insertUpdate(final DocumentEvent e) {
                    changeFlag(e);
                }

                @Override
                public void changedUpdate(final DocumentEvent e) {
                    changeFlag(e);
                }

                // Compares the whole document with the baseline, not just counting edits, so
                // typing a character and then deleting it makes the tab clean again.
                private void changeFlag(DocumentEvent e) {
                    try {
                        String text = e.getDocument().getText(0, e.getDocument().getLength());
                        setTextChanged(!text.equals(initialSource));
                    } catch (BadLocationException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            });

        }

        /**
         * Добавление или удаление "*" в случае, если текст в редакторе был изменен
         */
        public void updateTabTitle() {
            // Adds or removes the "*" marker to match textChanged, for example "Foo.java" becomes
            // "Foo.java*" and back; the title is cut at the first '*'.
            String tabTitle = getTabTitle();
            if (textChanged && !tabTitle.contains("*")) {
                tabTitle = tabTitle + "*";
            } else if (!textChanged && tabTitle.contains("*")) {
                tabTitle = tabTitle.substring(0, getTabTitle().indexOf("*"));
            }
            setTabTitle(tabTitle);
        }

        /**
         * Получть имя класса
         *
         * @return - String с полными именем класса
         */
        public String getClassName() {
            // The class name is read from the non-editable field filled in the constructor and
            // also serves as the tab's identity.
            return classNameTextField.getText();
        }

        /**
         * получить код класса из редактора
         *
         * @return - String с кодом класса
         */
        public String getClassSource() {
            return sourceEditor.getText();
        }

        /**
         * установить содержимое окна редактора
         */
        public void setClassSource(String classSrc) {
            // Loading text from outside also resets the baseline, so a server version counts as
            // unchanged.
            sourceEditor.setText(classSrc);
            setInitialSource(classSrc);
        }

        /**
         * Получить первоначальное состояние редактора. Для сравнения с данными с сервера перед сохранением.
         */
        public String getInitialSource() {
            return initialSource;
        }

        /**
         * установить первоначальное состояние редактора
         */
        public void setInitialSource(String source) {
            initialSource = source;
        }

        /**
         * вернет true, если текст в редакторе был изменен, но не был сохранен
         */
        public boolean isTextChanged() {
            return textChanged;
        }

        /**
         * Each change of the flag refreshes the tab title marker.
         */
        public void setTextChanged(boolean textChanged) {
            this.textChanged = textChanged;
            updateTabTitle();
        }

        public CompilationResult getTabResult() {
            return tabResult;
        }

        public void setTabResult(CompilationResult tabResult) {
            this.tabResult = tabResult;
        }

        public List<RunMessage> getMessageList() {
            return messageList;
        }

        public void setMessageList(List<RunMessage> messageList) {
            this.messageList = messageList;
        }

        public boolean isHasErrors() {
            return hasErrors;
        }

        public void setHasErrors(boolean hasErrors) {
            this.hasErrors = hasErrors;
        }

        /**
         * При закрытии вкладки с несохраненными изменениями предлагает сохранить их; отмена оставляет вкладку открытой
         */
        @Override
        public boolean onClosing() {
            // YES saves the selected tab through the normal save action, NO closes and drops the
            // edits, and CANCEL returns false so the tab stays open.
            if (isTextChanged()) {
                int dialogResult = JOptionPane.showConfirmDialog(
                        JOptionPane.getRootFrame(),
                        "В редакторе есть несохраненные изменения. Хотите сохранить данные перед закрытием вкладки?",
                        "Предупреждение",
                        JOptionPane.YES_NO_CANCEL_OPTION);
                switch (dialogResult) {
                    case JOptionPane.YES_OPTION:
                        DynamicCodeLibraryPanel.this.performAction(SAVE_CODE);
                        break;
                    case JOptionPane.CANCEL_OPTION:
                        return false;
                    default:
                        break;
                }
            }
            // The message area belongs to the closing tab, so it is hidden before the superclass
            // finishes the close.
            DynamicCodeLibraryPanel.this.setMessagesVisible(false);
            return super.onClosing();
        }

        /**
         * Вызывается при переключении на вкладку редактора. Панель сообщений скрывается
         */
        @Override
        public void onOpening() {
            // Hides the messages on activation; for a tab with a stored result, the tab change
            // listener of the panel can open them again.
            DynamicCodeLibraryPanel.this.setMessagesVisible(false);
        }

        @Override
        public boolean equals(Object obj) {
            // Two tabs are equal when they edit the same class name, so a panel built with only
            // the name matches an open tab.
            if (obj == null) {
                return false;
            } else {
                if (obj instanceof ClassTabPanel) {
                    return this.getClassName().equals(((ClassTabPanel) obj).getClassName());
                }
                return false;
            }
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            return "Class name: " + getClassName();
        }

        @Override
        public boolean hasFocus() {
            // The refresh action checks this to reload only a tab the user is currently typing in.
            return sourceEditor.hasFocus();
        }
    }
}
