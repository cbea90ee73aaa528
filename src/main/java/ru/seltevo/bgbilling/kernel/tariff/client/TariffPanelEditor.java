/*
 * A Swing editor for one tariff plan, shown inside the tariff list panel, that loads the plan from
 * the server, lets the user edit its titles, flags, comments, contract filter, labels,
 * configuration and tree, and sends the changes back. The new, copy, edit and delete actions set
 * tariffPlanId and then call showTariffEditor, which runs setTariffPlanData to fill every field
 * from a TariffPlanInfo response. The ok action's updateTariff sends the form as an
 * UpdateTariffPlan request and saves the label selection through TariffService. Tree edits are
 * saved by the tree itself, so close and flush handle only the change notification.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.BGTextArea;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Panel with one editor card; the owning TariffPanel supplies the plan table, selection model,
 * label filter panel and contract label service that the actions read and refresh.
 */
public class TariffPanelEditor
    extends BGUPanel
{
    /**
     * Card name of the editor panel inside cardPanel; showTariffEditor uses it to bring the editor
     * forward.
     */
    private static final String TARIFF_EDITOR = "editor";
    public static final String TAB_ID = "newTariffPlanEditor";

    private TariffTree tree;
    private TariffPanel tariffPanel;

    /**
     * While false, fillTable queues the contract label tree load as an after-jbInit task instead
     * of doing it at once.
     */
    private boolean init = false;
    /**
     * Face filter code taken from the pressed FaceButton's action command: 0, 1 or 2 for the three
     * buttons, 0 until a button or a loaded plan changes it.
     */
    private int currentFace = 0;
    /**
     * Id of the plan being edited; 0 means nothing loaded yet, and setTariffPlanData does nothing
     * for values below 1.
     */
    private int tariffPlanId = 0;

    private JTextField tariffPlanTitleInGUI = new JTextField();
    private JTextField tariffPlanTitleInWEB = new JTextField();
    private JCheckBox isUsedCheckBox = new JCheckBox("тарифный план используется");
    private JCheckBox isWebCheckBox = new JCheckBox("использовать основное название тарифного плана");
    private ButtonGroup faceButtonGroup = new ButtonGroup();
    private BGTextField maskText = new BGTextField();

    private BGConfigEditorPane config = new BGConfigEditorPane();
    private BGTextArea comment = new BGTextArea();
    private BGTextArea description = new BGTextArea();

    private CardLayout cardPanelLayout = new CardLayout();
    /**
     * Switches the tree tab between the "tree" card with a loaded TariffTree and the empty
     * "nothing" card for plans without a tree.
     */
    private CardLayout treePanelContainerLayout = new CardLayout();

    private JTabbedPane tabbedPane = new JTabbedPane();
    private JTabbedPane settingsTabPane = new JTabbedPane();
    private JTabbedPane commentTabPane = new JTabbedPane();
    private JPanel treePanel = new JPanel(new GridBagLayout());
    private JPanel cardPanel = new JPanel(cardPanelLayout);
    private JPanel treePanelContainer = new JPanel(treePanelContainerLayout);
    /**
     * Created in the constructor rather than here because it needs the kernel context and a
     * supplier bound to this instance.
     */
    private TariffVarsPanel tariffVarsPanel = null;

    private TariffLabelTree tariffLabelTree = new TariffLabelTree();
    private ContractLabelTree contractLabelTree = new ContractLabelTree();
    /**
     * Holder for the tariff web service; getTariffService, updateTariff and setLabelTreeData all
     * obtain the service through it.
     */
    private WebServiceHolder<TariffService> tariffService = new WebServiceHolder<>(TariffService.class, 0);

    /**
     * Stores the owning panel, whose table, model and label panel the actions use later.
     */
    public TariffPanelEditor(TariffPanel tariffPanel)
    {
        this.tariffPanel = tariffPanel;
        // The service is passed as a supplier, so the vars panel asks for it each time it needs it
        // rather than holding one instance.
        tariffVarsPanel = new TariffVarsPanel(getKernelContext(), () -> getTariffService());
        // The tariff label tree reuses the popup menu of the list panel's label filter.
        tariffLabelTree.setPopupMenu(tariffPanel.labelPanel.popupFilterMenu);
    }

    /**
     * Builds the editor layout: titles, comment tabs and settings tabs on the left, and the tree
     * and tariff variables tabs on the right of a split pane.
     */
    @Override
    protected void jbInit() throws Exception
    {
        BGSwingUtilites.wrapBorder(this, "Редактор тарифа");

        // Reset before the contract filter panel is built, so the fillTable call inside
        // getContractFilterPanel defers the contract label tree load.
        init = false;

        // A selected "use main title" box disables the web title field, because
        // RepeatDocumentListener then keeps that field in step with the main title.
        isWebCheckBox.addChangeListener(e -> {
            tariffPlanTitleInWEB.setEnabled(!isWebCheckBox.getModel().isSelected());
        });

        JPanel titlePanelGUI = new JPanel(new GridBagLayout());
        BGSwingUtilites.wrapBorder(titlePanelGUI, "Название");
        tariffPlanTitleInGUI.setToolTipText("Название тарифного плана");
        titlePanelGUI.add(tariffPlanTitleInGUI, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 3, 0), 0, 0));
        titlePanelGUI.add(isUsedCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        isUsedCheckBox.setToolTipText("Флаг того, что данный тарифный план используется");

        JPanel titlePanelWEB = new JPanel(new GridBagLayout());
        BGSwingUtilites.wrapBorder(titlePanelWEB, "Название в личном кабинете");
        tariffPlanTitleInWEB.setToolTipText("Название тарифного плана в личном кабинете");
        titlePanelWEB.add(tariffPlanTitleInWEB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 3, 0), 0, 0));
        titlePanelWEB.add(isWebCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        isWebCheckBox.setToolTipText("Использовать основное название тарифного плана для личного кабинета");

        // Each edit of the main title is mirrored into the web title while the web checkbox is
        // selected.
        tariffPlanTitleInGUI.getDocument()
            .addDocumentListener(new RepeatDocumentListener());

        JPanel labelPanel = new JPanel(new GridBagLayout());

        labelPanel.add(new JScrollPane(tariffLabelTree), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        JPanel configPanel = new JPanel(new GridBagLayout());

        configPanel.add(new JScrollPane(config), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        settingsTabPane.add(getContractFilterPanel(), "Фильтр по договору");
        settingsTabPane.add(labelPanel, "Метки");
        settingsTabPane.add(configPanel, "Конфигурация");

        commentTabPane.add(getTextAreaPanel(comment), "Комментарий");
        commentTabPane.add(getTextAreaPanel(description), "Описание (личный кабинет)");

        JPanel preferencesPanel = new JPanel(new GridBagLayout());
        preferencesPanel.add(titlePanelGUI, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,3,3), 0, 0));
        preferencesPanel.add(titlePanelWEB, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,3,3), 0, 0));
        preferencesPanel.add(commentTabPane, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,3,3), 0, 0));
        preferencesPanel.add(settingsTabPane, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,3,3), 0, 0));

        treePanelContainer.add(treePanel, "tree");
        treePanelContainer.add(new JPanel(), "nothing");

        tabbedPane.add("Дерево", treePanelContainer);
        tabbedPane.add("Переменные (тарифа)", tariffVarsPanel);
        // Index 1 is the variables tab, the second one added, so the variables are reloaded each
        // time that tab is selected and not when the plan is opened.
        tabbedPane.addChangeListener(e -> {
            if (tabbedPane.getSelectedIndex() == 1) {
                tariffVarsPanel.loadTariffVars();
            }
        });

        BGSplitPaneNoBorder mainTab = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, preferencesPanel, tabbedPane, 400L);

        JPanel editorPanel = new JPanel(new GridBagLayout());
        editorPanel.add(mainTab, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        cardPanel.add(editorPanel, TARIFF_EDITOR);
        this.setLayout(new GridBagLayout());
        this.add(cardPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Wraps a line-wrapped text area in a scroll pane of the given preferred size and a panel that
     * fills the cell, for the comment tabs.
     */
    private JPanel getTextAreaPanel(BGTextArea textArea)
    {
        textArea.setLineWrap(true);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(
            BGSwingUtilites.wrapScrollPane(textArea, 200, 120),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
        );

        return panel;
    }

    /**
     * Builds the contract filter tab: three face toggle buttons, a mask field and the contract
     * label tree. The grid rows place the mask at row 1, between the buttons at row 0 and the tree
     * at row 2, although the tree is added first.
     */
    private JPanel getContractFilterPanel()
    {
        // Each face button's action command holds its face code, so one listener serves all three
        // buttons.
        ActionListener actionListener = e -> setCurrentFace(e.getActionCommand());

        JPanel fizYurPanel = new JPanel(new GridBagLayout());
        fizYurPanel.setBorder(new BGTitleBorder(" Лицо "));
        fizYurPanel.add(
            new FaceButton("Любое", "0", faceButtonGroup, actionListener),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0)
        );
        fizYurPanel.add(
            new FaceButton("Физич.", "1", faceButtonGroup, actionListener),
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 3, 0), 0, 0)
        );
        fizYurPanel.add(
            new FaceButton("Юридич.", "2", faceButtonGroup, actionListener),
            new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 3, 3), 0, 0)
        );

        JScrollPane scrollPane = new JScrollPane(contractLabelTree);
        scrollPane.setBorder(new BGTitleBorder(" Метки договоров "));

        // Runs during jbInit, when tariffPlanId is still whatever it was before the panel was
        // built, to queue the label tree load and preselect groups.
        fillTable();

        maskText.setEditable(true);
        maskText.setOpaque(true);

        JPanel textPanel = new JPanel(new GridBagLayout());
        textPanel.setBorder(new BGTitleBorder(" Маска "));
        textPanel.add(maskText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(fizYurPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(scrollPane, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(textPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Parses the button's action command; for example, pressing the second button gives "1", so
     * currentFace becomes 1 and updateTariff sends face=1.
     */
    private void setCurrentFace(String actionCommand)
    {
        currentFace = Utils.parseInt(actionCommand);
    }

    /**
     * False while no tree is loaded; otherwise the tree reports whether its changes still await a
     * flush.
     */
    public boolean isNeedFlush()
    {
        return tree != null ? tree.isNeedFlush() : false;
    }

    /**
     * Loads the current plan with a TariffPlanInfo request and fills every control from the
     * returned tariffPlan element. It then rebuilds the tree view, reloads the contract groups and
     * labels, hands the id to the variables panel, and resets all tab panes to their first tab.
     */
    public void setTariffPlanData()
        throws Exception
    {
        // No request is made for a plan id below 1, so the controls keep their previous contents.
        if (tariffPlanId < 1) {
            return;
        }

        Request request = new Request()
            .setModule(getContext().getModule())
            .setAction("TariffPlanInfo")
            .setAttribute("tpid", tariffPlanId);

        Document doc = getContext().getDocument(request);

        if (!ClientUtils.checkStatus(doc)) {
            return;
        }

        // A failed status or a missing tariffPlan element stops here with the controls left
        // unchanged.
        Element plan = XMLUtils.selectElement(doc, "//tariffPlan");

        if (plan == null) {
            return;
        }

        // The id is re-read from the response, falling back to -1 when the attribute is absent.
        tariffPlanId = Utils.parseInt(XMLUtils.getAttribute(plan, "id", "-1"));

        isUsedCheckBox.setSelected(Utils.parseBoolean(plan.getAttribute("used"), false));
        // The used flag defaults to false and useTitleInWeb defaults to true when the attribute
        // cannot be parsed.
        isWebCheckBox.setSelected(Utils.parseBoolean(plan.getAttribute("useTitleInWeb"), true));
        comment.setText(plan.getAttribute("comment"));
        description.setText(plan.getAttribute("description"));
        maskText.setText(plan.getAttribute("mask"));
        config.setText(ClientUtils.linesToString(XMLUtils.selectElement(plan, "//config")));

        tariffPlanTitleInGUI.setText(XMLUtils.getAttribute(plan, "title", "Без названия ;-(("));
        // With no titleWeb attribute, the web title falls back to the main title just set. When
        // the web checkbox is selected, the listener's deferred copy of the main title runs after
        // this method and leaves the web field equal to the main title.
        tariffPlanTitleInWEB.setText(XMLUtils.getAttribute(plan, "titleWeb", tariffPlanTitleInGUI.getText()));

        // Restoring the face here keeps updateTariff's face value in line with the button selected
        // below even if the user presses no button.
        currentFace = Utils.parseInt(plan.getAttribute("face"));

        // Selects the button whose action command parses to the stored face; for example, face "2"
        // selects the third button, and through the group deselects the others.
        faceButtonGroup.getElements().asIterator().forEachRemaining(button -> {
            if (Utils.parseInt(button.getActionCommand()) == currentFace) {
                button.setSelected(true);
            }
        });

        // Missing or unparsable tree_id gives -1, which, like 0, shows the empty card instead of a
        // tree.
        int treeId = Utils.parseInt(plan.getAttribute("tree_id"), -1);

        if (treeId > 0) {
            // A new TariffTree is built for every load and replaces the previous one in both the
            // field and the panel.
            TariffTree tree = new TariffTree();
            tree.init(this, treeId);
            this.tree = tree;

            treePanel.removeAll();
            treePanel.add(tree.getViewable(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 0, 0), 0, 0));

            treePanelContainerLayout.show(treePanelContainer, "tree");

            // The tree reports needFlush changes, and the flush action is enabled only while the
            // new value is TRUE.
            tree.addPropertyChangeListener(evt -> {
                if ("needFlush".equals(evt.getPropertyName())) {
                    flush.setEnabled(Boolean.TRUE.equals(evt.getNewValue()));
                }
            });
        }
        else {
            treePanelContainerLayout.show(treePanelContainer, "nothing");
        }

        // Refreshes the contract group selection for the loaded plan id.
        fillTable();

        setLabelTreeData(tariffLabelTree, tariffPlanId);

        tariffVarsPanel.setTariffPlanId(tariffPlanId);

        // Every load starts on the tree tab, the contract filter tab and the comment tab.
        tabbedPane.setSelectedIndex(0);
        settingsTabPane.setSelectedIndex(0);
        commentTabPane.setSelectedIndex(0);
    }

    /**
     * Returns the holder's service; the constructor's supplier calls this method.
     */
    public TariffService getTariffService() {
        return tariffService.get();
    }

    /**
     * Saves the form fields and the label selection. Tree edits are not part of this save.
     */
    DefaultAction ok = new DefaultAction("ok", "Сохранить")
    {
        {
            putValue(SHORT_DESCRIPTION, "<html>Сохранить изменения, <b>не связанные</b> с деревом тарифа</html>");
        }

        @Override
        public void actionPerformedImpl(ActionEvent e)
            throws Exception
        {
            updateTariff();
        }
    };

    /**
     * Tells the server about tree changes; it is disabled on each showTariffEditor call and
     * re-enabled by the tree's needFlush event.
     */
    DefaultAction flush = new DefaultAction("ok.flush", "Оповестить об изменениях")
    {
        {
            putValue(SHORT_DESCRIPTION, "<html>Изменения в дереве сохраняются <b>немедленно</b>, однако некоторые модули<br/>после правки дерева необходимо \"Оповестить об изменениях\"</html>");
        }

        @Override
        public void actionPerformedImpl(ActionEvent e)
            throws Exception
        {
            tree.flush();
        }
    };

    /**
     * Closes the editor, first asking about unflushed tree changes. Yes flushes, No closes without
     * flushing, and Cancel or dismissing the dialog keeps the editor open.
     */
    DefaultAction close = new DefaultAction("close", "Закрыть")
    {
        @Override
        public void actionPerformedImpl(ActionEvent e)
            throws Exception
        {
            if (tree != null && tree.isNeedFlush()) {
                int result = JOptionPane.showConfirmDialog(
                        JOptionPane.getRootFrame(), 
                        "Тарифное дерево было изменено. Оповестить серверные приложения об изменениях?",
                        "Предупреждение",
                        JOptionPane.YES_NO_CANCEL_OPTION);

                switch (result)
                {
                    case JOptionPane.YES_OPTION:
                        flush.perform();
                    break;
                    case JOptionPane.NO_OPTION:
                    break;
                    default:
                    return;
                }
            }

            // Reloads the plan list before handing the event to the parent action, so the list
            // shows any saved changes.
            tariffPanel.setData();
            getParentAction().actionPerformed(e);
        }
    };

    /**
     * Saves the current plan as an XML file chosen by the user.
     */
    DefaultAction export = new DefaultAction("left.export", "Экспортировать тариф")
    {
        public void actionPerformedImpl(ActionEvent e)
            throws Exception
        {
            exportTariff();
        }
    };

    /**
     * Registers the new, copy, edit and delete actions. Each of them except delete ends by loading
     * a plan id into the editor and opening it.
     */
    @Override
    protected void initActions()
    {
        // Creates a used plan with a fixed title through the web service and opens it at once.
        new BGActionNew(e -> {
            TariffPlan tariffPlan = TariffPlan.builder()
                .setTitle("New tariff plan")
                .setUsed(true)
                .build();

            // The id returned by the service becomes the plan to edit.
            tariffPlanId = getTariffService().tariffPlanUpdate(tariffPlan);

            tariffPanel.setData();
            // Reloads the table and selects the new row by id, so the list highlights the plan
            // being edited.
            tariffPanel.tariffModel.setSelectedRows(new HashSet<Integer>(){{add(tariffPlanId);}});
            showTariffEditor();
            performActionOpen();
        });

        // Copies the selected plan on the server, copies its checked labels to the copy, and opens
        // the copy.
        new DefaultAction("copy", "Копировать тариф")
        {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                throws Exception
            {
                // A negative selected row means nothing is selected, so there is nothing to copy.
                if (tariffPanel.tariffTable.getSelectedRow() < 0) {
                    ClientUtils.showErrorMessageDialog("Выберите план для копирования!");
                    return;
                }

                int ans = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Скопировать тариф?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                // Only an explicit YES copies; closing the dialog cancels like NO.
                if (ans != JOptionPane.YES_OPTION) {
                    return;
                }

                // The source id is kept because the label copy below reads labels from the source
                // plan and writes them to the new id.
                int sourceTariffPlanId = tariffPanel.tariffModel.getSelectedRow().getId();

                Request request = new Request()
                    .setModule(getContext().getModule())
                    .setAction("CopyTariffPlan")
                    .setAttribute("tpid", sourceTariffPlanId);

                // The request is also stored in the client setup under the key "data".
                ClientSetup.getInstance().putObject("data", request);

                Document doc = getContext().getDocument(request);
                Element tariffPlan = XMLUtils.selectElement(doc, "//tariffPlan");
                // The new plan's id comes from the copy response, with -1 if the attribute is
                // absent.
                tariffPlanId = Utils.parseInt(XMLUtils.getAttribute(tariffPlan, "id", "-1"));

                // Only label items marked as selected on the source plan are written to the copy.
                tryCall(() -> {
                    TariffService tariffService = getContext().getWebService(TariffService.class, 0);

                    List<TariffLabelItem> items = tariffService.getTariffLabelTreeItemList(sourceTariffPlanId);

                    List<TariffLabelItem> selectedItems = new ArrayList<>();
                    for (TariffLabelItem tariffLabelItem : items) {
                        if (tariffLabelItem.isSelected()) {
                            selectedItems.add(tariffLabelItem);
                        }
                    }

                    tariffService.setTariffLabelTreeItemList(tariffPlanId, selectedItems);

                    // Refreshes the list panel's label filter from the service's item list for id
                    // -1.
                    tariffPanel.labelPanel.updateFilterLabelTreeData(tariffService.getTariffLabelTreeItemList(-1));
                });

                tariffPanel.setData();
                tariffPanel.tariffModel.setSelectedRows(new HashSet<Integer>(){{add(tariffPlanId);}});
                showTariffEditor();
                performActionOpen();
            }
        };

        // Opens the selected plan in the editor, or shows an error when no row is selected.
        new BGActionEdit(e -> {
            if (tariffPanel.tariffTable.getSelectedRow() < 0) {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите план для редактирования!", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }

            tariffPlanId = tariffPanel.tariffModel.getSelectedRow().getId();

            showTariffEditor();
            performActionOpen();
        });

        // Deletes the selected plan only while the editor is hidden, after the user confirms by
        // title.
        new BGActionDelete(e -> {
            // Refuses while the editor is showing, so the editor cannot remain open on a deleted
            // plan.
            if (isShowing()) {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Закройте редактор для удаления тарифа!", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (tariffPanel.tariffTable.getSelectedRow() < 0) {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите план для удаления!", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (!ClientUtils.confirmDelete(tariffPanel.tariffModel.getSelectedRow().getTitle())) {
                return;
            }

            // The id is read after confirmation and used both for the delete request and for
            // clearing labels.
            int sourceTariffPlanId = tariffPanel.tariffModel.getSelectedRow().getId();

            Request request = new Request()
                    .setModule(getContext().getModule())
                    .setAction("DeleteTariffPlan")
                    .setAttribute("tpid", sourceTariffPlanId);

            // If the status check fails, the label cleanup and table reload below are skipped.
            if (!ClientUtils.checkStatus(getContext().getDocument(request))) {
                return;
            }

            tryCall(() -> {
                TariffService tariffService = getContext().getWebService(TariffService.class, 0);
                // A null item list is sent for the deleted plan's labels before the filter tree is
                // refreshed.
                tariffService.setTariffLabelTreeItemList(sourceTariffPlanId, null);
                tariffPanel.labelPanel.updateFilterLabelTreeData(tariffService.getTariffLabelTreeItemList(-1));
            });

            // Reloads the plan list so the deleted row disappears.
            tariffPanel.setData();
        });
    }

    /**
     * Sends all form fields in one UpdateTariffPlan request; checkboxes become 1 or 0 and both
     * titles are trimmed, while mask, config, comment and description are sent as typed.
     */
    private void updateTariff()
    {
        Request request = new Request()
            .setModule(getContext().getModule())
            .setAction("UpdateTariffPlan")
            .setAttribute("tpid", tariffPlanId)
            .setAttribute("tpused", isUsedCheckBox.getModel().isSelected() ? 1 : 0)
            .setAttribute("title", tariffPlanTitleInGUI.getText().trim())
            .setAttribute("title_web", tariffPlanTitleInWEB.getText().trim())
            .setAttribute("use_title_in_web", isWebCheckBox.getModel().isSelected() ? 1 : 0)
            .setAttribute("values", Utils.toString(contractLabelTree.getSelectedIds()))
            .setAttribute("face", currentFace)
            .setAttribute("mask", maskText.getText())
            .setAttribute("config", config.getText())
            .setAttribute("comment", comment.getText())
            .setAttribute("description", description.getText());

        // The status result is not used to stop here, so the label save below runs after a failed
        // status too.
        ClientUtils.checkStatus(getContext().getDocument(request));

        // The label selection goes through the web service, then the list panel's filter tree is
        // refreshed.
        tryCall(() -> {
            tariffService.get().setTariffLabelTreeItemList(tariffPlanId, tariffLabelTree.getSelectedItems());
            tariffPanel.labelPanel.updateFilterLabelTreeData(tariffService.get().getTariffLabelTreeItemList(-1));
        });
    }

    /**
     * Asks for a save path, then streams the ExportTariffPlan response from the server straight
     * into that file.
     */
    private void exportTariff()
    {
        BGFileChooser fc = new BGFileChooser(this);

        fc.setFileFilter(new BGFileFilter("xml", "XML файлы"));

        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            String path = fc.getSelectedFile().getAbsolutePath();

            // Adds the extension unless the path already ends in .xml or .XML; for example, "plan"
            // becomes "plan.xml", and "plan.Xml" becomes "plan.Xml.xml".
            if (!path.endsWith(".xml") && !path.endsWith(".XML")) {
                path = path + ".xml";
            }

            Request request = new Request()
                .setModule(getContext().getModule())
                .setAction("ExportTariffPlan")
                .setAttribute("tpid", tariffPlanId);

            // Opening the file or the server stream can fail; both failures are shown in an error
            // dialog rather than thrown.
            try {
                FileOutputStream fos = new FileOutputStream(path);
                InputStream is = getContext().getInputStream(request);

                flush(is, fos);

                // The helper already closed the input stream, so this close repeats it; the file
                // stream is flushed and closed here.
                is.close();
                fos.flush();
                fos.close();
            }
            catch (FileNotFoundException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            catch (java.io.IOException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }


    /**
     * Brings the editor card forward, loads the plan for the current tariffPlanId and disables
     * flush until the new tree reports changes.
     */
    private void showTariffEditor()
    {
        cardPanelLayout.show(cardPanel, TARIFF_EDITOR);
        // Failures while loading are handled by tryCall, so the editor still shows.
        tryCall(() -> setTariffPlanData());
        flush.setEnabled(false);
    }

    /**
     * Loads the contract label tree, deferred while init is false, and then preselects the labels
     * that the server reports as active for the current plan.
     */
    private void fillTable()
    {
        // The deferred task runs after jbInit and loads the full contract label list into the
        // tree.
        if (!init) {
            addAfterJbInitTask(() -> tryCall(() -> {
                contractLabelTree.setData(tariffPanel.getContractLabelService().getContractLabelTreeItemList(-1, false));
            }));
        }

        // The group request is sent only when a context is available; otherwise only the deferred
        // tree load is queued.
        if (getContext() != null) {
            Request request = new Request()
                .setModule(getContext().getModule())
                .setAction("GetTariffContractGroups")
                .setAttribute("tpid", tariffPlanId);

            Document doc = getContext().getDocument(request);

            // The ids are read from the values attribute of the active element and set as the
            // tree's selection.
            if (ClientUtils.checkStatus(doc)) {
                tryCall(() -> contractLabelTree.setSelectedIds(Utils.toIntegerList(XMLUtils.selectText(doc, "//active/@values", ""))));
            }
        }
    }

    /**
     * Copies the input stream into the output stream and always closes the input.
     * Returns true if at least one chunk was written.
     */
    private boolean flush(InputStream is, OutputStream os)
    {
        // Set after each write, so it stays false when the stream is empty on its first read.
        boolean wasFlush = false;

        try {
            byte[] buf = new byte[1024];
            int len;

            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
            while ((len = is.read(buf, 0, 1024)) != -1) {
                os.write(buf, 0, len);
                wasFlush = true;
            }
        }
        catch (Exception ex) {
            // A read or write failure is shown to the user; the method then returns whether
            // anything was written before the failure.
            ClientUtils.showErrorMessageDialog(ex);
        }
        finally {
            // Errors from closing the input are ignored so that they cannot replace the copy
            // result.
            try {
                is.close();
            }
            catch (Exception e) {
                ;
            }
        }

        return wasFlush;
    }

    /**
     * Fills the given label tree with the service's items for the given plan id, with errors
     * handled by tryCall.
     */
    private void setLabelTreeData(TariffLabelTree labelTree, int tariffPlanId)
    {
        tryCall(() -> labelTree.setData(tariffService.get().getTariffLabelTreeItemList(tariffPlanId)));
    }

    /**
     * Mirrors the main title into the web title while the "use main title" box is checked.
     */
    private class RepeatDocumentListener
        implements DocumentListener
    {
        @Override
        public void insertUpdate(DocumentEvent e)
        {
            processText(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            processText(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            processText(e);
        }

        /**
         * Any kind of change to the main title, including insert, remove or attribute change,
         * leads to the same copy.
         */
        private void processText(DocumentEvent e)
        {
            // The copy is deferred until the current edit finishes, so it reads the complete new
            // text. The checkbox is checked when the copy runs, not when the edit happens.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // When the box is cleared, the web title keeps its own text and is left
                    // untouched.
                    if (isWebCheckBox.isSelected()) {
                        javax.swing.text.Document doc = e.getDocument();

                        tryCall(() -> {
                            String text = doc.getText(0, doc.getLength());
                            tariffPlanTitleInWEB.setText(text);
                        });
                    }
                }
            });
        }
    }

    /**
     * Id of the plan currently loaded, or 0 before any load.
     */
    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    /**
     * A toggle button that carries a face code as its action command and joins the given group, so
     * only one face is pressed at a time, and reports presses to the shared listener.
     */
    class FaceButton extends JToggleButton
    {
        public FaceButton(String text, String actionCommand, ButtonGroup buttonGroup, ActionListener actionListener)
        {
            super(text);
            setActionCommand(actionCommand);
            addActionListener(actionListener);
            buttonGroup.add(this);
        }
    }
}
