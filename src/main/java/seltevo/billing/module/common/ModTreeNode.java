package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Узел дерева с текстом, именем иконки, признаками выбора (sel), доступности (en),
 * частичного выбора потомков (mark) и произвольными атрибутами.
 */
public class ModTreeNode
    extends DefaultMutableTreeNode
{
    private String text;
    private String icon;
    private boolean sel = false;
    private boolean en = true;
    private boolean mark = false;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public ModTreeNode()
    {
        this( null, null );
    }

    public ModTreeNode( String text )
    {
        this( text, null );
    }

    /**
     * @param text текст узла
     * @param icon имя иконки (для ClientUtils.getIcon)
     */
    public ModTreeNode( String text, String icon )
    {
        super();
        this.text = text;
        this.icon = icon;
    }

    public String getText()
    {
        return text;
    }

    public void setText( String text )
    {
        this.text = text;
    }

    /**
     * @return имя иконки узла или null
     */
    public String getIcon()
    {
        return icon;
    }

    public void setIcon( String icon )
    {
        this.icon = icon;
    }

    /**
     * @return узел выбран (отмечен)
     */
    public boolean isSel()
    {
        return sel;
    }

    public void setSel( boolean sel )
    {
        this.sel = sel;
    }

    /**
     * @return узел доступен для выбора
     */
    public boolean isEn()
    {
        return en;
    }

    public void setEn( boolean en )
    {
        this.en = en;
    }

    /**
     * @return выбран кто-то из потомков
     */
    public boolean isMark()
    {
        return mark;
    }

    public void setMark( boolean mark )
    {
        this.mark = mark;
    }

    public Object getAttribute( String name )
    {
        return attributes.get( name );
    }

    /**
     * Устанавливает атрибут, null удаляет его.
     */
    public void setAttribute( String name, Object value )
    {
        if( value == null )
        {
            attributes.remove( name );
        }
        else
        {
            attributes.put( name, value );
        }
    }

    @Override
    public String toString()
    {
        return text != null ? text : (getUserObject() != null ? getUserObject().toString() : "");
    }
}
