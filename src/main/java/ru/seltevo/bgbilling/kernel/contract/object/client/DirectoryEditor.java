/*
 * Builds a tab that lists object directories on the left and shows the editing panel of the chosen
 * one on the right. The panels come from the resource bundle entries directory.N.title and
 * directory.N.class. The constructor puts each configured panel into its own CardLayout card,
 * keyed by its index, and fills the list with items carrying the same index, so a list selection
 * maps straight to a card. Selecting an item refreshes that panel's data and then shows its card.
 * Toolbar or shortcut commands are forwarded to whichever card is visible.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.client.list.BGUList;

public class DirectoryEditor extends BGTabPanel {

    public static final String TAB_ID = "objectDirectoryEditor";

    private CardLayout cardLayout = new CardLayout();

    private JPanel directoryPanel = new JPanel(cardLayout);

    private BGUList<BGUListItem> directoryList = new BGUList<>();

    public DirectoryEditor() {
        super(TAB_ID, "Справочники объектов");

        // Module name passed to each BGPanel's init in the loop below, so it must be set before
        // the loop runs.
        module = "contract.object";

        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        List<BGUListItem> directoryListItems = new ArrayList<>();
        int i = 0;
        // Scans indexes from 0 upward. The first index whose title or class lookup, class loading,
        // no-argument construction or cast to Component throws ends the scan, so a gap in the
        // numbering hides every later entry.
        while (true) {
            String prefix = "directory." + i + ".";
            try {
                String title = ClientUtils.getValueFromResourceBundle(rb_name, prefix + "title");
                String className = ClientUtils.getValueFromResourceBundle(rb_name, prefix + "class");
                Object directoryClass = Class.forName(className).getDeclaredConstructor().newInstance();
                // Добавляем панель редактирования справочника
                directoryPanel.add(String.valueOf(i), (Component) directoryClass);
                // Only card 0 gets data here, because CardLayout shows the first added card at
                // start; the other cards load their data when first selected in the list.
                if (directoryClass instanceof BGPanel panel) {
                    // Инициализация панели редактирования
                    panel.init(module, getModuleId());
                    // Если панель первая, обновим ее данные
                    if (i == 0) {
                        panel.trySetData();
                    }
                }
                else if (directoryClass instanceof BGUPanel uPanel) {
                    // Если UPanel первая, обновим ее данные
                    if (i == 0) {
                        uPanel.performAction("refresh");
                    }
                }
                // Добавляем пункт в список
                directoryListItems.add(new BGUListItem(i, title));
            } catch (Exception e) {
                break;
            }
            i++;
        }

        // Item ids equal both the card name and the component position in directoryPanel, and
        // listValueChanged relies on that match.
        directoryList.setData(directoryListItems);
    }

    private void jbInit() throws Exception {
        // Панель списка справочников
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.setBorder(new BGTitleBorder(" Справочники "));
        jPanel.add(new JScrollPane(directoryList), new GridBagConstraints(0, 0, 1, 1,
                1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                        0, 5, 5, 5), 0, 0));
        directoryList.addListSelectionListener(e -> listValueChanged(e));

        // Объединяем список и панель редактирования
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(
                JSplitPane.HORIZONTAL_SPLIT, jPanel, directoryPanel, 300);

        // Компоновка собственной панели
        setLayout(new GridBagLayout());
        add(splitPane, new GridBagConstraints(0, 0, 1, 1,
                1.0,
                1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Alt+N/E/D call these directly; they go the toolbar's way to the shown panel.
     */
    @Override
    public void newItem() {
        actionPerformed(new ActionEvent(this, 0, "newItem"));
    }

    @Override
    public void editItem() {
        actionPerformed(new ActionEvent(this, 0, "editItem"));
    }

    @Override
    public void deleteItem() {
        actionPerformed(new ActionEvent(this, 0, "deleteItem"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Component panel = null;
        // Under CardLayout only the shown card is visible, so the first visible component is the
        // current directory panel; with no cards loaded the command does nothing.
        for (int i = 0; i < directoryPanel.getComponentCount(); i++) {
            panel = directoryPanel.getComponent(i);
            // Перебор панелей для отлова видимой
            if (panel.isVisible()) {
                if (panel instanceof BGPanel) {
                    // Вызываем событие у панели редактирования
                    ((BGPanel) panel).actionPerformed(e);
                    return;
                }
                else if (panel instanceof BGUPanel) {
                    // A BGUPanel takes its own command names, so the tab commands are mapped to
                    // new, edit, delete and refresh; any other command is dropped.
                    String actionCommand = e.getActionCommand();
                    if ("newItem".equals(actionCommand)) {
                        ((BGUPanel) panel).performAction("new");
                        return;
                    }
                    if ("editItem".equals(actionCommand)) {
                        ((BGUPanel) panel).performAction("edit");
                        return;
                    }
                    if ("deleteItem".equals(actionCommand)) {
                        ((BGUPanel) panel).performAction("delete");
                        return;
                    }
                    if ("refresh".equals(actionCommand)) {
                        ((BGUPanel) panel).performAction("refresh");
                    }
                    return;
                }
            }
        }
    }

    private void listValueChanged(ListSelectionEvent listSelectionEvent) {
        // Skips intermediate events during a drag and the event fired when the selection is
        // cleared.
        if (listSelectionEvent.getValueIsAdjusting() || directoryList.isSelectionEmpty()) {
            return;
        }
        directoryList.optSelectedValue().ifPresent(item -> {
            // getComponent takes the item id as a position, which is valid because cards were
            // added in index order starting at 0.
            Component component = directoryPanel.getComponent(item.getId());
            // Data is reloaded on every selection, not only the first one, so the shown card
            // reflects the current server state.
            if (component instanceof BGPanel panel) {
                panel.trySetData();
            }
            else if (component instanceof BGUPanel uPanel) {
                uPanel.performAction("refresh");
            }
            // Отображаем панель редактирования
            cardLayout.show(directoryPanel, String.valueOf(item.getId()));
        });
    }
}
