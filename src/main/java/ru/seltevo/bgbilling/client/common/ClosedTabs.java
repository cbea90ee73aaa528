/*
 * Keeps up to ten recently closed tab panels in memory, keyed by tab id, so they can be opened
 * again in the main frame's tabbed pane. One instance holds the cache and the last closed tab; put
 * records a tab and trims the oldest entries, and openTab adds the cached panel back. The dialog
 * rebuilds its list from the cache each time it is shown, newest first, and a double click reopens
 * the chosen tab. Reopening a tab does not remove it from the cache.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class ClosedTabs
{
    /**
     * Вместимость кэша закрытых вкладок.
     */
    private static final int TABS_CACHE_CAPACITY = 10;

    /**
     * Created when the class loads, and builds the dialog at the same time.
     */
    private static final ClosedTabs instance = new ClosedTabs();

    private final ClosedTabsDialog closedTabsDialog = new ClosedTabsDialog();

    /**
     * Кэш закрытых вкладок. Ключом является идентификатор вкладки.
     */
    private final Map<String, AbstractTabPanel> closedTabsCache = new LinkedHashMap<String, AbstractTabPanel>();

    /**
     * Последняя закрытая вкладка.
     */
    private AbstractTabPanel lastClosedTab = null;

    private ClosedTabs(){}

    public static ClosedTabs getInstance(){
        return instance;
    }

    /**
     * Removing first makes a repeat id move to the newest end, since a LinkedHashMap keeps a key's
     * first position when it is put again. Example: with A, B, C cached, put(B) gives A, C, B, and
     * the eleventh distinct id triggers trimToSize.
     */
    public void put(AbstractTabPanel tab){
        lastClosedTab = tab;
        if(closedTabsCache.get(tab.getTabId()) != null)
            closedTabsCache.remove(tab.getTabId());
        closedTabsCache.put(tab.getTabId(), tab);
        if(closedTabsCache.size() > TABS_CACHE_CAPACITY)
            trimToSize();
    }

    /**
     * Удаляет из кэша самые старые вкладки, при условии, что кэш переполнен. 
     */
    private void trimToSize() {
        // Called only when the size exceeds the capacity, so offset is at least 1. Example: with
        // 11 entries the offset is 1, values 1 to 10 are kept in order and the oldest, at index 0,
        // is dropped.
        Map<String, AbstractTabPanel> map = new LinkedHashMap<String, AbstractTabPanel>();
        List<AbstractTabPanel> values = new ArrayList<AbstractTabPanel>(closedTabsCache.values());
        int offset = values.size() - TABS_CACHE_CAPACITY;
        for(int i = 0; i < TABS_CACHE_CAPACITY; i++) {
            final AbstractTabPanel tabPanel = values.get(offset);
            map.put(tabPanel.getTabId(), tabPanel);
            offset++;
        }
        closedTabsCache.clear();
        closedTabsCache.putAll(map);
    }

    /**
     * Заново открывает закрытую вкладку.
     *
     * @param tabId
     */
    public void openTab(String tabId){
        // An unknown or trimmed id does nothing.
        final AbstractTabPanel tabPanel = closedTabsCache.get(tabId);
        if(tabPanel != null)
            BGClientBase.getFrame().getTabbedPane().addTab(tabId, tabPanel);
    }

    /**
     * Заново открывает последнюю закрытую вкладку.
     */
    public void openLastClosedTab() {
        // The last closed tab was put at the newest end of the cache, so the lookup by its id
        // finds it.
        if(lastClosedTab != null)
            openTab(lastClosedTab.getTabId());
    }

    public void showClosedTabsDialog() {
        closedTabsDialog.showDialog();
    }

    private final class ClosedTabsDialog
            extends BGDialog{

        private final BGUList<ClosedTab > tabsList = new BGUList<ClosedTab >();

        private final List<ClosedTab> data = new ArrayList<ClosedTab >();

        {
            // The instance initializer runs before the constructor body and sets up the list once:
            // single selection, the custom renderer, and a left double click that reopens the
            // selected tab and hides the dialog.
            setTitle("Последние закрытые вкладки");
            setSize(400, 350);
            setResizable(true);
            getContentPane().add(new JScrollPane(tabsList));
            tabsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tabsList.setCellRenderer(new ClosedTabListRenderer());
            tabsList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if(SwingUtilities.isLeftMouseButton(e)){
                        if(e.getClickCount() == 2){
                            final ClosedTab selectedTab = tabsList.getSelectedValue();
                            if(selectedTab != null) {
                                openTab(selectedTab.getTabId());
                                setVisible(false);
                            }
                        }
                    }
                }
            });
        }

        ClosedTabsDialog() {
        }

        @Override
        public String showDialog(){
            data.clear();
            // The cache runs oldest to newest, so the list is reversed to show the most recently
            // closed tab first.
            final List<ClosedTab> tabs = closedTabsCache.values().stream().
                    map(tab -> new ClosedTab(tab.getTabTitle(), tab.getTabId())).
                    collect(Collectors.toList());
            Collections.reverse(tabs);
            data.addAll(tabs);
            tabsList.setData(data);
            moveWindowToCenterScreen();
            return super.showDialog();
        }
    }

    private final static class ClosedTab extends IdTitle {

        private String tabId;

        public ClosedTab(String title, String tabId){
            // Every entry gets id 0; tabs are told apart by tabId, which openTab uses.
            super(0, title);
            this.tabId = tabId;
        }

        public String getTabId() {
            return tabId;
        }

        public void setTabId(String tabId) {
            this.tabId = tabId;
        }
    }

    private final static class ClosedTabListRenderer
            implements ListCellRenderer<ClosedTab> {

        @Override
        public Component getListCellRendererComponent(JList<? extends ClosedTab> list, ClosedTab tab, int index, boolean isSelected, boolean cellHasFocus) {

            // A new label and panel are built for each cell on each render; selection is shown
            // through the panel background, and a 1-pixel gray bottom border separates rows.
            final JLabel titleLabel = new JLabel(tab.getTitle());
            titleLabel.setBackground(Color.WHITE);
            titleLabel.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));

            final JPanel renderedPanel = new JPanel(new GridBagLayout());
            renderedPanel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            renderedPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

            // The label fills the row width, is anchored to the left, and has 3-pixel insets on
            // top, left and right.
            renderedPanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,3,0,3), 0, 0));

            return renderedPanel;
        }
    }


}
