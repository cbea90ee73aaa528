package ru.seltevo.common.client;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Поиск в выпадающем списке по набираемому тексту: символы добавляются к шаблону,
 * Backspace удаляет последний символ, Escape сбрасывает шаблон. Элемент подходит,
 * если его название содержит шаблон (без учёта регистра).
 */
public class BGUComboBoxKeySelectionManager
    implements JComboBox.KeySelectionManager
{
    private static final char ESCAPE = '\u001b';

    private String pattern = null;

    @Override
    public int selectionForKey( char key, ComboBoxModel<?> model )
    {
        if( key == ESCAPE )
        {
            pattern = null;
            return -1;
        }
        if( key == '\b' || key == '\u007f' )
        {
            if( pattern != null )
            {
                pattern = pattern.length() > 1 ? pattern.substring( 0, pattern.length() - 1 ) : null;
            }
        }
        else if( !Character.isISOControl( key ) )
        {
            pattern = pattern == null ? String.valueOf( key ) : pattern + key;
        }

        if( pattern == null || model == null )
        {
            return -1;
        }
        for( int i = 0; i < model.getSize(); i++ )
        {
            if( matches( model.getElementAt( i ) ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return текущий шаблон поиска или null
     */
    public String getPattern()
    {
        return pattern;
    }

    public void resetPattern()
    {
        pattern = null;
    }

    /**
     * Ищет следующий (или предыдущий) после выбранного элемент, подходящий под шаблон.
     *
     * @return индекс элемента или -1
     */
    public int findNext( ComboBoxModel<?> model, boolean forward )
    {
        if( pattern == null || model == null || model.getSize() == 0 )
        {
            return -1;
        }
        int size = model.getSize();
        int current = -1;
        Object selected = model.getSelectedItem();
        for( int i = 0; i < size && selected != null; i++ )
        {
            if( selected.equals( model.getElementAt( i ) ) )
            {
                current = i;
                break;
            }
        }
        for( int step = 1; step <= size; step++ )
        {
            int index = forward ? current + step : current - step;
            if( index < 0 || index >= size )
            {
                break;
            }
            if( matches( model.getElementAt( index ) ) )
            {
                return index;
            }
        }
        return -1;
    }

    private boolean matches( Object item )
    {
        if( item == null )
        {
            return false;
        }
        String title = item instanceof GuiTitlable ? ((GuiTitlable)item).getGuiTitle() : item.toString();
        return title != null && title.toLowerCase().contains( pattern.toLowerCase() );
    }
}
