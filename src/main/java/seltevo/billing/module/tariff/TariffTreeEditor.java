/*
 * Tree cell editor that hands each tariff tree node its own editor component instead of an inline
 * text field. The component comes from the node's getEditor, gets a gray line border if it has
 * none, and falls back to a label when there is no editor. Editing is only allowed when started in
 * code, listeners are not kept, and the value handed back is the node's own user object.
 */
package seltevo.billing.module.tariff;

import java.awt.Color;
import java.awt.Component;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;

public class TariffTreeEditor implements TreeCellEditor {
    /**
     * Set on each getTreeCellEditorComponent call and returned unchanged by getCellEditorValue.
     */
    private Object editValue;

    @Override
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        Component comp = null;
        if (value instanceof DefaultMutableTreeNode) {
            Object node = ((DefaultMutableTreeNode)value).getUserObject();

            // Stored before the type check, so a user object that is not a TariffTreeNode is still
            // what the tree gets back as the edited value.
            editValue = node;

            if (node instanceof TariffTreeNode) {
                try {
                    comp = ((TariffTreeNode)node).getEditor();
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }

            // A border the node's editor already set is kept; only borderless components get the
            // gray frame.
            if(comp instanceof JComponent c && c.getBorder() == null) {
                c.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
            }
        }
        // A failed getEditor, a non-tariff node or a value that is not a DefaultMutableTreeNode
        // all end here with this placeholder label.
        if (comp == null) {
            comp = new JLabel("Редактор не сопоставлен..");
        }

        comp.repaint();

        return comp;
    }

    /**
     * Cancel, stop and the listener methods do no work and keep no listeners, so this editor sends
     * no editing events to the tree.
     */
    @Override
    public void cancelCellEditing() {
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l) {
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        return true;
    }

    @Override
    public Object getCellEditorValue() {
        return editValue;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        // A null event is what JTree passes when editing is started from code, so clicks and
        // keystrokes never begin editing; only programmatic calls do.
        return anEvent == null;
    }

    @Override
    public void addCellEditorListener(CellEditorListener l) {
    }
}
