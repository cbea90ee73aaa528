package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.common.Utils;

/**
 * Отрисовка узла дерева групп и меток договора: флажок выбора (для групп и меток, не для папок),
 * необязательный префикс с типом и кодом (G - группа, L - метка) и необязательный комментарий.
 */
public class ContractLabelTreeCellRenderer
    extends JPanel
    implements TreeCellRenderer
{
    private final JCheckBox check = new JCheckBox();
    private final DefaultTreeCellRenderer label = new DefaultTreeCellRenderer();

    private final boolean checkBoxVisible;
    private final boolean idLabelsVisible;
    private final boolean commentVisible;

    public ContractLabelTreeCellRenderer( boolean checkBoxVisible, boolean idLabelsVisible, boolean commentVisible )
    {
        super( new BorderLayout() );
        this.checkBoxVisible = checkBoxVisible;
        this.idLabelsVisible = idLabelsVisible;
        this.commentVisible = commentVisible;

        setOpaque( false );
        check.setOpaque( false );
        check.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 2 ) );
        add( check, BorderLayout.WEST );
        add( label, BorderLayout.CENTER );
    }

    /**
     * Показываются ли флажки выбора.
     */
    public boolean checkBoxVisibility()
    {
        return checkBoxVisible;
    }

    /**
     * Показывается ли префикс с типом и кодом.
     */
    public boolean idLabelsVisibility()
    {
        return idLabelsVisible;
    }

    /**
     * Показывается ли комментарий.
     */
    public boolean isCommentVisible()
    {
        return commentVisible;
    }

    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                   boolean hasFocus )
    {
        label.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );

        Object userObject = value instanceof DefaultMutableTreeNode ? ( (DefaultMutableTreeNode)value ).getUserObject() : value;
        boolean showCheck = false;
        if( userObject instanceof ContractLabelItem )
        {
            ContractLabelItem item = (ContractLabelItem)userObject;
            ContractLabelType type = item.getContractLabelType();
            boolean isItem = type == ContractLabelType.GROUP_ITEM || type == ContractLabelType.LABEL_ITEM;

            StringBuilder text = new StringBuilder();
            if( idLabelsVisible && isItem )
            {
                text.append( type == ContractLabelType.GROUP_ITEM ? "G" : "L" ).append( item.getId() ).append( ": " );
            }
            text.append( Utils.maskNull( item.getTitle() ) );
            if( commentVisible && Utils.notBlankString( item.getComment() ) )
            {
                text.append( " (" ).append( item.getComment() ).append( ")" );
            }
            label.setText( text.toString() );

            if( isItem )
            {
                label.setIcon( label.getLeafIcon() );
            }
            else
            {
                label.setIcon( expanded ? label.getOpenIcon() : label.getClosedIcon() );
            }

            showCheck = checkBoxVisible && isItem;
            check.setSelected( item.isSelected() );
        }

        check.setVisible( showCheck );
        check.setEnabled( tree.isEnabled() );
        label.setEnabled( tree.isEnabled() );
        return this;
    }
}
