/*
 * Builds an admin tab that runs chosen group operations over a list of contracts. Operation panels
 * come from two sources: classes named in the module document under ContractGroupOperation/item,
 * and ContractGroupOperationFactory classes looked up by name for each installed module and
 * plugin. All of them receive one shared elements map. The left side fills the contract list from
 * the contract search tab, from open contract editors, or from a file, the clipboard or an SQL
 * query; the last three are resolved into contracts by AdminService. On the right each operation
 * is switched on by a checkbox that makes it visible, and doOperation runs every visible operation
 * on the selected contracts, either one contract per click of "next" or all of them at once.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.common.BGComponentBorder;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTextArea;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.admin.common.bean.FieldNameSQL;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.search.client.ContractOpen;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.model.IdTitle;

/**
 * Tab panel that owns the contract list and the ordered collection of operation panels; jbInit
 * wires them together, and the button handlers call doOperation.
 */
public class ContractGroupOperation extends BGUTabPanel {

    /**
     * Client package prefix of modules that also get a second factory lookup under the
     * ru.seltevo.bgbilling.modules naming scheme in loadModules.
     */
    private static final String PREFIX_SELTEVO_BILLING_MODULE_SERVICES = "seltevo.billing.module.services.";

    public final static String TAB_ID = "groupOperation";

    /**
     * Owned by this panel and reused for every "from file" load, so the chooser can start in the
     * last folder used.
     */
    private BGFileChooser fileChooser = new BGFileChooser(this);

    private BGControlPanelListSelect contractList = new BGControlPanelListSelect();

    /**
     * Operations in the order they are stacked on the right panel: XML-configured items first,
     * then module factories, then plugin factories.
     */
    private Collection<ContractGroupOperationItem> operations = new ArrayList<>();

    /**
     * One map instance is handed to every operation through init, so all operations see the same
     * entries.
     */
    private Map<String, Element> elements = new HashMap<>();

    public ContractGroupOperation() {
        super(new ClientContext("admin", 0, 0, ClientUtils.getRBName(ContractGroupOperation.class)), TAB_ID,
                "Групповые операции");
    }

