package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Отрисовка дерева меток тарифов: у каждой метки (кроме корня) флажок с её отметкой выбора.
 */
public class TariffLabelTreeCellRenderer
    extends DefaultTreeCellRenderer
{
    private final JPanel panel = new JPanel( new BorderLayout() );
    private final JCheckBox checkBox = new JCheckBox();

    public TariffLabelTreeCellRenderer()
    {
        panel.setOpaque( false );
        checkBox.setOpaque( false );
        panel.add( checkBox, BorderLayout.WEST );
    }

    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus )
    {
        Component component = super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );

        if( value instanceof DefaultMutableTreeNode && ( (DefaultMutableTreeNode)value ).getParent() != null )
        {
            Object object = ( (DefaultMutableTreeNode)value ).getUserObject();
            if( object instanceof TariffLabelItem )
            {
                checkBox.setSelected( ( (TariffLabelItem)object ).isSelected() );
                checkBox.setEnabled( tree.isEnabled() );
                checkBox.setBackground( UIManager.getColor( "Tree.textBackground" ) );
                panel.remove( component );
                panel.add( component, BorderLayout.CENTER );
                return panel;
            }
        }

        return component;
    }
}
