/*
 * Shows contract search results in a popup and lets the user open one of them in a contract editor
 * tab. doSearch(String) stores the query text and calls doSearch(), which asks ContractService for
 * matches using the three filter checkboxes. The matches are turned into JSONObjects and passed to
 * setSearchResultToListPanel, which builds one row panel per usable entry and then adds a glue
 * filler. Arrow keys, mouse hover and double-click all move the one shared selectedPanel.
 * openSelectedPanel and the row's button open the contract, and clearSelectedPanel hides the
 * popup.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Выпадающая панелька с результатами поиска по договорам.
 */
public class BGClientSearchResultPopup
    extends JPopupMenu
{
    // установка/снятие галки Учитывать закрытые/скрытые
    class PrefCheckBox
        extends JCheckBox
    {
        /**
         * The checkbox is checked when defaultConfig contains the action command as a substring,
         * so a config of "2,4" checks the hidden and closed boxes. Its starting state is also
         * written into prefCheckBox at the parsed index, so a search works before any box is
         * clicked.
         */
        public PrefCheckBox(String title, String actionCommand, ActionListener actionListener, String defaultConfig) {
            super(title);
            setOpaque(false);
            setActionCommand(actionCommand);

            setSelected(defaultConfig.contains(actionCommand));

            addActionListener(actionListener);
            prefCheckBox[Utils.parseInt(actionCommand)] = isSelected();
        }
    }

    /**
     * Text of the last search; the no-argument doSearch() always queries with this value, and it
     * starts empty. Only indexes 2 (hidden), 3 (subcontracts) and 4 (closed) of prefCheckBox are
     * used; slots 0 and 1 stay false.
     */
    private String lastSearchText = "";
    // состояния галок настроек поиска, индекс - actionCommand галки
    private boolean[] prefCheckBox = new boolean[5];

    /**
     * Null means no row is selected, and the arrow keys then jump to the first or last row.
     */
    private JPanel selectedPanel;       // выбранный для показа панель с найденным договором
    /**
     * Its last child is always the glue filler, so result rows sit at indexes 0 to count-2, and a
     * count above 1 means at least one row exists.
     */
    private JPanel panelWithSearchResult;    // панель для отображения результатов поиска - с найденными договорами
    private JPanel prefPanel;

    /**
     * Both colours copy only the RGB value of the Look-and-Feel text field background and list
     * selection background.
     */
    private Color bgColor;
    private Color bgSelectColor;

    private ClientContext clientContext;

    public BGClientSearchResultPopup(ClientContext clientContext) {
        this.clientContext = clientContext;
        panelWithSearchResult = new JPanel(new GridBagLayout());
        bgColor = new Color(UIManager.getDefaults().getColor("TextField.background").getRGB());
        bgSelectColor = new Color(UIManager.getDefaults().getColor("List.selectionBackground").getRGB());

        // Up and Down move the selection through the result rows and wrap around at either end;
        // the glue filler is never selected.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_UP ) {
                    // клавишей вверх выбираем на панель с совпадением выше
                    if (selectedPanel == null) {
                        // забегаем в конец списка совпадений - последний компонент в results, это заполнитель
                        if (panelWithSearchResult.getComponentCount() > 1) {
                            // With 3 rows plus the glue, the count is 4, so index 2 (the last row)
                            // is selected.
                            selectPanel((JPanel) panelWithSearchResult.getComponents()[panelWithSearchResult.getComponentCount() - 2]);
                        }
                    }
                    else {
                        // сдвигаем к началу списка совпадений
                        if (panelWithSearchResult.getComponentCount() > 1) {
                            for (int i = 0; i < panelWithSearchResult.getComponentCount() - 1; i++) {
                                JPanel p = (JPanel) panelWithSearchResult.getComponents()[i];
                                if (selectedPanel == p) {
                                    // Stepping back from index 0 wraps to count-2; with 3 rows, Up
                                    // on row 0 selects row 2.
                                    selectPanel((JPanel) panelWithSearchResult.getComponents()[i > 0 ? i - 1 : panelWithSearchResult.getComponentCount() - 2]);
                                    return;
                                }
                            }
                        }
                    }
                }
                else if (e.getKeyCode() == KeyEvent.VK_DOWN ) {
                    // клавишей вниз выбираем на панель с совпадением ниже
                    if (selectedPanel == null) {
                        // забегаем в начало списка совпадений
                        if (panelWithSearchResult.getComponentCount() > 1) {
                            // With no selection, Down starts at the first row.
                            selectPanel((JPanel) panelWithSearchResult.getComponents()[0]);
                        }
                    }
                    else {
                        // сдвигаем к концу списка совпадений
                        if (panelWithSearchResult.getComponentCount() > 1) {
                            for (int i = 0; i < panelWithSearchResult.getComponentCount() - 1; i++) {
                                JPanel p = (JPanel) panelWithSearchResult.getComponents()[i];
                                if (selectedPanel == p) {
                                    // The last row is count-2; with 3 rows, Down on row 2 wraps to
                                    // row 0.
                                    selectPanel((JPanel) panelWithSearchResult.getComponents()[i < panelWithSearchResult.getComponentCount() - 2 ? i + 1 : 0]);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });

        // The popup size follows the main frame: a 1920x1080 frame gives 1120x880, while any frame
        // narrower than 1600 gives a width of 800.
        Dimension mainFrameSize = BGClient.getFrame().getSize();
        JScrollPane scrollableResultsPanel = new JScrollPane(panelWithSearchResult);
        scrollableResultsPanel.setOpaque(false);
        scrollableResultsPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5,5,5,5),
                new BGTitleBorder("Результаты поиска"))
        );
        setLayout(new BorderLayout());
        setBackground(bgColor);
        setPreferredSize(new Dimension(Math.max(mainFrameSize.width - 800, 800), mainFrameSize.height - 200));
        add(BorderLayout.CENTER, scrollableResultsPanel);
        // Building the filter panel here also fills prefCheckBox with the configured defaults.
        add(BorderLayout.SOUTH, getPrefPanel());
    }

    /**
     * Поиск производится, если текст не пустой и отличается от последнего искомого
     * */
    public void doSearch(String contractTitle) {
        // Null, blank or unchanged text sends no request, so typing the same text again does not
        // query twice; checkbox changes call doSearch() directly to skip this check.
        if (contractTitle != null && !contractTitle.isBlank() && !lastSearchText.equals(contractTitle)) {
            lastSearchText = contractTitle;
            doSearch();
        }
    }

    /**
     * Поиск работает по настройкам панельки и тексту наименования договора в поле поиска
     * */
    public void doSearch() {
        try {
            // Checkbox index 3 sets subcontracts, 4 sets closed and 2 sets hidden; the text comes
            // from lastSearchText.
            SearchResult<ContractSearchDto> result = clientContext.getPort(ContractService.class).searchContractList(
                new ContractSearchParam()
                    .setContractId(0)
                    .setContractTitle(lastSearchText)
                    .setFaceType(-1)
                    .setShowSubContracts(prefCheckBox[3])
                    .setShowClosed(prefCheckBox[4])
                    .setShowHidden(prefCheckBox[2])
                    .setPage(new Page(1, 50))
                    .setInAllLabels(false)
            );
            // The keys cid, contractTitle and contractComment must match the keys that
            // setSearchResultToListPanel reads.
            setSearchResultToListPanel(
                result
                    .getList()
                    .stream()
                    .map(contract -> new JSONObject()
                        .put("cid", contract.getContractId())
                        .put("contractTitle", contract.getContractTitle())
                        .put("contractComment", Utils.maskBlank(contract.getContractComment(),"")))
                    .toList());
        }
        catch (Exception ex) {
            // Any failure, including in the service call, shows an error dialog and leaves the
            // rows already shown unchanged.
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /** Обновляет список результатов поиска. Выбранный элемент сбрасывается в не выбранный. Панель с настройками поиска не трогает */
    public void setSearchResultToListPanel(List<JSONObject> result) {
        // The selection is cleared before the old rows are removed, so key navigation never
        // searches for a panel that is gone.
        selectedPanel = null;
        panelWithSearchResult.setBackground(bgColor);
        panelWithSearchResult.removeAll();

        for (JSONObject contract : result) {
            // Entries with no cid (read as -1), a negative cid, or a blank title are skipped; a
            // missing comment becomes an empty string.
            int cid = contract.optInt("cid", -1);
            String title = contract.optString("contractTitle", "");
            if (cid >= 0 && !Utils.isBlankString(title)) {
                String commentary = contract.optString("contractComment", "");
                JPanel labelJPanel = buildPanelByFindedContract(cid, title, commentary);
                // RELATIVE gridy stacks the rows in list order, and weighty 0 keeps each row at
                // its preferred height.
                panelWithSearchResult.add(labelJPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }
        }
        // The glue takes all spare vertical space and pushes the rows to the top; for an empty
        // result it is the only child, so navigation does nothing.
        panelWithSearchResult.add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The container is already shown, so after removeAll and add it must be laid out and
        // repainted again to show the new rows.
        panelWithSearchResult.revalidate();
        panelWithSearchResult.repaint();
    }

    /** реакция на нажатие кнопки Открыть */
    ActionListener openContractActionListener = e -> {
        // The action command holds the contract id set on the button; unlike openSelectedPanel,
        // this path leaves the popup visible.
        BGClientBase.getFrame().getTabbedPane().addContractEditorTab(Utils.parseInt(e.getActionCommand()));
    };

    /** реакция на наведение мыши в панельку с описанием договора - панель выбирается, по двойному клику - открывается */
    MouseAdapter openContractButtonMouseAdapter = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            // Hover and the arrow keys share selectedPanel, so the keys continue from the row the
            // mouse last touched.
            selectPanel((JPanel) e.getComponent());
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if( e.getClickCount() == 2 ) {
                // The component is the row panel because this adapter is registered on the row
                // panels themselves.
                selectedPanel = (JPanel) e.getComponent();
                openSelectedPanel();
            }
        }
    };

    /** Каждый найденный договор - отдельная фигня из заголовка и комментария, с кнопкой Открыть */
    private JPanel buildPanelByFindedContract(int cid, String title, String comment) {
        JButton openButton = new JButton("открыть");
        openButton.addActionListener(openContractActionListener);
        // The button carries the cid as its action command, and the panel name carries it for
        // openSelectedPanel.
        openButton.setActionCommand(String.valueOf(cid));

        JPanel labelJPanel = new JPanel(new GridBagLayout());
        labelJPanel.setName(String.valueOf(cid));
        labelJPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
        // Rows stay transparent until selectPanel makes one opaque to paint the highlight.
        labelJPanel.setOpaque(false);
        labelJPanel.setPreferredSize(new Dimension(300, 40));
        labelJPanel.setMaximumSize(new Dimension(300, 100));
        labelJPanel.addMouseListener(openContractButtonMouseAdapter);
        labelJPanel.add(new ContractTitleLabel(title),   new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        labelJPanel.add(new ContractCommentLabel(comment), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        labelJPanel.add(openButton,  new GridBagConstraints(1, 0, 1, 2, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        return labelJPanel;
    }

    /** get для инициализиции "ленивой" панельки с настройками поиска */
    private JPanel getPrefPanel() {
        // Built only once, during construction.
        if (prefPanel == null) {
            ActionListener actionListener = e -> {
                // The source's action command gives the array slot. The search then reruns with
                // the stored text and does not apply the blank or unchanged text check.
                prefCheckBox[Utils.parseInt(e.getActionCommand())] = ((PrefCheckBox) e.getSource()).isSelected();
                doSearch();
            };
            // If the setting is missing, the default is an empty string and all three boxes start
            // unchecked.
            String defaultConfig = ClientSetup.getInstance().get("dbinfo.contract.searchDefaultFilters", "");

            PrefCheckBox showHiddenCheckBox = new PrefCheckBox("Учитывать скрытые", "2", actionListener, defaultConfig);
            PrefCheckBox showSubContractCheckBox = new PrefCheckBox("Учитывать субдоговора", "3", actionListener, defaultConfig);
            PrefCheckBox showClosedCheckBox = new PrefCheckBox("Учитывать закрытые", "4", actionListener, defaultConfig);

            prefPanel = new JPanel(new GridBagLayout());
            prefPanel.setOpaque(false);
            prefPanel.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(0,5,5,5),
                    new BGTitleBorder("Параметры поиска"))
            );
            prefPanel.add(showHiddenCheckBox,       new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
            prefPanel.add(showSubContractCheckBox,  new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
            prefPanel.add(showClosedCheckBox,       new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
            // The glue has weightx 1, so it takes the spare width and keeps the checkboxes on the
            // left.
            prefPanel.add(Box.createGlue(),         new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1,  GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }
        return prefPanel;
    }

    private void selectPanel(JPanel panel) {
        // Making the old row transparent again is enough to remove its highlight; its background
        // colour stays set but is no longer painted.
        if (selectedPanel != null) {
            selectedPanel.setOpaque(false);
            selectedPanel.repaint();
        }
        selectedPanel = panel;
        selectedPanel.setOpaque(true);
        selectedPanel.setBackground(bgSelectColor);
        selectedPanel.repaint();
    }


    // стили заголовков и комметнтариев
    static class ContractTitleLabel extends JLabel {
        /**
         * Font is the default label font, made bold at 16 pt.
         */
        public ContractTitleLabel(String text) {
            super(text);
            setFont(getFont().deriveFont(Font.BOLD, 16));
        }
    }

    static class ContractCommentLabel extends JLabel {
        /**
         * Font is the default label font, made italic at 12 pt.
         */
        public ContractCommentLabel(String text) {
            super(text);
            setFont(getFont().deriveFont(Font.ITALIC, 12));
        }
    }


    /**
     * Reads the cid back from the panel name, opens the contract tab and hides the popup. With no
     * selection it does nothing.
     */
    public void openSelectedPanel() {
        if (selectedPanel != null) {
            BGClientBase.getFrame().getTabbedPane().addContractEditorTab(Utils.parseInt(selectedPanel.getName()));
            setVisible(false);
        }
    }
    /**
     * Hides the popup without clearing the result rows, so they are still there when it is shown
     * again.
     */
    public void clearSelectedPanel() {
        selectedPanel = null;
        setVisible(false);
    }
}
