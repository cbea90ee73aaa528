package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Отрисовка узла {@link ModTreeNode} с флажком выбора. Узел с выбранными потомками
 * (mark) выделяется цветом флажка, найденный текст поиска - жирным.
 */
public class CheckTreeCellRenderer
    extends JPanel
    implements TreeCellRenderer
{
    private static final Color MARK_COLOR = new Color( 200, 220, 255 );

    private final JCheckBox check = new JCheckBox();
    private final DefaultTreeCellRenderer label = new DefaultTreeCellRenderer();
    private String searchText;
    private boolean containSearch;
    private boolean caseSensitive;

    public CheckTreeCellRenderer()
    {
        super( new BorderLayout( 2, 0 ) );
        setOpaque( false );
        check.setOpaque( false );
        check.setBorder( BorderFactory.createEmptyBorder() );
        add( check, BorderLayout.WEST );
        add( label, BorderLayout.CENTER );
    }

    /**
     * @return отрисовка текста и иконки узла (для настройки иконок)
     */
    public DefaultTreeCellRenderer getTreeCellRenderer()
    {
        return label;
    }

    /**
     * Устанавливает текст поиска для выделения.
     *
     * @param text текст, null - без выделения
     * @param containSearch искать вхождение в любом месте (иначе - с начала)
     * @param caseSensitive учитывать регистр
     */
    public void setSearchText( String text, boolean containSearch, boolean caseSensitive )
    {
        this.searchText = Utils.isBlankString( text ) ? null : text.trim();
        this.containSearch = containSearch;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                   boolean hasFocus )
    {
        label.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );

        if( value instanceof ModTreeNode )
        {
            ModTreeNode node = (ModTreeNode)value;
            check.setVisible( true );
            check.setSelected( node.isSel() );
            check.setEnabled( node.isEn() && tree.isEnabled() );
            check.setOpaque( !node.isSel() && node.isMark() );
            check.setBackground( MARK_COLOR );
            label.setEnabled( node.isEn() && tree.isEnabled() );
            if( node.getIcon() != null )
            {
                label.setIcon( ClientUtils.getIcon( node.getIcon() ) );
            }
            label.setText( highlight( node.toString() ) );
        }
        else
        {
            check.setVisible( false );
        }

        Color background = UIManager.getColor( "Tree.textBackground" );
        setBackground( background );
        return this;
    }

    private String highlight( String text )
    {
        if( searchText == null || text == null )
        {
            return text;
        }
        String where = caseSensitive ? text : text.toLowerCase();
        String what = caseSensitive ? searchText : searchText.toLowerCase();
        int index = containSearch ? where.indexOf( what ) : (where.startsWith( what ) ? 0 : -1);
        if( index < 0 )
        {
            return text;
        }
        return "<html>" + Utils.escapeHTML( text.substring( 0, index ) ) + "<b>"
               + Utils.escapeHTML( text.substring( index, index + what.length() ) ) + "</b>"
               + Utils.escapeHTML( text.substring( index + what.length() ) ) + "</html>";
    }
}