    @Override
    protected void jbInit() throws Exception {
        BGButton all = new BGButton("Все");
        BGButton next = new BGButton("Следующий");
        BGButton contractsFromSearch = new BGButton("Договоры");
        BGButton openedContracts = new BGButton("Открытые договоры");
        next.setPreferredSize(new Dimension(200, next.getPreferredSize().height));
        all.setPreferredSize(new Dimension(200, all.getPreferredSize().height));
        BGSwingUtilites.wrapBorder(contractList, " Договоры ");
        JPanel panelLeft = new JPanel(new GridBagLayout());
        panelLeft.add(contractsFromSearch,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelLeft.add(openedContracts,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelLeft.add(contractList,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelLeft.add(getDataButtonsPanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(Box.createHorizontalGlue(),
                new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        buttonPanel.add(next,
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        buttonPanel.add(all,
                new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());

        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPane.setBorder(null);

        JPanel panelRight = new JPanel(new GridBagLayout());
        panelRight.add(scrollPane,
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 0), 0, 0));
        panelRight.add(buttonPanel,
                new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

        // Each configured item is created through its public no-argument constructor; any failure
        // (bad name, wrong type, constructor error) is swallowed and the item is simply missing.
        for (Element itemElement : XMLUtils.selectElements(getContext().getModuleDoc(),
                "/module/ContractGroupOperation/item")) {
            String className = itemElement.getAttribute("class");
            if (className != null) {
                try {
                    ContractGroupOperationItem item = (ContractGroupOperationItem) Class.forName(className)
                            .getConstructor().newInstance();
                    item.init(elements);
                    operations.add(item);
                } catch (Exception e) {
                }
            }
        }

        // Called after the XML items so that factory-provided operations are added after them.
        loadModules();

        // Each operation occupies two consecutive rows taken from getComponentCount: the hidden
        // panel, then its "switch on" checkbox. For example, the first operation uses rows 0 and 1
        // and the second uses rows 2 and 3.
        for (ContractGroupOperationItem operationItem : operations) {
            operationItem.setVisible(false);
            panel.add(operationItem,
                    new GridBagConstraints(0, panel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
            JCheckBox ocb = new JCheckBox(operationItem.getOperationTitle(), false);
            panel.add(ocb,
                    new GridBagConstraints(0, panel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 5), 0, 0));
            ocb.setVisible(true);

            // Checkbox drawn in the operation's border, initially ticked; unticking it is the way
            // to switch the operation off again.
            final JCheckBox checkBox = new JCheckBox(operationItem.getOperationTitle(), true);
            checkBox.setFocusPainted(false);
            BGComponentBorder componentBorder = new BGComponentBorder(checkBox, operationItem,
                    BorderFactory.createEtchedBorder());
            // Switching off hides the panel, which makes isOperationEnabled false, and brings back
            // the unticked row checkbox.
            checkBox.addActionListener(e1 -> {
                operationItem.setVisible(false);
                ocb.setVisible(true);
                ocb.setSelected(false);
            });
            operationItem.setBorder(componentBorder);
            // Switching on first calls setData so the panel shows fresh data, then shows it. The
            // border checkbox is re-ticked because the user last unticked it to hide the panel.
            ocb.addActionListener(e1 -> {
                operationItem.setData();
                operationItem.setVisible(true);
                ocb.setVisible(false);
                checkBox.setSelected(true);
            });
        }
        // Glue with weighty 1 takes the spare height so the operation rows stay packed at the top.
        panel.add(Box.createVerticalGlue(),
                new GridBagConstraints(0, panel.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        setLayout(new GridBagLayout());
        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, panelLeft, panelRight, 300L),
                new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        // Processes only the first ticked contract and then unticks it, so repeated clicks walk
        // down the list one contract at a time. An item with a null id is still unticked, and if
        // no item is ticked nothing happens.
        next.addActionListener(e1 -> {
            DefaultListModel<BGUListItem> model = contractList.getListModel();
            for (int i = 0; i < model.getSize(); i++) {
                BGUListItem item = model.getElementAt(i);
                if (item.isSelected()) {
                    String id = item.getIdStr();
                    if (id != null) {
                        if (!doOperation(id)) {
                            ClientUtils.showErrorMessageDialog("Не удалось выполнить операцию");
                        }
                    }
                    item.setSelected(false);
                    contractList.repaint();
                    break;
                }
            }
        });

        // Runs every enabled operation once on the whole selection string from getListValues, then
        // unticks all contracts whether or not the run succeeded.
        all.addActionListener(e1 -> {
            boolean result = doOperation(contractList.getListValues());
            contractList.setListItemSelected(false);
            if (!result) {
                ClientUtils.showErrorMessageDialog("Не удалось выполнить операцию");
            }
        });

        contractsFromSearch.addActionListener(e1 -> getContracts());
        openedContracts.addActionListener(e1 -> getOpenedContracts());
    }

    /**
     * Панель кнопок для загрузки данных
     */
    private JPanel getDataButtonsPanel() {
        ActionListener actionListener = e -> loadFrom(e.getActionCommand());
        BGButton loadIdsFromFile = new BGButton("из файла", "file_i", actionListener);
        BGButton loadNumbersFromFile = new BGButton("из файла", "file_n", actionListener);
        BGButton loadIdsFromClipboard = new BGButton("из буфера", "cb_i", actionListener);
        BGButton loadNumbersFromClipboard = new BGButton("из буфера", "cb_n", actionListener);
        BGButton loadIdsFromSQL = new BGButton("SQL", "sql_i", actionListener);
        BGButton loadNumbersFromSQL = new BGButton("SQL", "sql_n", actionListener);
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Коды:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(loadIdsFromFile, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(loadIdsFromClipboard, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(loadIdsFromSQL, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        panel.add(new JLabel("Номера:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(loadNumbersFromFile, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(loadNumbersFromClipboard, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(loadNumbersFromSQL, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }
    /**
     * Загрузка модулей
     */
    public void loadModules() {
        try {
            for (BGModule one : getContext().getWebService(AdminService.class).getModules()) {
                String moduleId = String.valueOf(one.getId());
                String title = one.getTitle();

                String pkg = one.getInstalledModule().getPackageClient();
                addGroupOperation(pkg + ".ContractGroupOperationFactory", moduleId, title);

                if (pkg.startsWith(PREFIX_SELTEVO_BILLING_MODULE_SERVICES)) {
                    // For example, the package "seltevo.billing.module.services.inet" gives the
                    // module name "inet". The factory class tried is then
                    // "ru.seltevo.bgbilling.modules.inet.client.ContractGroupOperationFactory".
                    String moduleName = pkg.substring(PREFIX_SELTEVO_BILLING_MODULE_SERVICES.length());
                    String newPkg = "ru.seltevo.bgbilling.modules." + moduleName
                            + ".client.ContractGroupOperationFactory";
                    addGroupOperation(newPkg, moduleId, title);
                }
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        for (BGPluginBase plugin : BGPluginManagerClient.getManager().getPluginsMap().values()) {
            addGroupOperation(plugin.getId() + ".client.ContractGroupOperationFactory", "", plugin.getName());
        }
    }

    /**
     * Добавление операций
     */
    private void addGroupOperation(String className, String moduleId, String title) {
        // A class that is missing, or that does not implement ContractGroupOperationFactory, is
        // skipped silently, so modules without group operations cost nothing. Each item returned
        // is bound to the shared elements map before it is added.
        try {
            Class<?> clazz = Class.forName(className);
            if (ContractGroupOperationFactory.class.isAssignableFrom(clazz)) {
                ContractGroupOperationFactory groupOperationFactory = (ContractGroupOperationFactory) clazz
                        .getConstructor().newInstance();
                for (ContractGroupOperationItem operationItem : groupOperationFactory.getContractGroupOperations(
                        moduleId, title)) {
                    operations.add(operationItem.init(elements));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Получение из панели поиска
     */
    public void getContracts() {
        ContractOpen contractOpen = (ContractOpen) BGClientBase.getFrame().getTabbedPane()
                .getTab("findContract");
        if (contractOpen == null) {
            ClientUtils.showErrorMessageDialog("Выберите ДОГОВОРЫ в панели открытия договора");
        } else {
            ContractOpen.SearchData searchData = contractOpen.getSearchData();
            if (searchData != null) {
                List<JSONObject> dataForUI = searchData.getDataForUI();
                if (Utils.notEmptyCollection(dataForUI)) {
                    fillContracts(dataForUI.stream()
                            .map(row -> new IdTitle(row.optInt("cid"),
                                    row.optString("contractTitle"))).toList());
                }
            }
        }
    }

    /**
     * получение от открытых панелей
     */
    public void getOpenedContracts() {
        List<JPanel> panels = BGClientBase.getFrame().getTabbedPane().getTabList();

        if (Utils.notEmptyCollection(panels)) {
            List<IdTitle> contracts = new ArrayList<>();

            for (JPanel contractEditorPanel : panels.stream().filter(tab ->  tab instanceof ContractEditor ).toList()) {
                ContractEditor contractEditor = (ContractEditor) contractEditorPanel;
                contracts.add(new IdTitle(contractEditor.getContractId(), contractEditor.getContractTitle()));
            }

            fillContracts(contracts);
        }
    }

    /**
     * Заполняем список договоров и выделяем их
     */
    private void fillContracts(List<IdTitle> contracts) {
        if (Utils.isEmptyCollection(contracts))
            return;

        DefaultListModel<BGUListItem> model = contractList.getListModel();
        model.clear();
        for (IdTitle contract : contracts) {
            model.addElement(new BGUListItem(contract.getId(), contract.getTitle(), true));
        }

        int size = model.getSize();

        if (size > 0)
            BGSwingUtilites.wrapBorder(contractList, " Договоров в списке: " + contracts.size());
        else
            BGSwingUtilites.wrapBorder(contractList, " Договоры ");
    }

    /**
     * Получение данных из файла, буфера или sql запроса
     */
    private void loadFrom(String command) {
        boolean needConvertToIds = command.endsWith("_n");

        if (command.startsWith("file_")) {
            try {
                if (fileChooser.showOpenDialog() == JFileChooser.APPROVE_OPTION) {
                    // The selected file is read line by line; an IOException from opening or
                    // reading it ends in a single "file read error" dialog.
                    FileReader fileReader = new FileReader(fileChooser.getSelectedFile());
                    String contracts = parseFile(needConvertToIds, new BufferedReader(fileReader));
                    fileReader.close();
                    loadFromFile(needConvertToIds, contracts);
                }
            } catch (IOException ex) {
                ClientUtils.showErrorMessageDialog("Ошибка чтения файла!");
            }
        } else if (command.startsWith("cb_")) {
            try {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable transferable = clipboard.getContents(null);

                // Only text clipboard content is used; anything else is ignored without a message.
                if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    StringReader stringReader = new StringReader(
                            (String) transferable.getTransferData(DataFlavor.stringFlavor));
                    String contracts = parseFile(needConvertToIds, new BufferedReader(stringReader));
                    stringReader.close();
                    loadFromFile(needConvertToIds, contracts);
                }
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog("Ошибка разбора данных!");
            }
        } else if (command.startsWith("sql_")) {
            List<String> list = new ArrayList<>();
            // doApply fills this list with the query results. If it is still empty after open
            // returns, nothing is loaded and the current list stays.
            new SQLDialog("SQL редактор", list, needConvertToIds).open();
            if (!list.isEmpty()) {
                // The query results are joined with newlines and then go through the same parsing
                // and server resolution as file input.
                try (StringReader stringReader = new StringReader(Utils.toString(list, "\n"))) {
                    String contracts = parseFile(needConvertToIds, new BufferedReader(stringReader));
                    loadFromFile(needConvertToIds, contracts);
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog("Ошибка разбора данных!");
                }
            }
        }
    }

    /**
     * Диалог ввода SQL запроса
     */
    class SQLDialog extends BGEditorDialog<List<String>> {

        private boolean needConvertToIds = false;
        private JLabel commentLabel = new JLabel();
        private BGTextArea sqlQuery = new BGTextArea(10, 50);

        public SQLDialog(String title, List<String> data, boolean needConvertToIds) {
            super(title, data);
            this.needConvertToIds = needConvertToIds;
            // Hint font is italic at 90% of the default size, so a 12pt label font becomes 10.8pt.
            commentLabel.setFont(
                    commentLabel.getFont().deriveFont(Font.ITALIC)
                            .deriveFont(commentLabel.getFont().getSize2D() * 0.9f));
        }

        @Override
        public void doDialogPanel() {
            String comment = needConvertToIds ? "Введите SELECT запрос с полем 'title'"
                    : "Введите SELECT запрос с полем 'id'";
            commentLabel.setText(comment);
            addFieldV("SQL запрос:", BGSwingUtilites.wrapScrollPane(sqlQuery, 700, 200));
            panel.add(commentLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 5, 3), 0, 0));
        }

        @Override
        public boolean doApply() throws Exception {
            data.clear();
            data.addAll(
                    ContractGroupOperation.this.getContext().getWebService(AdminService.class)
                            .getContractEntriesFromSqlQuery(
                            sqlQuery.getText().trim(), needConvertToIds ? FieldNameSQL.TITLE : FieldNameSQL.ID));
            return true;
        }
    }

    /**
     * Загрузка договоров
     */
    private void loadFromFile(boolean needConvertToIds, String contracts) {
        List<IdTitle> contractList = new ArrayList<>();

        try {
            contractList = getContext().getWebService(AdminService.class)
                    .getContractEntries(contracts, needConvertToIds);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        fillContracts(contractList);
    }

    /**
     * Парсинг данных
     */
    private String parseFile(boolean needConvertToIds, BufferedReader reader) throws IOException {
        StringBuilder contracts = new StringBuilder();
        String delim = needConvertToIds ? "\n" : ",";
        boolean append = false;
        String line = null;
        while ((line = reader.readLine()) != null) {
            if (append)
                contracts.append(delim);
            contracts.append(line);
            append = true;
        }

        return contracts.toString();
    }

    /**
     * Подготовка и выполнение операций
     */
    private boolean doOperation(String cids) {
        if (cids.isEmpty()) {
            ClientUtils.showErrorMessageDialog("Выберите договоры");
            return false;
        }
        List<ContractGroupOperationItem> operations = this.operations.stream()
                .filter(ContractGroupOperationItem::isOperationEnabled).collect(
                        Collectors.toList());
        // если одна операция над одним договором, то после выполнения возвращаем результат, а не true
        if (operations.size() == 1
                && cids.length() < 20
                && Utils.toIntegerList(cids).size() == 1) {
            for (ContractGroupOperationItem item : operations) {
                if (!item.doItemOperation(cids))
                    return false;
            }
        } else {
            for (ContractGroupOperationItem item : operations) {
                item.doItemOperation(cids);
            }
        }
        return true;
    }

    @Override
    protected void initActions() {
        // Registers a refresh action whose handler does nothing.
        new BGActionRefresh(e -> {});
    }

    /**
     * Фабрика для создания операций
     */
    public interface ContractGroupOperationFactory {
        Collection<ContractGroupOperationItem> getContractGroupOperations(String module, String title);
    }

    /**
     * Абстрактный класс для создания групповой операции
     */
    public abstract static class ContractGroupOperationItem extends AbstractBGUPanel<ClientContext, BGUPanel> {

        protected Map<String, Element> elements;

        public ContractGroupOperationItem(LayoutManager layoutManager) {
            // Panels built this way run in the admin context with module id 0.
            super(layoutManager, new ClientContext("admin", 0, 0, null, null));
        }

        public ContractGroupOperationItem(String module, int moduleId, LayoutManager layoutManager) {
            super(layoutManager, new ClientContext(module, moduleId, 0, null, null));
        }

        /**
         * Stores the shared map and returns this, so addGroupOperation can bind and add an item in
         * one expression.
         */
        protected ContractGroupOperationItem init(Map<String, Element> elements) {
            this.elements = elements;
            return this;
        }

        /**
         * Установка данных для отображения и выполнения операции
         */
        protected void setData() {
        }

        @Override
        protected void build() {
            super.build();
        }

        /**
         * Выполнение операции над договором. Возвращаем true при успешном выполнении и false при ошибке.
         *
         * @param cids коды отмеченных договоров, операция выполняется для каждого, либо сразу для всех.
         */
        protected abstract boolean doItemOperation(String cids);

        /**
         * Создание компоненты JTextArea для размещения описания выполняемой операции.
         *
         * @param text текст в JTextArea
         */
        protected JTextArea getTextArea(String text) {
            JTextArea textArea = new JTextArea();
            textArea.setEnabled(false);
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
            textArea.setBackground(getBackground());
            textArea.setForeground(getForeground());
            textArea.setDisabledTextColor(getForeground());
            textArea.setText(text);
            return textArea;
        }

        /**
         * Used as the caption both of the switch-on checkbox and of the border checkbox.
         */
        protected abstract String getOperationTitle();

        /**
         * doOperation runs only panels for which this is true, and by default that means panels
         * the user has switched on.
         */
        protected boolean isOperationEnabled() {
            return this.isVisible();
        }
    }
}
