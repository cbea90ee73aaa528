/*
 * Swing tab that lists tariff plans under a set of filters and opens one plan at a time in an
 * editor on the same screen. The constructor calls jbInit to build a split pane: filters on the
 * left, and on the right a card panel that holds the plan table and the editor. The constructor
 * then wires drag-and-drop and inline renaming on filterLabelTree and calls trySetData. setData
 * sends a "ListTariffPlans" request and ends on the table card. A double-click, editItem, newItem
 * or copyItem sets tariffPlanId, and showTariffEditor loads that plan. Label-tree changes go
 * straight to TariffService, while plan fields are saved only by the "Применить" button through
 * updateTariff. tariffPlanId, currentFace and mode are the state that these paths share.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGSplitPane;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffLabelTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelTreeCellRenderer;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanData;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Every server call below builds a Request with module "tariff". Rows arrive as XML documents and
 * are read through XMLUtils. Label data goes through TariffService web-service calls, each made
 * with index 0.
 */
@Deprecated
public class NewTariffPlanEditorOld
    extends BGTabPanel
{
    /**
     * These names are card keys for listEditorCardLayout in rightPanel. TARIFF_EDITOR also equals the
     * "editor" action command of the mode button, and switchLabelMode compares against it.
     */
    private static final String TARIFF_LIST   = "list";
    private static final String TARIFF_EDITOR = "editor";

    /**
     * Passed to the superclass constructor together with the tab caption.
     */
    public static final String TAB_ID = "newTariffPlanEditor";

    /**
     * Contract face used as the filter value. allFaceButton sets 0, physButton sets 1 and urButton
     * sets 2. setTariffPlanData also loads it from the plan's "face" attribute, and updateTariff
     * sends it as "face".
     */
    private int     currentFace    = 0;
    /**
     * Id of the plan open in the editor, taken from the selected row or from a server reply.
     * setTariffPlanData does nothing while it is below 1. At first build it is still 0 when
     * fillTable sends it as "tpid".
     */
    private int     tariffPlanId   = 0;
    /**
     * Action command of the selected ModeButton, either "filter" or "editor". The initial value
     * matches the button that getFilterPanel selects without firing its listener.
     */
    private String  mode           = "filter";
    /**
     * Main plan title, sent as "title". RepeatDocumentListener copies every change in it into
     * tariffPlanTitleInWEB while isWebCheckBox is selected.
     */
    private JTextField tariffPlanTitleInGUI = new JTextField();
    /**
     * Title shown on the web side, sent as "title_web". It is disabled while isWebCheckBox is
     * selected, because it then mirrors the main title.
     */
    private JTextField tariffPlanTitleInWEB = new JTextField();
    /**
     * Sent to the server as "tpused", 1 when checked and 0 when not.
     */
    private JCheckBox isUsedCheckBox = new JCheckBox("используется");
    /**
     * When checked, the web title field is disabled and kept equal to the main title. It is sent
     * as "use_title_in_web" as 1 or 0.
     */
    private JCheckBox isWebCheckBox  = new JCheckBox("использовать основное название тарифного плана");
    /**
     * jbInit replaces this instance with one that holds the three filter items and a reload
     * listener. Only the replacement is laid out and read by setData.
     */
    private JComboBox<ComboBoxItem> usedFilterComboBox = new JComboBox<>();
    /**
     * Copies the selected plan through copyItem. switchLabelMode disables it while the label
     * editor mode is on.
     */
    private JButton copyTariff = new JButton(ClientUtils.getIcon("copy"));
    /**
     * jbInit creates these three face buttons again and attaches listeners to the new ones. The
     * instances made here are never laid out.
     */
    private JButton physButton = new JButton("Физическое");
    private JButton urButton = new JButton("Юридическое");
    private JButton allFaceButton = new JButton("Любое");

    /**
     * Also created again in jbInit before it is laid out. It holds the plan's "mask" attribute and
     * is sent back as "mask".
     */
    private BGTextField maskText   = new BGTextField();
    /**
     * Text typed here is sent as "titleMask". Pressing Enter resets paging and reloads the list.
     */
    private BGTextField titleText  = new BGTextField();
    /**
     * Paging control. setData passes it to the request and fills it from the reply. init() is
     * called before each filter-driven reload, and property changes whose names start with "to"
     * trigger a reload.
     */
    private BGControlPanelPages pages       = new BGControlPanelPages();
    /**
     * Module filter, sent as "moduleId". setData fills it from "TariffModulesList" only while it
     * is empty, so once loaded it is kept.
     */
    private BGControlPanelListSelect tariffModuleList = new BGControlPanelListSelect();
    /**
     * Contract groups of the open plan. fillTable loads the choices while init is false and then
     * marks the plan's active groups. updateTariff sends the chosen ones as "values".
     */
    private BGControlPanelListSelect contractGroupList = new BGControlPanelListSelect();

    /**
     * Switches rightPanel between the TARIFF_LIST and TARIFF_EDITOR cards. Every path that reloads
     * the list ends on the list card.
     */
    private CardLayout listEditorCardLayout = new CardLayout();
    /**
     * Switches treePanelContainer between "tree", which shows the plan's TariffTree, and
     * "nothing", which shows an empty panel when the plan has no positive tree_id.
     */
    private CardLayout treeCardLayout = new CardLayout();

    /**
     * Created in getFilterPanel. setFilterTariffEnabled dereferences it, so the editor and table
     * cards may only be shown after jbInit has run.
     */
    private JPanel labelModePanel = null;
    /**
     * Holds one TariffTree view. setTariffPlanData clears it and adds a new view for each plan it
     * loads.
     */
    private JPanel treePanel      = new JPanel(new GridBagLayout());
    private JPanel rightPanel     = new JPanel(listEditorCardLayout);
    private JPanel treePanelContainer = new JPanel(treeCardLayout);

    /**
     * Left-hand label catalogue. In filter mode its selected ids feed "labelIds". In editor mode
     * it is editable and is the source and target of drag-and-drop moves.
     */
    private TariffLabelTree filterLabelTree = new TariffLabelTree();
    /**
     * Labels of the open plan, loaded with the plan id. Its selected items are saved as the plan's
     * label links by updateTariff.
     */
    private TariffLabelTree tariffLabelTree = new TariffLabelTree();
    /**
     * Shared by both trees. Its actions find the tree that opened the menu through the popup's
     * invoker.
     */
    private JPopupMenu      popupFilterMenu = new JPopupMenu();
    /**
     * Add, rename and delete actions for labels. switchLabelMode installs it on filterLabelTree in
     * editor mode only.
     */
    private JPopupMenu      popupEditorMenu = new JPopupMenu();
    /**
     * Shows the "recordCount" attribute of the last list reply.
     */
    private JLabel          countLabel      = new JLabel();

    /**
     * Backs tariffTable. Its selected row is the source of every plan id taken from the table.
     */
    private TariffPlanModel tariffModel = new TariffPlanModel();
    private BGUTable        tariffTable = new BGUTable(tariffModel);

    /**
     * The order matters. jbInit must run first, because the drag-and-drop helpers, the listeners
     * and trySetData use the components it builds. If jbInit throws, the error is shown in a
     * dialog and construction continues.
     */
    public NewTariffPlanEditorOld()
    {
        super(TAB_ID, "Редактор тарифных планов");

        // Inherited field that becomes the module of every Request this tab sends.
        module = "tariff";

        try {
            jbInit();
        } catch(Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // drag and drop
        new TreeDragSource(filterLabelTree, DnDConstants.ACTION_MOVE);
        // Neither helper is stored in a field. Each one registers itself with the tree through its
        // DropTarget or DragGestureRecognizer.
        new TreeDropTarget(filterLabelTree);

        trySetData();

        copyTariff.setMargin(new Insets(2, 2, 2, 2));
        // Drives the same copyItem used by the inherited copy command.
        copyTariff.addActionListener((e) -> copyItem());

        // "changeSelected" is fired by the three selection actions of popupFilterMenu. Paging is
        // reset before the reload so that the new filter starts from a reset page state.
        filterLabelTree.addPropertyChangeListener((e) -> {
            if ("changeSelected".equals(e.getPropertyName())) {
                pages.init();
                trySetData();
            }
        });

        // Inline rename for catalogue labels. The wrapped DefaultTreeCellEditor supplies the
        // icons, and the inner editor shows a text field and saves the new title when Enter is
        // released. The add and remove listener methods do nothing, so the save happens only in
        // that key handler.
        filterLabelTree.setCellEditor(new DefaultTreeCellEditor(filterLabelTree, new DefaultTreeCellRenderer(){
            {
                setOpenIcon(ClientUtils.getIcon("node.png"));
                setClosedIcon(ClientUtils.getIcon("node.png"));
                setLeafIcon(ClientUtils.getIcon("leaf.png"));
            }
        }, new TreeCellEditor(){
            // User object of the node being edited. It is set in getTreeCellEditorComponent and
            // cast to TariffLabelItem when Enter is pressed.
            private Object editValue;

            // Returns true without saving anything. The title is written only by the Enter
            // handler.
            @Override
            public boolean stopCellEditing()
            {
                return true;
            }
            // Returning false tells the tree not to change its selection when editing starts.
            @Override
            public boolean shouldSelectCell(EventObject anEvent)
            {
                return false;
            }
            @Override
            public void removeCellEditorListener(CellEditorListener l){}

            // Returns true only for a null event, which is what the tree passes when the rename
            // action calls startEditingAtPath. For every non-null event, mouse or not, the result
            // is false, so clicking a label does not open the editor.
            @Override
            public boolean isCellEditable(EventObject anEvent)
            {
                boolean result = anEvent == null;
                if (!result){
                    TariffLabelTree tree = (TariffLabelTree)anEvent.getSource();
                    if (anEvent instanceof MouseEvent){
                        MouseEvent mouseEvent = (MouseEvent)anEvent;
                        TreePath treePath = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
                        Object selectedObject = treePath.getLastPathComponent();
                        if (selectedObject instanceof DefaultMutableTreeNode){
                            DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode)selectedObject;
                            if(tariffLabelTreeNode.isRoot()){
                                result = false;
                            }
                        }
                    }
                }
                return result;
            }
            @Override
            public Object getCellEditorValue()
            {
                return editValue;
            }
            @Override
            public void cancelCellEditing()
            {
            }
            @Override
            public void addCellEditorListener(CellEditorListener l)
            {
            }
            // A new text field and key listener are built for each edit session. The text starts
            // as the node's toString and the border is a 1-pixel gray line.
            @Override
            public Component getTreeCellEditorComponent(final JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
            {
                JTextField comp = new JTextField();
                comp.addKeyListener(new KeyAdapter(){
                    @Override
                    public void keyReleased(KeyEvent keyEvent)
                    {
                        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER){
                            // Enter writes the typed text into the shared label object and saves
                            // it through updateTariffLabelTreeItem. On failure the error is shown,
                            // but the rest still runs.
                            final TariffLabelItem tariffLabelItem = (TariffLabelItem)editValue;
                            tariffLabelItem.setTitle(comp.getText());
                            try {
                                getContext().getWebService(TariffService.class, 0).updateTariffLabelTreeItem(tariffLabelItem);
                            } catch(Exception ex) {
                                ClientUtils.showErrorMessageDialog(ex);
                            }
                            // Editing stops before the tree is reloaded. The whole catalogue is
                            // then fetched again with -1, so the shown titles come from the
                            // server's reply.
                            tree.stopEditing();
                            setLabelTreeData(filterLabelTree, -1);
                        }
                    }
                });
                if (value instanceof DefaultMutableTreeNode){
                    editValue = ((DefaultMutableTreeNode)value).getUserObject();
                    comp.setText(editValue.toString());
                    comp.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
                }
                comp.repaint();
                // Row 0 gets no editor component. Every other row gets the text field.
                return (row > 0 ? comp : null);
            }
        }));
        // Both trees start with the filter menu. Only filterLabelTree has its menu swapped by
        // switchLabelMode.
        filterLabelTree.setPopupMenu(popupFilterMenu);
        tariffLabelTree.setPopupMenu(popupFilterMenu);
    }

    /**
     * Builds the whole component tree: the title panels, the face buttons, the mask and group
     * filters, the label panel, the plan-tree tab and the commit row. These form the editor card,
     * and together with the list card and the filter panel they sit inside a split pane.
     */
    private void jbInit()
        throws Exception
    {
        // init is cleared so that the fillTable call below loads the full contract-group catalogue
        // before any plan values are applied.
        init = false;
        // The filter tree is loaded with -1 in place of a plan id, the same value used everywhere
        // the catalogue is refreshed.
        setLabelTreeData(filterLabelTree, -1);

        // The item objects 2, 1 and 0 are sent as the "showUsed" string. The listener is attached
        // after the items are added, so the first item being selected during construction does not
        // trigger a reload.
        usedFilterComboBox = new JComboBox<ComboBoxItem>(){{
            addItem(new ComboBoxItem(2, "не учитывать"));
            addItem(new ComboBoxItem(1, "установлен"));
            addItem(new ComboBoxItem(0, "не установлен"));

            addActionListener((e) -> {
                pages.init();
                trySetData();
            });
        }};

        BGButton buttonExport = new BGButton("Сохранить тариф");
        buttonExport.addActionListener((e) -> exportTariff());

        // Runs on every state change of the checkbox model. The web field stays enabled only while
        // the mirror option is off.
        isWebCheckBox.addChangeListener((e) -> tariffPlanTitleInWEB.setEnabled(!isWebCheckBox.getModel().isSelected()));

        JPanel titlePanelGUI = new JPanel(new GridBagLayout());
            titlePanelGUI.setBorder(new BGTitleBorder(" Название тарифного плана "));
            titlePanelGUI.add(tariffPlanTitleInGUI, new GridBagConstraints(
                    0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 5, 3), 0, 0
            ));
            titlePanelGUI.add(isUsedCheckBox, new GridBagConstraints(
                    0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0
            ));
        JPanel titlePanelWEB = new JPanel(new GridBagLayout());
            titlePanelWEB.setBorder(new BGTitleBorder(" Название тарифного плана в Личном кабинете"));
            titlePanelWEB.add(tariffPlanTitleInWEB, new GridBagConstraints(
                    0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 5, 3), 0, 0
            ));
            titlePanelWEB.add(isWebCheckBox, new GridBagConstraints(
                    0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0
            ));
        // A 1x2 grid gives the main-title panel and the web-title panel equal widths.
        JPanel titlePanel = new JPanel(new GridLayout(1,2));
            titlePanel.add(titlePanelGUI);
            titlePanel.add(titlePanelWEB);

            tariffPlanTitleInGUI.getDocument().addDocumentListener(new RepeatDocumentListener());

        JButton commitButton = new JButton("Применить");
        commitButton.addActionListener((e) -> updateTariff());

        JButton cancelButton = new JButton("Закрыть");
        // Closes the editor without saving. trySetData reloads the list, and setData ends by
        // showing the table card.
        cancelButton.addActionListener((e) -> trySetData());

        JPanel commitPanel = new JPanel(new GridBagLayout());
            // Layout of the commit row: the export button at the left, stretching glue in column
            // 1, then the apply and close buttons at the right.
            commitPanel.add(buttonExport,           new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commitPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
            commitPanel.add(commitButton,           new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commitPanel.add(cancelButton,           new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // These replace the field-initialised buttons. They must exist before the listeners below
        // and before the face panel is laid out.
        physButton = new JButton("Физическое");
        urButton = new JButton("Юридическое");
        allFaceButton = new JButton("Любое");

        // The selected face is marked by a GRAY background and the other two by lightGray.
        // setTariffPlanData uses the same scheme when it loads a plan.
        physButton.addActionListener((e) ->{
            currentFace = 1;
            physButton.setBackground(Color.GRAY);
            urButton.setBackground(Color.lightGray);
            allFaceButton.setBackground(Color.lightGray);
        });

        urButton.addActionListener((e) -> {
            currentFace = 2;
            physButton.setBackground(Color.lightGray);
            urButton.setBackground(Color.GRAY);
            allFaceButton.setBackground(Color.lightGray);
        });

        allFaceButton.addActionListener((e) -> {
            currentFace = 0;
            physButton.setBackground(Color.lightGray);
            urButton.setBackground(Color.lightGray);
            allFaceButton.setBackground(Color.GRAY);
        });

        JPanel fizYurPanel = new JPanel(new GridBagLayout());
        fizYurPanel.setBorder(new BGTitleBorder(" Лицо "));

        fizYurPanel.add(allFaceButton, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0
        ));
        fizYurPanel.add(physButton, new GridBagConstraints(
                1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 3, 0), 0, 0
        ));
        fizYurPanel.add(urButton, new GridBagConstraints(
                2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 3, 3), 0, 0
        ));

        // The contract-group list is added to filterPanel below, with its own titled border.
        contractGroupList.setOpaque(true);
        contractGroupList.setBorder(new BGTitleBorder(" Группы договоров "));

        // Runs while init is false and tariffPlanId is 0. It loads the group catalogue and then
        // asks for groups with tpid 0.
        fillTable();

        // Replaces the field-initialised instance so that the field the plan fills is the one laid
        // out in textPanel.
        maskText = new BGTextField();
        maskText.setEditable(true);
        maskText.setOpaque(true);

        JPanel textPanel = new JPanel(new GridBagLayout());
        textPanel.setBorder(new BGTitleBorder(" Маска "));
        textPanel.add(maskText, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0
        ));

        // Rows are placed by gridy, not by the order of add(): the face panel on row 0, the mask
        // on row 1 and the groups on row 2. Only row 2 takes extra vertical space.
        JPanel filterPanel = new JPanel(new GridBagLayout());
            filterPanel.setBorder(new BGTitleBorder(" Фильтр по договору "));
            filterPanel.add(fizYurPanel, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0
            ));
            filterPanel.add(contractGroupList, new GridBagConstraints(
                0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0
            ));
            filterPanel.add(textPanel, new GridBagConstraints(
                0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0
            ));

        JPanel labelPanel = new JPanel(new GridBagLayout());
            labelPanel.setBorder(new BGTitleBorder(" Метки "));
            labelPanel.add(new JScrollPane(tariffLabelTree), new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0
            ));

        // The title panel spans both columns. Below it the filter panel has weightx 0, so the
        // label panel takes all extra width.
        JPanel preferencesPanel = new JPanel(new GridBagLayout());
            preferencesPanel.add(titlePanel,  new GridBagConstraints(
                0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0
            ));
            preferencesPanel.add(filterPanel, new GridBagConstraints(
                0, 1, 1, 1, 0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0
            ));
            preferencesPanel.add(labelPanel,  new GridBagConstraints(
                1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 3, 3), 0, 0
            ));

        // The card names "tree" and "nothing" are the keys that setTariffPlanData passes to
        // treeCardLayout.show.
        treePanelContainer.add(treePanel, "tree");
        treePanelContainer.add(new JPanel(), "nothing");

        JPanel treeParamsPanel = new JPanel(new GridBagLayout());
            // This is the only child, so gridy 3 has no effect on placement.
            treeParamsPanel.add(treePanelContainer,  new GridBagConstraints(
                    0, 3, 2, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0
            ));

        JTabbedPane mainTab = new JTabbedPane();
            mainTab.add(preferencesPanel, "Основные настройки");
            mainTab.add(treeParamsPanel, "Дерево");

        JPanel editorPanel = new JPanel(new GridBagLayout());
            editorPanel.add(mainTab, new GridBagConstraints(
                    0, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0
            ));
            editorPanel.add(commitPanel, new GridBagConstraints(
                    0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0
            ));

        // CardLayout shows the first card added, so the editor card is visible until setData
        // switches to the list.
        rightPanel.add(editorPanel, TARIFF_EDITOR);
        rightPanel.add(getTariffListPanel(), TARIFF_LIST);

        setLayout(new GridBagLayout());
            // The left side is the filter panel from getFilterPanel and the right side is the
            // list/editor card panel.
            add(new BGSplitPane(
                    JSplitPane.HORIZONTAL_SPLIT,
                    getFilterPanel(),
                    rightPanel
            ),
                new GridBagConstraints(
                    0, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0
                )
            );
    }

    /**
     * Builds the list card. A header row holds the copy button, the record count and the paging
     * control, and the table fills the row below.
     */
    private JPanel getTariffListPanel()
    {
        // Single selection is required, because every plan id is read from one selected row of
        // tariffModel.
        tariffTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleMouseClicked(tariffTable, (e) -> tableMouseClicked(e));

        JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(new BGTitleBorder(" Тарифные планы "));
            panel.add(copyTariff, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0
            ));
            panel.add(countLabel, new GridBagConstraints(
                1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 15), 0, 0
            ));
            panel.add(pages, new GridBagConstraints(
                2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0
            ));
            panel.add(new JScrollPane(tariffTable), new GridBagConstraints(
                0, 1, 3, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0
            ));

        return panel;
    }

    /**
     * Only a left-button double click opens the editor, and only while the table is enabled.
     * switchLabelMode disables the table in label editor mode, so double clicks are ignored there.
     */
    private void tableMouseClicked(MouseEvent event)
    {
        if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2 && tariffTable.isEnabled()) {
            initTariffPlanId();
            showTariffEditor();
        }
    }

    /**
     * Fills both popup menus, wires the filter controls and the mode buttons, and returns the left
     * filter panel. It must run before labelModePanel is used.
     */
    private JPanel getFilterPanel()
    {
        // Adds a child under the selected catalogue label. The node is inserted locally as the
        // last child first, and the server call then returns the id stored on the item. If the
        // call fails, the node stays in the tree with id -1.
        popupEditorMenu.add(new JMenuItem(new BGUAction("addTarifLabel", "Добавить метку"){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = getSelectionPath(filterLabelTree, "Выберите родительскую метку.");
                if (treePath != null){
                    Object selectedObject = treePath.getLastPathComponent();
                    if (selectedObject instanceof DefaultMutableTreeNode){
                        DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode)selectedObject;
                        Object userObject = tariffLabelTreeNode.getUserObject();
                        if (userObject instanceof TariffLabelItem){
                            TariffLabelItem newTariffLabelItem = new TariffLabelItem();
                            // The placeholder id -1 is kept until updateTariffLabelTreeItem
                            // returns and its result replaces it.
                            newTariffLabelItem.setId(-1);
                            newTariffLabelItem.setParentId(((TariffLabelItem)userObject).getId());
                            newTariffLabelItem.setTitle("Новая метка");
                            DefaultMutableTreeNode newTariffLabelTreeNode = new DefaultMutableTreeNode();
                            newTariffLabelTreeNode.setUserObject(newTariffLabelItem);
                            DefaultTreeModel defaultTreeModel = (DefaultTreeModel)filterLabelTree.getModel();
                            defaultTreeModel.insertNodeInto(newTariffLabelTreeNode, tariffLabelTreeNode, tariffLabelTreeNode.getChildCount());
                            filterLabelTree.expandPath(new TreePath(tariffLabelTreeNode.getPath()));
                            filterLabelTree.scrollPathToVisible(new TreePath(tariffLabelTreeNode.getPath()));
                            try {
                                newTariffLabelItem.setId(getContext().getWebService(TariffService.class, 0).updateTariffLabelTreeItem(newTariffLabelItem));
                            } catch(Exception ex) {
                                ClientUtils.showErrorMessageDialog(ex);
                            }
                        }
                    }
                }
            }
        }));
        // Opens the inline editor on the selected label. Because this call carries no event, the
        // inner isCellEditable accepts it.
        popupEditorMenu.add(new JMenuItem(new BGUAction("renameTarifLabel", "Переименовать метку"){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = getSelectionPath(filterLabelTree, "Выберите метку.");
                if (treePath != null){
                    filterLabelTree.startEditingAtPath(treePath);
                }
            }
        }));
        // Deletes one catalogue label. The root and any node with children are refused with a
        // message. A label linked to plans, where getTariffLinkCount is above 0, needs a Yes in a
        // confirmation dialog. The node is removed from the model before the server call, so it
        // stays gone locally even if that call fails.
        popupEditorMenu.add(new JMenuItem(new BGUAction("dropTarifLabel", "Удалить метку"){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = getSelectionPath(filterLabelTree, "Выберите метку.");
                if (treePath != null){
                    Object selectedObject = treePath.getLastPathComponent();
                    if (selectedObject instanceof DefaultMutableTreeNode){
                        DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode)selectedObject;
                        if (tariffLabelTreeNode.isRoot()) {
                            ClientUtils.showErrorMessageDialog("Корневой элемент удалить нельзя.");
                        } else if (!tariffLabelTreeNode.isLeaf()){
                            ClientUtils.showErrorMessageDialog("Удалить нельзя, т.к. метка содержит дочерние метки, удалите сначала их.");
                        } else {
                            Object userObject = tariffLabelTreeNode.getUserObject();
                            if (userObject instanceof TariffLabelItem){
                                boolean removeFlag = true;
                                TariffLabelItem tariffLabelItem = (TariffLabelItem) userObject;
                                int tariffCount = tariffLabelItem.getTariffLinkCount();
                                if (tariffCount > 0) {
                                    removeFlag = (JOptionPane.showConfirmDialog(
                                            JOptionPane.getRootFrame(),
                                            "Метка используется в тарифах (" + tariffCount + ").\nПодтвердите удаление.",
                                            "Запрос подтверждения",
                                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
                                }
                                if (removeFlag) {
                                    ((DefaultTreeModel) filterLabelTree.getModel()).removeNodeFromParent(tariffLabelTreeNode);
                                    try {
                                        getContext().getWebService(TariffService.class, 0).removeTariffLabelTreeItem(tariffLabelItem.getId());
                                    } catch(Exception ex) {
                                        ClientUtils.showErrorMessageDialog(ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }));

        // Marks the chosen node and each of its ancestors up to the root as selected. nodeChanged
        // repaints every changed row. The menu is shared, so the tree is found from the popup's
        // invoker.
        popupFilterMenu.add(new JMenuItem(new BGUAction("selectParent", "Выбрать всех родителей"){
            @Override
            public void actionPerformed(ActionEvent event)
            {
                JMenuItem menuItem = (JMenuItem)event.getSource();
                TariffLabelTree tree = (TariffLabelTree)((JPopupMenu)menuItem.getParent()).getInvoker();
                Object selectedObject = tree.getLastSelectedPathComponent();
                if(selectedObject instanceof DefaultMutableTreeNode){
                    DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode)selectedObject;
                    while(tariffLabelTreeNode != null){
                        Object userObject = tariffLabelTreeNode.getUserObject();
                        if (userObject instanceof TariffLabelItem){
                            ((TariffLabelItem)userObject).setSelected(true);
                            ((DefaultTreeModel)tree.getModel()).nodeChanged(tariffLabelTreeNode);
                        }
                        tariffLabelTreeNode = (DefaultMutableTreeNode)tariffLabelTreeNode.getParent();
                    }
                }
                // The old and new values differ (false and true), so each call actually delivers a
                // "changeSelected" event. On filterLabelTree this resets paging and reloads the
                // list.
                tree.firePropertyChange("changeSelected", false, true);
            }
        }));

        // Marks the chosen node and its whole subtree. getNextNode walks the tree in pre-order,
        // and the loop stops at the first node whose level is not deeper than the start. For
        // example, starting at a level-1 node whose children are at level 2, the walk stops on the
        // next level-1 sibling.
        popupFilterMenu.add(new JMenuItem(new BGUAction("selectChildren", "Выбрать всех детей"){
            @Override
            public void actionPerformed(ActionEvent event)
            {
                JMenuItem menuItem = (JMenuItem)event.getSource();
                TariffLabelTree tree = (TariffLabelTree)((JPopupMenu)menuItem.getParent()).getInvoker();
                Object selectedObject = tree.getLastSelectedPathComponent();
                if(selectedObject instanceof DefaultMutableTreeNode){
                    DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode)selectedObject;
                    int selectNodeLevel = tariffLabelTreeNode.getLevel();
                    while(tariffLabelTreeNode != null){
                        Object userObject = tariffLabelTreeNode.getUserObject();
                        if (userObject instanceof TariffLabelItem){
                            ((TariffLabelItem)userObject).setSelected(true);
                            ((DefaultTreeModel)tree.getModel()).nodeChanged(tariffLabelTreeNode);
                        }
                        tariffLabelTreeNode = tariffLabelTreeNode.getNextNode();
                        if (tariffLabelTreeNode != null && tariffLabelTreeNode.getLevel() <= selectNodeLevel){
                            break;
                        }
                    }
                }
                tree.firePropertyChange("changeSelected", false, true);
            }
        }));

        // Clears the selected flag on every node except the root, because the walk starts at the
        // root's next node, and then fires the reload event.
        popupFilterMenu.add(new JMenuItem(new BGUAction("selectReset", "Сброс выделения"){
            @Override
            public void actionPerformed(ActionEvent event)
            {
                JMenuItem menuItem = (JMenuItem)event.getSource();
                TariffLabelTree tree = (TariffLabelTree)((JPopupMenu)menuItem.getParent()).getInvoker();
                DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
                tariffLabelTreeNode = tariffLabelTreeNode.getNextNode();
                while(tariffLabelTreeNode != null){
                    Object userObject = tariffLabelTreeNode.getUserObject();
                    if (userObject instanceof TariffLabelItem){
                        ((TariffLabelItem)userObject).setSelected(false);
                        ((DefaultTreeModel)tree.getModel()).nodeChanged(tariffLabelTreeNode);
                    }
                    tariffLabelTreeNode = tariffLabelTreeNode.getNextNode();
                }
                tree.firePropertyChange("changeSelected", false, true);
            }
        }));

        // Enter resets paging and reloads the list. Any other key is passed to
        // KeyAdapter.keyTyped, which does nothing.
        titleText.addKeyListener(new KeyAdapter(){
            @Override
            public void keyPressed(KeyEvent event)
            {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    pages.init();
                    trySetData();
                } else {
                    super.keyTyped(event);
                }
            }
        });

        // Page navigation fires property changes whose names start with "to". Only those cause a
        // reload, and other property changes of the pager are ignored.
        pages.init();
        pages.addPropertyChangeListener((e) -> {
            String propertyName = e.getPropertyName();
            if (propertyName != null && propertyName.startsWith("to"))
                trySetData();
        });

        ButtonGroup modeButtonGroup = new ButtonGroup();
        // Shared by both mode buttons. The action command of the clicked button becomes the mode.
        ActionListener modeActionListener = (e) -> {
            mode = e.getActionCommand();
            switchLabelMode(mode);
        };

        // Gives the module list a fixed minimum and preferred size of 100 by 200 pixels.
        Dimension dimension = new Dimension(100, 200);
        tariffModuleList.setMinimumSize(dimension);
        tariffModuleList.setPreferredSize(dimension);
        // Reloads on "itemChange" only while the list is enabled. Both switchLabelMode and
        // setFilterTariffEnabled disable it, so item changes made in those states do not reload.
        tariffModuleList.addPropertyChangeListener((event) -> {
            if ("itemChange".equals(event.getPropertyName()) && tariffModuleList.isEnabled()){
                pages.init();
                trySetData();
            }
        });

        // This setEnabled override passes the flag on to each child. Disabling the panel while the
        // editor card is shown therefore also disables the two mode buttons.
        labelModePanel = new JPanel(new GridBagLayout()){
            @Override
            public void setEnabled(boolean enabled)
            {
                super.setEnabled(enabled);
                for (int index = 0; index < getComponentCount(); index++){
                    getComponent(index).setEnabled(enabled);
                }
            }
        };
        labelModePanel.add(new JLabel("Метки:"), new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0
        ));
        // Each ModeButton shows the first letter of its tooltip and carries "filter" or "editor"
        // as its action command.
        labelModePanel.add(new ModeButton("filter", modeButtonGroup, modeActionListener, "Фильтр"), new GridBagConstraints(
                1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0
        ));
        labelModePanel.add(new ModeButton("editor", modeButtonGroup, modeActionListener, "Редактор"), new GridBagConstraints(
                2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0
        ));
        // Selects the first button added, the filter one, through its model. Selecting a button
        // this way fires no action event, so switchLabelMode is not called and the filter-mode
        // state of the fields stays as it is.
        modeButtonGroup.setSelected(modeButtonGroup.getElements().nextElement().getModel(), true);

        // Row counter for the filter panel. The "used" label and its combo share one row because y
        // is increased only after the combo.
        int y = 0;
        JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(new BGTitleBorder(" Фильтр "));
            panel.add(new JLabel("Название тарифа:"), new GridBagConstraints(
                    0, y++, 2, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0
            ));
            panel.add(titleText, new GridBagConstraints(
                    0, y++, 2, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0
            ));
            panel.add(new JLabel("Флаг \"используется\":"), new GridBagConstraints(
                    0, y, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0
            ));
            panel.add(usedFilterComboBox, new GridBagConstraints(
                    1, y++, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0
            ));
            panel.add(new JLabel("Модули:"), new GridBagConstraints(
                    0, y++, 2, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0
            ));
            panel.add(tariffModuleList, new GridBagConstraints(
                    0, y++, 2, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0
            ));
            panel.add(labelModePanel, new GridBagConstraints(
                    0, y++, 2, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0
            ));
            panel.add(new JScrollPane(filterLabelTree), new GridBagConstraints(
                    0, y++, 2, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0
            ));

        return panel;
    }

    /**
     * Returns the tree's selected path, or shows the given message and returns null. The parameter
     * hides the field of the same name.
     */
    private TreePath getSelectionPath(TariffLabelTree filterLabelTree, String message)
    {
        TreePath treePath = filterLabelTree.getSelectionPath();
        if (treePath == null) {
            ClientUtils.showErrorMessageDialog(message);
        }
        return treePath;
    }

    /**
     * Editor mode disables the copy button, the plan table, the module filter and the used filter.
     * It also makes filterLabelTree editable, turns off its node selection listener and gives it
     * the editing renderer and editing menu. Any other mode value restores the filter behaviour.
     */
    private void switchLabelMode(String mode)
    {
        if (TARIFF_EDITOR.equals(mode)){
            copyTariff.setEnabled(false);
            tariffTable.setEnabled(false);
            tariffModuleList.setEnabled(false);
            usedFilterComboBox.setEnabled(false);
            filterLabelTree.setEditable(true);
            filterLabelTree.offNodeSelectionListener();
            filterLabelTree.setCellRenderer(new ModeEditorTreeCellRenderer());
            filterLabelTree.setPopupMenu(popupEditorMenu);
        } else {
            copyTariff.setEnabled(true);
            tariffTable.setEnabled(true);
            tariffModuleList.setEnabled(true);
            usedFilterComboBox.setEnabled(true);
            filterLabelTree.setEditable(false);
            filterLabelTree.onNodeSelectionListener();
            filterLabelTree.setCellRenderer(new TariffLabelTreeCellRenderer());
            filterLabelTree.setPopupMenu(popupFilterMenu);
        }
    }

    /**
     * Takes the id from the model's selected row. Callers check or ensure that a row is selected
     * first.
     */
    private void initTariffPlanId()
    {
        tariffPlanId = tariffModel.getSelectedRow().getId();
    }

    /**
     * Sends one list request that carries paging, the used flag, the modules, the selected label
     * ids, the title mask and contractCount. On a good status it fills the table, the pager and
     * the record count. A failed status leaves the old rows in place.
     */
    @Override
    public void setData()
        throws Exception
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ListTariffPlans");
        request.setPage(pages);
        // The selected item's object, 2, 1 or 0, is sent as its string form.
        request.setAttribute("showUsed", ((ComboBoxItem) usedFilterComboBox.getSelectedItem()).getObject().toString());
        request.setAttribute("moduleId", tariffModuleList.getListValues());
        request.setAttribute("labelIds", Utils.toString(filterLabelTree.getSelectedIds()));
        request.setAttribute("titleMask", titleText.getText());
        request.setAttribute("contractCount", "true");

        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(doc)){
            Element tariffPlans = XMLUtils.selectElement(doc, "//tariffPlans");
            tariffModel.setData(XMLUtils.selectElements(tariffPlans, "//item"));
            pages.setPageInfo(tariffPlans);
            countLabel.setText("Всего записей: " + tariffPlans.getAttribute("recordCount"));
        }

        // The module list is requested only while it is empty. If the request fails it stays empty
        // and is requested again on the next reload.
        if (tariffModuleList.getList().getModel().getSize() == 0){
            request = new Request();
            request.setModule(module);
            request.setAction("TariffModulesList");
            doc = getDocument(request);
            if (ClientUtils.checkStatus(doc)){
                ClientUtils.buildList(tariffModuleList.getList(),
                        tariffModuleList.getListModel(),
                        XMLUtils.selectNode(doc, "//list")
                );
            }
        }

        // Runs after any reload, so refreshing the list always leaves the editor and returns to
        // the table card with the filters enabled.
        showTariffTable();
    }

    /**
     * Loads one plan into the editor. It stops on a non-positive id or a failed status. If the
     * reply has no plan element, it goes back to the table card. Otherwise it fills the flags, the
     * face, the titles, the mask, the plan tree, the contract groups and the plan's label tree.
     */
    public void setTariffPlanData()
    {
        if (tariffPlanId < 1) {
            return;
        }

        Request request = new Request();
        request.setModule(module);
        request.setAction("TariffPlanInfo");
        request.setAttribute("tpid", tariffPlanId);

        Document doc = getDocument(request);
        if (!ClientUtils.checkStatus(doc)){
            return;
        }

        tryCall(() -> {
            Element plan = XMLUtils.selectElement(doc, "//tariffPlan");
            if (plan == null) {
                showTariffTable();
                return;
            }

            // The id from the reply replaces the current one, and falls back to -1 when the
            // attribute is absent.
            tariffPlanId = Utils.parseInt(XMLUtils.getAttribute(plan,"id", "-1"));
            isUsedCheckBox.setSelected(Utils.parseBoolean(plan.getAttribute("used"), false));
            // When the attribute is missing or cannot be parsed, the web title defaults to
            // mirroring the main title.
            isWebCheckBox.setSelected(Utils.parseBoolean(plan.getAttribute("useTitleInWeb"), true));
            currentFace = Utils.parseInt(plan.getAttribute("face"));

            // 0 highlights the any-face button and 1 the physButton. Every other value highlights
            // urButton.
            if(currentFace == 0){
                physButton.setBackground(Color.lightGray);
                urButton.setBackground(Color.lightGray);
                allFaceButton.setBackground(Color.GRAY);
            } else if(currentFace == 1) {
                physButton.setBackground(Color.GRAY);
                urButton.setBackground(Color.lightGray);
                allFaceButton.setBackground(Color.lightGray);
            } else {
                physButton.setBackground(Color.lightGray);
                urButton.setBackground(Color.GRAY);
                allFaceButton.setBackground(Color.lightGray);
            }

            maskText.setText(plan.getAttribute("mask"));
            tariffPlanTitleInGUI.setText(XMLUtils.getAttribute(plan, "title", "Без названия ;-(("));
            // Must run after the main title is set, because when "titleWeb" is missing it defaults
            // to that title.
            tariffPlanTitleInWEB.setText(XMLUtils.getAttribute(plan, "titleWeb", tariffPlanTitleInGUI.getText()));

            int treeId = Utils.parseInt(plan.getAttribute("tree_id"), -1);
            // A new TariffTree is built for each positive tree_id, and treePanel is cleared first
            // so it holds exactly one view.
            if (treeId > 0) {
                TariffTree tree = new TariffTree();
                tree.init(this, treeId);
                treePanel.removeAll();
                treePanel.add(tree.getViewable(), new GridBagConstraints(
                        0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0
                ));
                treeCardLayout.show(treePanelContainer, "tree");
            } else {
                treeCardLayout.show(treePanelContainer, "nothing");
            }

            // fillTable runs with the id from the reply, so the marked contract groups belong to
            // this plan.
            fillTable();
            setLabelTreeData(tariffLabelTree, tariffPlanId);
        });
    }

    /**
     * Creates a plan on the server through tariffPlanUpdate and uses the returned id. It then
     * reloads, selects the new row and opens the editor. If the service call fails, tariffPlanId
     * keeps its previous value and the editor opens on that plan.
     */
    @Override
    public void newItem()
    {
        TariffPlan tariffPlan = TariffPlan.builder().setTitle("Tariff plan (new)").build();
        try {
            tariffPlanId = getContext().getPort(TariffService.class).tariffPlanUpdate(tariffPlan);
        } catch(Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        trySetData();
        // The set holds only the id of the plan to select after the reload.
        tariffModel.setSelectedRows(new HashSet<Integer>(){{ add(tariffPlanId); }});
        showTariffEditor();
    }

    /**
     * Copies the selected plan after a confirmation. The server returns the new plan's id, the
     * source plan's selected labels are linked to the copy, and the catalogue counts are
     * refreshed. Then the list is reloaded with the copy selected and opened in the editor.
     */
    @Override
    public void copyItem()
    {
        if (tariffTable.getSelectedRow() < 0){
            ClientUtils.showErrorMessageDialog("Выберите план для копирования!");
            return;
        }

        int ans = JOptionPane.showConfirmDialog(
                JOptionPane.getRootFrame(),
                "Скопировать тариф?",
                "Подтверждение",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        if (ans != JOptionPane.YES_OPTION) {
            return;
        }

        int sourceTariffPlanId = tariffModel.getSelectedRow().getId();

        Request request = new Request();
            request.setModule(module);
            request.setAction("CopyTariffPlan");
            request.setAttribute("tpid", sourceTariffPlanId);
        setup.putObject("data", request);

        Document doc = getDocument(request);

        try {
            Element tariffPlan = XMLUtils.selectElement(doc, "//tariffPlan");
                // The new plan's id comes from the reply's "tariffPlan" element, with -1 when the
                // id attribute is absent.
                tariffPlanId = Utils.parseInt(XMLUtils.getAttribute(tariffPlan,"id", "-1"));
                //  копирование метки
            TariffService tariffService = getContext().getWebService(TariffService.class, 0);
            List<TariffLabelItem> items = tariffService.getTariffLabelTreeItemList(sourceTariffPlanId);
            List<TariffLabelItem> selectedItems = new ArrayList<>();

            // Only items flagged selected in the source plan's label list are passed on. These are
            // the same flags that tariffLabelTree's selected items come from when links are saved.
            for (TariffLabelItem tariffLabelItem : items){
                if (tariffLabelItem.isSelected()){
                    selectedItems.add(tariffLabelItem);
                }
            }
            tariffService.setTariffLabelTreeItemList(tariffPlanId, selectedItems);
            // Copying changes link counts, so the catalogue is fetched with -1 and the titles and
            // counts of matching filter-tree nodes are updated in place.
            updateFilterLabelTreeData(tariffService.getTariffLabelTreeItemList(-1));
        } catch(Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        trySetData();
        tariffModel.setSelectedRows(new HashSet<Integer>(){{ add(tariffPlanId); }});
        showTariffEditor();
    }

    /**
     * Needs a selected row. It then takes that row's id and opens the editor.
     */
    @Override
    public void editItem()
    {
        if (tariffTable.getSelectedRow() < 0) {
            ClientUtils.showErrorMessageDialog("Выберите план для редактирования!");
            return;
        }

        initTariffPlanId();
        showTariffEditor();
    }

    /**
     * Deletes the selected plan after a confirmation by title. Label links are cleared and
     * catalogue counts refreshed only when the delete request returns a good status, and the list
     * is reloaded afterwards.
     */
    @Override
    public void deleteItem()
    {
        if (tariffTable.getSelectedRow() < 0){
            ClientUtils.showErrorMessageDialog("Выберите план для удаления!");
            return;
        }

        if(!ClientUtils.confirmDelete(tariffModel.getSelectedRow().getTitle())){
            return;
        }

        int sourceTariffPlanId = tariffModel.getSelectedRow().getId();

        Request request = new Request();
            request.setModule(module);
            request.setAction("DeleteTariffPlan");
            request.setAttribute("tpid", sourceTariffPlanId);
        if (!ClientUtils.checkStatus(getDocument(request))) {
            return;
        }

        try {
            TariffService tariffService = getContext().getWebService(TariffService.class, 0);
            // A null list is passed in place of a label list for the deleted plan's id.
            tariffService.setTariffLabelTreeItemList(sourceTariffPlanId, null);
            updateFilterLabelTreeData(tariffService.getTariffLabelTreeItemList(-1));
        } catch (Exception ex){
            ClientUtils.showErrorMessageDialog(ex);
        }
        trySetData();
    }

    /**
     * For each item it walks the filter tree in pre-order from the root and updates the title and
     * link count of the first node with the same id, then repaints that node. It never adds or
     * removes nodes, so items with no matching node are ignored.
     */
    private void updateFilterLabelTreeData(List<TariffLabelItem> items)
    {
        DefaultTreeModel model = (DefaultTreeModel) filterLabelTree.getModel();
        for (TariffLabelItem tariffLabelItem : items) {
            for (DefaultMutableTreeNode tariffLabelTreeNode = (DefaultMutableTreeNode) model.getRoot();
                 tariffLabelTreeNode != null;
                 tariffLabelTreeNode = tariffLabelTreeNode.getNextNode()){
                Object object = tariffLabelTreeNode.getUserObject();
                if (object instanceof TariffLabelItem){
                    TariffLabelItem item = (TariffLabelItem)object;
                    if (item.getId() == tariffLabelItem.getId()){
                        item.setTitle(tariffLabelItem.getTitle());
                        item.setTariffLinkCount(tariffLabelItem.getTariffLinkCount());
                        model.nodeChanged(tariffLabelTreeNode);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends all editor fields in one "UpdateTariffPlan" request, then saves the plan's label links
     * and refreshes the catalogue counts. The label save runs whatever the status check returns.
     */
    private void updateTariff()
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateTariffPlan");
        request.setAttribute("tpid", tariffPlanId);
        request.setAttribute("tpused", isUsedCheckBox.getModel().isSelected() ? 1 : 0);
        // Both titles are trimmed before sending. The fields themselves keep their original text.
        request.setAttribute("title", tariffPlanTitleInGUI.getText().trim());
        request.setAttribute("title_web", tariffPlanTitleInWEB.getText().trim());
        request.setAttribute("use_title_in_web", isWebCheckBox.getModel().isSelected() ? 1 : 0);
        request.setAttribute("values", contractGroupList.getListValues());
        request.setAttribute("face", currentFace);

        request.setAttribute("mask", maskText.getText());

        ClientUtils.checkStatus(getDocument(request));

        // перечитать все метки и обновить filterLabelTree
        try {
            TariffService tariffService = getContext().getWebService(TariffService.class, 0);
            // The labels checked in the editor's label tree become the plan's full link list.
            tariffService.setTariffLabelTreeItemList(tariffPlanId, tariffLabelTree.getSelectedItems());
            updateFilterLabelTreeData(tariffService.getTariffLabelTreeItemList(-1));
        } catch (Exception ex){
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Asks for a target file and streams the server's "ExportTariffPlan" reply for the open plan
     * into it. Only a dialog result of 0 proceeds, and any error is shown in a dialog.
     */
    private void exportTariff()
    {
        BGFileChooser fc = new BGFileChooser(this);

        fc.setFileFilter(new BGFileFilter("xml", "XML файлы"));

        if (fc.showSaveDialog(this) == 0) {
            String path = fc.getSelectedFile().getAbsolutePath();

            // Adds ".xml" unless the name already ends in ".xml" or ".XML". For example "plan"
            // becomes "plan.xml", and "plan.Xml" becomes "plan.Xml.xml".
            if (!path.endsWith(".xml") && !path.endsWith(".XML")) {
                path = path + ".xml";
            }

            Request request = new Request();
                request.setModule(module);
                request.setAction("ExportTariffPlan");
                request.setAttribute("tpid", tariffPlanId);

            try {
                // The output file is opened before the request is sent.
                FileOutputStream fos = new FileOutputStream(path);

                InputStream is = getInputStream(request);

                flush(is, fos);

                is.close();

                fos.flush();
                fos.close();
            } catch(Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    /**
     * The filters are disabled and the editor card is shown before the plan data is loaded. If the
     * load bails out early, the card stays on the editor.
     */
    private void showTariffEditor()
    {
        setFilterTariffEnabled(false);
        listEditorCardLayout.show(rightPanel, TARIFF_EDITOR);
        setTariffPlanData();
    }

    private void showTariffTable()
    {
        setFilterTariffEnabled(true);
        listEditorCardLayout.show(rightPanel, TARIFF_LIST);
    }

    /**
     * Enables or disables every filter control together, including the mode buttons through
     * labelModePanel's setEnabled override.
     */
    private void setFilterTariffEnabled(boolean enabled)
    {
        filterLabelTree.setEnabled(enabled);
        usedFilterComboBox.setEnabled(enabled);
        tariffModuleList.setEnabled(enabled);
        labelModePanel.setEnabled(enabled);
        titleText.setEnabled(enabled);
    }

    /**
     * While init is false it first loads the contract-group choices from
     * "GetTariffContractGroupList". It then marks the groups active for tariffPlanId from the
     * "values" attribute of the "active" element, with an empty string when that is absent.
     */
    private void fillTable()
    {
        if (!init) {
            Request request = new Request()
                    .setModule(module)
                    .setAction("GetTariffContractGroupList");

            Document doc = getDocument(request);
            if (ClientUtils.checkStatus(doc)) {
                tryCall(() -> ClientUtils.buildList(contractGroupList.getList(), contractGroupList.getListModel(), XMLUtils.selectNode(doc, "//groups")));
            }
        }

        Request request = new Request()
                .setModule(module)
                .setAction("GetTariffContractGroups")
                .setAttribute("tpid", tariffPlanId);

        Document doc = getDocument(request);

        if (ClientUtils.checkStatus(doc)){
            tryCall(() -> {
                contractGroupList.setListValues(XMLUtils.selectText(doc, "//active/@values", ""));
            });
        }
    }

    /**
     * Copies the input to the output through a 1024-byte buffer until read returns -1. For
     * example, 2500 bytes may arrive as reads of 1024, 1024 and 452. It returns true if at least
     * one chunk was written. Errors are shown in a dialog instead of thrown, the input is closed
     * in finally, and the output is left to the caller.
     */
    private boolean flush(InputStream is, OutputStream os)
    {
        boolean wasFlush = false;

        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf, 0, buf.length)) != -1) {
                os.write(buf, 0, len);
                wasFlush = true;
            }
        } catch (Exception ex){
            ClientUtils.showErrorMessageDialog(ex);
        } finally {
            try {
                is.close();
            } catch (Exception e){}
        }
        return wasFlush;
    }

    /**
     * Replaces the tree's data with the label list the service returns for the given id. On
     * failure the error is shown and the tree keeps its old data.
     */
    private void setLabelTreeData(TariffLabelTree labelTree, int tariffPlanId)
    {
        try {
            labelTree.setData(getContext().getWebService(TariffService.class, 0).getTariffLabelTreeItemList(tariffPlanId));
        } catch (Exception ex){
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Table model for the plan list. Each XML item becomes a TariffPlanData with its id, title and
     * three counters.
     */
    class TariffPlanModel
            extends BGTableModel<TariffPlanData>
    {
        private final static String FIELD_ID   = "id";
        private final static String FIELD_TITLE = "title";

        private final static String FIELD_COUNT_CHILD  = "countChild";
        private final static String FIELD_COUNT_ACTIVE = "countActive";
        private final static String FIELD_COUNT_ALL    = "countAll";

        public TariffPlanModel()
        {
            super("tariffPlan");
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Название", -1, -1, -1, FIELD_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());

            addColumn("Наследовано ТП"    , 150, 150, 150, FIELD_COUNT_CHILD , true, DecimalTableCellRenderer.INTEGER());
            addColumn("Договоров (активных)"  , 150, 150, 150, FIELD_COUNT_ACTIVE, true, DecimalTableCellRenderer.INTEGER());
            addColumn("Договоров (всего)"  , 150, 150, 150, FIELD_COUNT_ALL   , true, DecimalTableCellRenderer.INTEGER());
        }

        public void setData(Iterable<Element> rowsElement)
        {
            List<TariffPlanData> data = new ArrayList<>();
            for(Element item : rowsElement) {
                TariffPlanData tariffPlan = new TariffPlanData();

                // The id falls back to -1 and the three counters to 0 when an attribute is missing
                // or cannot be parsed.
                tariffPlan.setId(Utils.parseInt(item.getAttribute(FIELD_ID), -1));
                tariffPlan.setTitle(item.getAttribute(FIELD_TITLE));

                tariffPlan.setCountChild(Utils.parseInt(item.getAttribute(FIELD_COUNT_CHILD ), 0));
                tariffPlan.setCountActive(Utils.parseInt(item.getAttribute(FIELD_COUNT_ACTIVE), 0));
                tariffPlan.setCountAll(Utils.parseInt(item.getAttribute(FIELD_COUNT_ALL   ), 0));

                data.add(tariffPlan);
            }
            setData(data, true);
        }
    }

    /**
     * A compact toggle button in a shared group. Its text is the first character of the tooltip,
     * so the tooltip must not be empty.
     */
    class ModeButton
            extends JToggleButton
    {
        ModeButton(String actionCommand, ButtonGroup buttonGroup, ActionListener actionListener, String toolTipText)
        {
            setMargin(new Insets(0, 0, 0, 0));
            setPreferredSize(new Dimension(20, 16));
            setToolTipText(toolTipText);
            buttonGroup.add(this);
            addActionListener(actionListener);
            setActionCommand(actionCommand);
            setText(String.valueOf(toolTipText.charAt(0)));
        }
    }

    /**
     * Plain renderer with fixed node and leaf icons, installed on filterLabelTree while editor
     * mode is on.
     */
    class ModeEditorTreeCellRenderer
            extends DefaultTreeCellRenderer
    {
        public ModeEditorTreeCellRenderer()
        {
            setOpenIcon(ClientUtils.getIcon("node.png"));
            setClosedIcon(ClientUtils.getIcon("node.png"));
            setLeafIcon(ClientUtils.getIcon("leaf.png"));
        }
    }

    /**
     * Drop side of the label moves. The node closest to the drop point becomes the new parent, the
     * moved item gets that parent's id, a new node for it is appended there, and the change is
     * saved through updateTariffLabelTreeItem. TreeDragSource removes the old node after the drop
     * succeeds.
     */
    class TreeDropTarget
            implements DropTargetListener
    {
        DropTarget target;
        JTree targetTree;

        public TreeDropTarget(JTree tree)
        {
            targetTree = tree;
            target = new DropTarget(targetTree, this);
        }

        @Override
        public void dragEnter(DropTargetDragEvent event)
        {
            // Accepts every entering drag with the action it proposes. Checking happens only in
            // drop.
            event.acceptDrag(event.getDropAction());
        }
        @Override
        public void dragOver(DropTargetDragEvent event)
        {
        }
        @Override
        public void dragExit(DropTargetEvent event)
        {
        }
        @Override
        public void dropActionChanged(DropTargetDragEvent event)
        {
        }
        @Override
        public void drop(DropTargetDropEvent event)
        {
            Point point = event.getLocation();
            JTree tree = (JTree)event.getDropTargetContext().getComponent();
            // getClosestPathForLocation picks the nearest row, so a drop below the last row still
            // targets that row.
            TreePath parentPath = tree.getClosestPathForLocation(point.x, point.y);

            if (parentPath != null) {
                try{
                    Transferable transferable = event.getTransferable();
                    DataFlavor[] flavors = transferable.getTransferDataFlavors();
                    for (int i = 0; i < flavors.length; i++) {
                        // Only the first supported flavor is used. A drop onto the dragged item's
                        // own node breaks out of the loop and is rejected.
                        if (transferable.isDataFlavorSupported(flavors[i])) {
                            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)parentPath.getLastPathComponent();
                            TariffLabelItem parentTariffLabelItem = (TariffLabelItem)parent.getUserObject();
                            TariffLabelItem tariffLabelItem = (TariffLabelItem)transferable.getTransferData(flavors[i]);
                            if (parentTariffLabelItem.getId() != tariffLabelItem.getId()) {
                                tariffLabelItem.setParentId(parentTariffLabelItem.getId());
                                event.acceptDrop(event.getDropAction());
                                DefaultMutableTreeNode newTariffLabelTreeNode = new DefaultMutableTreeNode();
                                newTariffLabelTreeNode.setUserObject(tariffLabelItem);
                                DefaultTreeModel defaultTreeModel = (DefaultTreeModel)tree.getModel();
                                defaultTreeModel.insertNodeInto(newTariffLabelTreeNode, parent, parent.getChildCount());
                                try {
                                    getContext().getWebService(TariffService.class, 0).updateTariffLabelTreeItem(tariffLabelItem);
                                } catch (BGException ex) {
                                    ClientUtils.showErrorMessageDialog(ex);
                                }
                                tree.expandPath(new TreePath(parent.getPath()));
                                tree.scrollPathToVisible(new TreePath(parent.getPath()));
                                event.dropComplete(true);
                                return;
                            }
                            break;
                        }
                    }
                    event.rejectDrop();
                } catch(Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                    event.rejectDrop();
                }
            } else {
                event.rejectDrop();
            }
        }
    }

    /**
     * Carries one label item. isDataFlavorSupported compares only the representation class, so any
     * flavor that represents TariffLabelItem is accepted and returns the stored object.
     */
    class TransferableTariffLabelItem
            implements Transferable
    {
        DataFlavor TARIFF_LABEL_ITEM_FLAVOR = new DataFlavor(TariffLabelItem.class, "TariffLabelItem");

        DataFlavor flavors[] = {
                TARIFF_LABEL_ITEM_FLAVOR
        };

        Object object;

        public TransferableTariffLabelItem(Object object)
        {
            this.object = object;
        }

        @Override
        public synchronized DataFlavor[] getTransferDataFlavors()
        {
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return (flavor.getRepresentationClass() == TariffLabelItem.class);
        }

        @Override
        public synchronized Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException
        {
            if (isDataFlavorSupported(flavor)) {
                return object;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }
    }

    /**
     * Drag side of the label moves. A drag starts only for a selected leaf below the root while
     * the tree is editable, which is the case in editor mode. After a successful move the original
     * node is removed, since the drop target inserted a new node.
     */
    class TreeDragSource
            implements DragSourceListener, DragGestureListener
    {
        DragSource     source;
        DragGestureRecognizer recognizer;
        TransferableTariffLabelItem transferable;
        DefaultMutableTreeNode oldNode;
        JTree          sourceTree;

        public TreeDragSource(JTree tree, int actions)
        {
            sourceTree = tree;
            source = new DragSource();
            recognizer = source.createDefaultDragGestureRecognizer(sourceTree, actions, this);
        }

        @Override
        public void dragGestureRecognized(DragGestureEvent event)
        {
            TreePath path = sourceTree.getSelectionPath();
            // A path of one element is the root alone, so the root can never be dragged.
            if ((path == null) || (path.getPathCount() <= 1)) {
                return;
            }
            oldNode = (DefaultMutableTreeNode)path.getLastPathComponent();
            if ((oldNode.isLeaf()) && (sourceTree.isEditable())) {
                transferable = new TransferableTariffLabelItem(oldNode.getUserObject());
                event.startDrag(DragSource.DefaultMoveDrop, transferable, this);
            }
        }
        @Override
        public void dragEnter(DragSourceDragEvent dragSourceDragEvent)
        {
        }
        @Override
        public void dragExit(DragSourceEvent dragSourceEvent)
        {
        }
        @Override
        public void dragOver(DragSourceDragEvent dragSourceDragEvent)
        {
        }
        @Override
        public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent)
        {
        }
        @Override
        public void dragDropEnd(DragSourceDropEvent event)
        {
            // Removes the old node only for a successful move. A copy action or a failed drop
            // leaves the source tree unchanged.
            if (event.getDropSuccess() && (event.getDropAction() == DnDConstants.ACTION_MOVE)){
                ((DefaultTreeModel)sourceTree.getModel()).removeNodeFromParent(oldNode);
            }
        }
    }

    /**
     * Mirrors the main title into the web title. Every insert, remove or attribute change posts a
     * task to the event thread that copies the document's full text, as it stands when the task
     * runs, while isWebCheckBox is selected.
     */
    private class RepeatDocumentListener implements DocumentListener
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

        private void processText(DocumentEvent e)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isWebCheckBox.isSelected()){
                        javax.swing.text.Document doc = e.getDocument();
                        try {
                            String text = doc.getText(0, doc.getLength());
                            tariffPlanTitleInWEB.setText(text);
                        } catch (BadLocationException ex) {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                    }
                }
            });
        }
    }
}
