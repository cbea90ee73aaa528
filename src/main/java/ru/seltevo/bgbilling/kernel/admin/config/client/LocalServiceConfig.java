/*
 * Swing panel that lists, edits, creates, deletes and activates local configuration files kept in
 * the client's local settings folder. setData scans files named local_NNN.config and reads each
 * one's first tab-separated header line (title, edit time in milliseconds, user id) into the
 * table. It marks as active the row whose id is stored under "local.config.id" in the user config.
 * A CardLayout switches between the table, the pattern panel and the text editor. newItem and
 * editItem enter edit mode and show an editor card, while save and cancel leave it and return to
 * the table. The shared edited flag blocks new, edit and delete while an edit is open, and
 * buttonMap lets each handler reach the buttons by action command.
 */
package ru.seltevo.bgbilling.kernel.admin.config.client;

import seltevo.billing.module.common.BGToggleButton;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGServiceConfigModulePatternPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class LocalServiceConfig extends ServiceConfigTabbedPanel {
    /**
     * The four action commands double as buttonMap keys, and BUTTON_PATTERN is also the card name
     * under which the pattern panel is registered.
     */
    private static final String BUTTON_SAVE = "save";
    private static final String BUTTON_CANCEL = "cancel";
    private static final String BUTTON_SET = "set";
    private static final String BUTTON_PATTERN = "pattern";

    // состояние редактирования
    private boolean edited = false;

    /**
     * Passed with the module id to patternPanel.init at the end of every setData.
     */
    private String module = "service";

    /**
     * The row being edited or acted on. newItem, editItem, setConfig and deleteItem assign it. The
     * save handler dereferences it, which works because save is enabled only after newItem or
     * editItem.
     */
    private ConfigData configData = null;
    /**
     * Filled by the ConfigButton constructors and by an explicit put for the pattern toggle.
     * Handlers call get without null checks, so getMainPanel must register all four buttons before
     * any handler runs.
     */
    private Map<String, AbstractButton> buttonMap = new HashMap<>();
    /**
     * Switches between the cards "table", BUTTON_PATTERN and "editor" inside tablePanel.
     */
    private CardLayout tableCardLayout = new CardLayout();
    private BGConfigEditorPane configEditorPane = new BGConfigEditorPane();
    protected ConfigTableModel configTableModel = new ConfigTableModel(ConfigTableModel.class.getName());
    private JPanel tablePanel = new JPanel();
    private BGServiceConfigModulePatternPanel patternPanel = new BGServiceConfigModulePatternPanel();
    private JPanel infoPanel = new JPanel();
    private JPanel notePanel = new JPanel();
    private JPanel valueEditorPanel = new JPanel();
    private JTextField configTitle = new JTextField();
    private Directory<UserInfo> userDirectory;
    private ClientSetup clientSetup = ClientSetup.getInstance();
    /**
     * 0 stands for the text editor view and 1 for the pattern view. It is the fallback for
     * "isPattern" in editItem and the reference value in saveLastUsedView. It is static and not
     * reassigned in this class.
     */
    private static int defaultView = 0;
    
    
    /**
     * If fetching the user directory throws, jbInit is skipped and the error is only shown in a
     * dialog.
     */
    public LocalServiceConfig() {
        try {
            userDirectory = getContext().getDirectory(UserInfo.class, 0);
            jbInit();
        }
        catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Builds the table card (infoPanel) and the editor card (notePanel), which holds the title
     * field, the text editor and a substring search box. It then adds the main panel built by
     * getMainPanel.
     */
    private void jbInit() throws Exception {
        configEditorPane.setText("");

        infoPanel.setLayout(new GridBagLayout());
        notePanel.setLayout(new GridBagLayout());
        valueEditorPanel.setLayout(new GridBagLayout());

        configTitle.setMinimumSize(new Dimension(4, 24));
        configTitle.setPreferredSize(new Dimension(67, 24));
        configTitle.setText("");
        BGUTable table = new BGUTable(configTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        infoPanel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        notePanel.add(new JScrollPane(configEditorPane), new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        notePanel.add(new JLabel("Наименование: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        notePanel.add(configTitle, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Поиск по подстроке "));
        JTextField findText = new JTextField();
        // "Find" always searches from the start, while "Find next" and Enter in the field search
        // from the end of the current selection, so repeated presses step through matches.
        BGButton find = new BGButton("Найти", "find", e -> find(findText.getText(), 0));
        ActionListener findListener = e -> find(findText.getText(), configEditorPane.getSelectionEnd());
        BGButton findNext = new BGButton("Найти далее", "findNext", findListener);

        findText.addActionListener(findListener);

        panel.add(findText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(find, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(findNext, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        notePanel.add(panel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 4, 3), 0, 0));

        setLayout(new GridBagLayout());
        add(getMainPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // A double left click on a row opens it for editing through handleMouseClicked.
        BGSwingUtilites.handleMouseClicked(table, e -> handleMouseClicked(e));
    }

    private void handleMouseClicked(MouseEvent event) {
        if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1) {
            editItem();
        }
    }

    /**
     * Registers the three cards, then creates the buttons. Each ConfigButton puts itself into
     * buttonMap; the toggle button is added by hand.
     */
    private JPanel getMainPanel() {
        tablePanel.setLayout(tableCardLayout);
        tablePanel.add(infoPanel, "table");
        tablePanel.add(patternPanel, BUTTON_PATTERN);
        tablePanel.add(notePanel, "editor");

        // One listener serves all four buttons and dispatches on the action command.
        ActionListener actionListener = e -> {
            String actionCommand = e.getActionCommand();
            if (BUTTON_SAVE.equals(actionCommand)) {
                saveConfigButton_actionPerformed(e);
            }
            else if (BUTTON_SET.equals(actionCommand)) {
                setConfigButton_actionPerformed(e);
            }
            else if (BUTTON_CANCEL.equals(actionCommand)) {
                cancelConfigButton_actionPerformed(e);
            }
            else if (BUTTON_PATTERN.equals(actionCommand)) {
                patternConfigButton_actionPerformed(e);
            }
        };

        // Save and cancel start disabled and set starts enabled, which is the browsing state.
        // newItem and editItem flip these, and save and cancel flip them back.
        ConfigButton saveConfigButton = new ConfigButton("Сохранить", false, BUTTON_SAVE, actionListener);
        ConfigButton cancelConfigButton = new ConfigButton("Отменить", false, BUTTON_CANCEL, actionListener);
        ConfigButton setConfigButton = new ConfigButton("Установить", BUTTON_SET, actionListener);
        BGToggleButton patternConfigButton = new BGToggleButton();
        
        patternConfigButton.setMargin(new Insets(2, 4, 2, 2));
        patternConfigButton.setText("Шаблон");        
        // The pattern toggle stays disabled until an item is opened for editing.
        patternConfigButton.setEnabled(false);;
        patternConfigButton.setActionCommand(BUTTON_PATTERN);        
        patternConfigButton.addActionListener(actionListener);  
        
        buttonMap.put(BUTTON_PATTERN, patternConfigButton);
        
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(saveConfigButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 5), 0, 0));
        buttonPanel.add(cancelConfigButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 10), 0, 0));
        buttonPanel.add(setConfigButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
        buttonPanel.add(patternConfigButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Конфигурация "));
        panel.add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Case-insensitive search: both the text and the query are lowercased before indexOf. Example:
     * in "abcabc" a search for "bc" from 0 selects 1..3. Next from 3 selects 4..6. Next from 6
     * equals the length, so the search restarts at 0 and selects 1..3 again.
     */
    private void find(String str, int offset) {
        String data = configEditorPane.getText().toLowerCase();
        str = str.toLowerCase();

        // A search that would start at the very end is moved back to the start.
        if (offset == data.length()) {
            offset = 0;
        }

        int index = data.indexOf(str, offset);

        if (index != -1) {
            configEditorPane.select(index, index + str.length());
            configEditorPane.getCaret().setSelectionVisible(true);
        }
        else {
            // When nothing is found after a nonzero offset, the search wraps once to the start. A
            // search that already began at 0 leaves the selection unchanged.
            if (offset > 0) {
                index = data.indexOf(str, 0);

                if (index != -1) {
                    configEditorPane.select(index, index + str.length());
                    configEditorPane.getCaret().setSelectionVisible(true);
                }
            }
        }
    }

    /**
     * Rebuilds the table from disk. Only the header line of each file is read here; editItem loads
     * the body later.
     */
    @Override
    public void setData() {
        int moduleId = getModuleId();

        try {
            File configDir = ClientUtils.getLocalSettingFolder();

            // If the folder is missing, the table is not refreshed and edited is not reset, but
            // the pattern panel is still initialised.
            if (configDir.exists() && configDir.isDirectory()) {
                List<ConfigData> configDatas = new ArrayList<ConfigData>();

                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // The name must carry exactly three digits: local_007.config is accepted,
                        // while local_1000.config and local_7.config are not.
                        return !pathname.isDirectory()
                                && pathname.canRead()
                                && pathname.getName().matches("^local_\\d{3}\\.config$");
                    }
                };

                // The id of the active config, with 0 when the key is absent.
                int configId = clientSetup.getUserConfig().getInt("local.config.id", 0);

                for (File file : configDir.listFiles(fileFilter)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new FileInputStream(file),
                            "UTF-8"));

                    // An empty file makes readLine return null, so split throws and the outer
                    // catch shows the error. This abandons the rest of the scan.
                    String[] headerField = reader.readLine().split("\t");

                    reader.close();

                    // Headers without exactly three tab-separated fields are skipped, so a title
                    // containing a tab hides its file from the table.
                    if (headerField.length == 3) {
                        // Characters 6 to 8 are the digits after "local_", e.g. local_042.config
                        // gives "042" and id 42.
                        int id = Utils.parseInt(file.getName().substring(6, 9));
                        int userId = Utils.parseInt(headerField[2], 0);
                        // If the directory has no entry for the user id, the user column shows
                        // "???".
                        UserInfo userInfo = userDirectory.get(userId);

                        configDatas.add(ConfigData.builder()
                                .setId(id)
                                .setTitle(headerField[0])
                                .setLastEdited(new Date(Utils.parseLong(headerField[1], file.lastModified())))
                                .setUserId(userId)
                                .setUserName(userInfo != null ? userInfo.getName() : "???")
                                .setActive(id == configId).build());
                    }
                }

                // Replaces all rows at once, so deleted or renamed files disappear from the table.
                configTableModel.setData(configDatas);

                edited = false;
            }
        }
        catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Runs even after a failed scan, so the pattern panel always tracks the current module id.
        patternPanel.init(module, moduleId);
    }

    /**
     * Same effect as handleMouseClicked, but it requires exactly two clicks rather than more than
     * one.
     */
    void tableConfig_mouseClicked(MouseEvent mouseEvent) {
        if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() == 2) {
            editItem();
        }
    }

    /**
     * Requires a non-blank title, picks a free file id for a new config, writes the file and
     * reloads the table before returning to browsing mode.
     */
    void saveConfigButton_actionPerformed(ActionEvent actionEvent) {
        if (configTitle.getText().trim().length() == 0) {
            ClientUtils.showErrorMessageDialog("Введите название");
            return;
        }
        
        // In pattern view the editor text is regenerated from the pattern panel first, so the
        // saved body includes pattern edits.
        if (buttonMap.get(BUTTON_PATTERN).isSelected()) {     
            configEditorPane.setText(patternPanel.getTextConfig());
        }

        // Id 0 is treated as a config never saved. The loop takes the lowest index whose file does
        // not exist: with files 1, 2 and 4 present, the new id is 3.
        if (configData.getId() == 0) {
            int index = 1;

            while (true) {
                File file = ClientSetup.getLocalConfigFile(index);

                if (!file.exists()) {
                    break;
                }
                index++;
            }

            // The index reaches 1000 only when 1 to 999 all exist. Such ids are refused because
            // setData only picks up names with three digits.
            if (index > 999) {
                ClientUtils.showErrorMessageDialog("Количество конфигураций " +
                        "превысило максимальное значение (999).\nСохранение невозможно.");
                return;
            }

            configData.setId(index);
        }

        configData.setModuleId(getModuleId());
        configData.setLastEdited(new Date());
        configData.setTitle(configTitle.getText().trim());
        configData.setConfig(configEditorPane.getText().trim());
        // The current user becomes the owner, even when someone else's config is edited.
        configData.setUserId(clientSetup.getUserId());
      
        try {
            File file = ClientSetup.getLocalConfigFile(configData.getId());
            // File layout: one header line of title, TAB, edit time in milliseconds, TAB, user id
            // and a newline, then the trimmed config body. setData and editItem read this layout
            // back.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

            writer.write(configData.getTitle());
            writer.write("\t");
            writer.write(String.valueOf(configData.getLastEdited().getTime()));
            writer.write("\t");
            writer.write(String.valueOf(configData.getUserId()));
            writer.write("\n");

            writer.write(configData.getConfig());

            writer.flush();
            writer.close();

            // Reloading from disk shows the new or changed row with its fresh date and owner.
            setData();

            edited = false;

            // Restores the browsing button state, the same state the cancel handler sets.
            buttonMap.get(BUTTON_SAVE).setEnabled(false);
            buttonMap.get(BUTTON_CANCEL).setEnabled(false);
            buttonMap.get(BUTTON_SET).setEnabled(true);
            buttonMap.get(BUTTON_PATTERN).setEnabled(false);

            // Records the view in use before switching back to the table; saveLastUsedView also
            // clears the toggle.
            saveLastUsedView();
            tableCardLayout.show(tablePanel, "table");

        }
        catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
    
    /**
     * Discards the edit without writing anything and returns to the table with the browsing button
     * state.
     */
    void cancelConfigButton_actionPerformed(ActionEvent e) {
        edited = false;
        buttonMap.get(BUTTON_SAVE).setEnabled(false);
        buttonMap.get(BUTTON_CANCEL).setEnabled(false);
        buttonMap.get(BUTTON_SET).setEnabled(true);
        buttonMap.get(BUTTON_PATTERN).setEnabled(false);
        tableCardLayout.show(tablePanel, "table");
        
        saveLastUsedView();
    }

    /**
     * Makes the selected config active by storing its id under "local.config.id" and saving the
     * user config. setData then recomputes the active flags. The reload runs even if saving the
     * user config failed.
     */
    void setConfigButton_actionPerformed(ActionEvent e) {
        configData = configTableModel.getSelectedRow();
        if (configData == null) {
            ClientUtils.showErrorMessageDialog("Выберите конфиг");
        }
        else {
            try {            
                clientSetup.getUserConfig().set("local.config.id", String.valueOf(configData.getId()));
                clientSetup.saveUserConfig();
            }
            catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            setData();
        }
    }
    
    /**
     * On select, the editor text is parsed into the pattern table and that card is shown. On
     * deselect, the text is rebuilt from the pattern panel and the editor returns, so edits carry
     * across both views.
     */
    void patternConfigButton_actionPerformed(ActionEvent e) {
        if (buttonMap.get(BUTTON_PATTERN).isSelected()) {
            patternPanel.setDataPatternTable(configEditorPane.getText(), true);
            tableCardLayout.show(tablePanel, BUTTON_PATTERN);
        }
        else {
            configEditorPane.setText(patternPanel.getTextConfig());
            tableCardLayout.show(tablePanel, "editor");
        }
    }
   
    /**
     * Stores "isPattern" as "1" or "0" only when the view differs from defaultView, otherwise as
     * "default". With defaultView 0, leaving from pattern view stores "1" and leaving from the
     * editor stores "default".
     */
    private void saveLastUsedView() {
        int sel = buttonMap.get(BUTTON_PATTERN).isSelected() ? 1 : 0;
        
        if (sel != defaultView) {                 
            clientSetup.getUserConfig().set("isPattern", String.valueOf(sel));            
        } else {
            clientSetup.getUserConfig().set("isPattern", "default");        
        }    

        // Unselecting the toggle lets the next editItem set it from the stored preference alone.
        buttonMap.get(BUTTON_PATTERN).setSelected(false);
    }
    /**
     * Starts a blank config in the text editor. Unlike editItem, it ignores the stored view
     * preference.
     */
    @Override
    public void newItem() {
        if (!edited) {
            edited = true;
            buttonMap.get(BUTTON_SAVE).setEnabled(true);
            buttonMap.get(BUTTON_CANCEL).setEnabled(true);
            buttonMap.get(BUTTON_SET).setEnabled(false);
            buttonMap.get(BUTTON_PATTERN).setEnabled(true);

            configData = new ConfigData();

            configTitle.setText("");
            configEditorPane.setText("");

            tableCardLayout.show(tablePanel, "editor");
        }
    }

    /**
     * Ignored while another edit is open. It needs a selected row.
     */
    @Override
    public void editItem() {
        if (!edited) {
            configData = configTableModel.getSelectedRow();
            if (configData == null) {
                ClientUtils.showErrorMessageDialog("Выберите конфиг");
            }
            else {
                // The table row only holds header data, so the body is read from the file here
                // before the editor is filled.
                configData.setConfig(ClientSetup.getLocalConfig(configData.getId()));

                configTitle.setText(configData.getTitle());
                configEditorPane.setText(configData.getConfig());

                edited = true;

                buttonMap.get(BUTTON_SAVE).setEnabled(true);
                buttonMap.get(BUTTON_CANCEL).setEnabled(true);
                buttonMap.get(BUTTON_SET).setEnabled(false);
                buttonMap.get(BUTTON_PATTERN).setEnabled(true);

                // The pattern table is prepared in both views, so the toggle can switch either way
                // at once.
                patternPanel.setDataPatternTable(configEditorPane.getText(), true);
                
                // 0 shows the editor and 1 shows the pattern card with the toggle pressed. Any
                // other value changes no card, though the buttons are already in edit state.
                switch (clientSetup.getUserConfig().getInt("isPattern", defaultView)){
                    case (0) : 
                        tableCardLayout.show(tablePanel, "editor");
                        break;                            
                    case (1) : 
                        tableCardLayout.show(tablePanel, BUTTON_PATTERN);   
                        buttonMap.get(BUTTON_PATTERN).setSelected(true);
                        break;    
                }
            }
        }
    }

    /**
     * Refuses the active config, asks for confirmation, then deletes the file and removes the row.
     * Nothing happens while an edit is open.
     */
    @Override
    public void deleteItem() {
        if (!edited) {
            configData = configTableModel.getSelectedRow();
            if (configData == null) {
                ClientUtils.showErrorMessageDialog("Выберите конфиг");
            }
            else if (configData.isActive()) {
                ClientUtils.showErrorMessageDialog("Нельзя удалить активный конфиг");
            }
            else if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                    "Удалить конфиг?",
                    "Удаление",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                try {
                    ClientSetup.getLocalConfigFile(configData.getId()).delete();

                    // The selection is read again for the row to remove.
                    configTableModel.deleteRow(configTableModel.getSelectedRow());
                }
                catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
    }

    /**
     * Columns bind by property name to ConfigData fields: active, lastEdited, title and userName,
     * after the id column.
     */
    class ConfigTableModel extends BGTableModel<ConfigData> {

        public ConfigTableModel(String name) {
            super(name);
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Активная", 80, 80, 80, "active", true);
            addColumn("Дата", 150, 160, 170, "lastEdited", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Пользователь", 200, 250, 300, "userName", true, HorizontalAlignmentTableCellRenderer.CENTER());
        }
    }

    /**
     * Each instance registers itself in the enclosing buttonMap under its action command. A second
     * button with the same command would replace the first entry. The three-argument constructor
     * creates an enabled button.
     */
    class ConfigButton extends BGButton {
        ConfigButton(String text, String actionCommand, ActionListener actionListener) {
            this(text, true, actionCommand, actionListener);
        }

        ConfigButton(String text, boolean enabled, String actionCommand, ActionListener actionListener) {
            setText(text);
            setEnabled(enabled);
            setActionCommand(actionCommand);
            setMargin(new Insets(2, 4, 2, 4));

            addActionListener(actionListener);

            LocalServiceConfig.this.buttonMap.put(actionCommand, this);
        }
    }
}
