/*
 * A Swing panel that shows a selectable list of services and a checkbox for showing only used
 * services. buildList fills the list from the XML data, and the selection is read and set as id
 * strings. When the checkbox is toggled, the panel saves the current selection, passes the event
 * on to its registered action listeners, and then selects the saved ids again. That way a listener
 * can rebuild the list without losing the user's selection.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.ActionPerformer;
import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;

public
class ServiceEditorListPanel extends JPanel implements ActionPerformer {
    /**
     * The list model holds one BGUListItem per service element and is refilled by buildList.
     */
    private         BGControlPanelListSelect serviceList    = new BGControlPanelListSelect(5);
    /**
     * Starts checked; isShowOnlyUsing reads its state from the button model.
     */
    private         JCheckBox                showOnlyUsing  = new JCheckBox("Только используемые", true);
    /**
     * addActionListener and removeActionListener put a new list in place instead of changing the
     * current one, so a loop in fireActionPerformed keeps running over the list it started with.
     * The field is null until the first listener is added.
     */
    private transient List<ActionListener>   actionListeners;

    public
    ServiceEditorListPanel() {
        // A failure while building the layout is shown in an error dialog instead of being thrown,
        // so the panel may be left only partly built.
        try {
            jbInit();
        }
        catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private
    void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(" Услуги "));

        add(
            showOnlyUsing,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0
            )
        );
        showOnlyUsing.addActionListener(
            e -> {
                // The selection is saved first because a listener that calls buildList clears the
                // model, and the selection goes with it; the last step in this handler uses the
                // saved ids to select them again.
                List<String> selectedItems = getSelectedIdList();
                fireActionPerformed(e);
                // Ids that the rebuilt list no longer contains cannot be selected again.
                selectByIds(Utils.toString(selectedItems));
            }
        );

        add(
            new JScrollPane(serviceList),
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0)
        );
    }

    public
    boolean isShowOnlyUsing() {
        return showOnlyUsing.getModel().isSelected();
    }

    @Override
    public
    void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // JPanel.setEnabled does not pass the state on to child components, so the list is enabled
        // or disabled here as well.
        serviceList.setEnabled(enabled);
    }

    public
    void buildList(Node treeNode, String selectedNodeId) {
        // treeNode must be a DOM Element, or the cast fails. getElementsByTagName finds service
        // elements at any depth, in document order.
        NodeList list = ((Element) treeNode).getElementsByTagName("service");

        DefaultListModel<BGUListItem> model = serviceList.getListModel();
        model.clear();

        for (int i = 0; i < list.getLength(); i++) {
            Element itemEl = (Element) list.item(i);
            // If an element has no id or title attribute, DOM getAttribute returns an empty
            // string, so the item still gets added.
            model.addElement(new BGUListItem(itemEl.getAttribute("id"), itemEl.getAttribute("title")));
        }

        // With a null id, every item is left unselected after the clear.
        if (selectedNodeId != null)
            selectByIds(selectedNodeId);

        // Every rebuild enables the panel and its list again.
        setEnabled(true);
    }

    public
    List<String> getSelectedIdList() {
        return Utils.toList(serviceList.getListValues());
    }

    public
    void freeAllSelection() {
        serviceList.setListItemSelected(false);
    }

    public
    void selectByIds(String sids) {
        serviceList.setListValues(sids);
    }

    public synchronized
    void removeActionListener(ActionListener l) {
        // A listener that is not registered leaves the list untouched; otherwise a copy without
        // that listener replaces it.
        if ((actionListeners != null) && actionListeners.contains(l)) {
            List<ActionListener> listeners = new ArrayList<>();
            listeners.addAll(actionListeners);
            listeners.remove(l);
            actionListeners = listeners;
        }
    }

    public synchronized
    void addActionListener(ActionListener l) {
        List<ActionListener> listeners = new ArrayList<>();
        if (actionListeners != null)
            listeners.addAll(actionListeners);
        // A listener that is already registered is not added a second time, and the existing list
        // is kept.
        if (!listeners.contains(l)) {
            listeners.add(l);
            actionListeners = listeners;
        }
    }

    @Override
    public
    void fireActionPerformed(ActionEvent e) {
        if (actionListeners != null) {
            // Listeners are called in the order they were added, all on the calling thread.
            for (ActionListener actionListener : actionListeners) {
                actionListener.actionPerformed(e);
            }
        }
    }
}
