package seltevo.billing.module.common;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

import ru.seltevo.bgbilling.common.model.BGUListItem;

/**
 * Переключение отметки элементов {@link BGUListItem} списка щелчком мыши или пробелом.
 * Слушатель подключается к списку в конструкторе.
 */
public class CheckListener
    extends MouseAdapter
    implements KeyListener
{
    // поле закрыто: в анонимных наследниках имя list остаётся за полем окна
    private final JList<?> checkList;

    public CheckListener( JList<?> list )
    {
        this.checkList = list;
        list.addMouseListener( this );
        list.addKeyListener( this );
    }

    @Override
    public void mouseClicked( MouseEvent e )
    {
        int index = checkList.locationToIndex( e.getPoint() );
        // щелчок ниже последнего элемента не переключает его
        if( index > -1 && !checkList.getCellBounds( index, index ).contains( e.getPoint() ) )
        {
            index = -1;
        }
        doCheck( index );
    }

    @Override
    public void keyPressed( KeyEvent e )
    {
        if( e.getKeyCode() == KeyEvent.VK_SPACE )
        {
            doCheck( checkList.getSelectedIndex() );
        }
    }

    @Override
    public void keyReleased( KeyEvent e )
    {
    }

    @Override
    public void keyTyped( KeyEvent e )
    {
    }

    /**
     * Переключает отметку элемента.
     *
     * @param index индекс элемента, -1 - нет элемента
     */
    protected void doCheck( int index )
    {
        if( index > -1 && checkList.isEnabled() )
        {
            Object item = checkList.getModel().getElementAt( index );
            if( item instanceof BGUListItem )
            {
                ((BGUListItem)item).invertSelected();
                checkList.repaint( checkList.getCellBounds( index, index ) );
            }
        }
    }
}
