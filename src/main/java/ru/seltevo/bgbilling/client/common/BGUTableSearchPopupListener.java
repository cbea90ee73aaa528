package ru.seltevo.bgbilling.client.common;

import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Поиск строки таблицы набором текста: набираемый текст показывается над таблицей,
 * выбирается первая строка (начиная с текущей), в ячейке которой он встречается.
 * Вверх/вниз - предыдущее/следующее совпадение, Backspace - удалить символ,
 * Escape или потеря фокуса - закончить поиск.
 */
public class BGUTableSearchPopupListener
    extends KeyAdapter
{
    private final JTable table;
    private String pattern = "";
    private Popup popup;

    public BGUTableSearchPopupListener( JTable table )
    {
        this.table = table;
        table.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusLost( FocusEvent e )
            {
                reset();
            }
        } );
    }

    @Override
    public void keyTyped( KeyEvent e )
    {
        char ch = e.getKeyChar();
        if( (e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.META_DOWN_MASK)) != 0 )
        {
            return;
        }
        if( ch == '\b' )
        {
            if( pattern.length() > 0 )
            {
                pattern = pattern.substring( 0, pattern.length() - 1 );
                showPattern();
                if( pattern.length() > 0 )
                {
                    find( Math.max( table.getSelectedRow(), 0 ), true );
                }
            }
            e.consume();
        }
        else if( !Character.isISOControl( ch ) && ch != KeyEvent.CHAR_UNDEFINED )
        {
            pattern += ch;
            showPattern();
            find( Math.max( table.getSelectedRow(), 0 ), true );
            e.consume();
        }
    }

    @Override
    public void keyPressed( KeyEvent e )
    {
        if( pattern.length() == 0 )
        {
            return;
        }
        switch( e.getKeyCode() )
        {
            case KeyEvent.VK_ESCAPE:
                reset();
                e.consume();
                break;
            case KeyEvent.VK_DOWN:
                find( table.getSelectedRow() + 1, true );
                e.consume();
                break;
            case KeyEvent.VK_UP:
                find( table.getSelectedRow() - 1, false );
                e.consume();
                break;
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_TAB:
                reset();
                break;
            default:
                break;
        }
    }

    private void find( int start, boolean forward )
    {
        int rows = table.getRowCount();
        String what = pattern.toLowerCase();
        for( int i = 0; i < rows; i++ )
        {
            int row = forward ? start + i : start - i;
            if( row < 0 || row >= rows )
            {
                break;
            }
            for( int column = 0; column < table.getColumnCount(); column++ )
            {
                if( table.getColumnModel().getColumn( column ).getWidth() <= 0 )
                {
                    continue;
                }
                Object value = table.getValueAt( row, column );
                if( value != null && value.toString().toLowerCase().contains( what ) )
                {
                    table.getSelectionModel().setSelectionInterval( row, row );
                    table.scrollRectToVisible( table.getCellRect( row, column, true ) );
                    return;
                }
            }
        }
    }

    private void showPattern()
    {
        hidePopup();
        if( pattern.length() == 0 || !table.isShowing() )
        {
            return;
        }
        JToolTip tip = table.createToolTip();
        tip.setTipText( "Поиск: " + pattern );
        Point point = table.getVisibleRect().getLocation();
        javax.swing.SwingUtilities.convertPointToScreen( point, table );
        popup = PopupFactory.getSharedInstance().getPopup( table, tip, point.x, point.y - tip.getPreferredSize().height );
        popup.show();
    }

    private void hidePopup()
    {
        if( popup != null )
        {
            popup.hide();
            popup = null;
        }
    }

    private void reset()
    {
        pattern = "";
        hidePopup();
    }
}
