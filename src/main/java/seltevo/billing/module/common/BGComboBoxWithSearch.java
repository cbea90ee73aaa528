package seltevo.billing.module.common;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

/**
 * Редактируемый список с поиском по вводимому тексту. При вводе рассылается свойство
 * "fillText" (новое значение - введённый текст, если в нём не меньше minLength символов),
 * по Enter - "textEntered", при очистке поля - "resetAllText". Обработчик "fillText"
 * заполняет список ({@link #initPopup(String)}, addItem), после чего список раскрывается.
 */
public class BGComboBoxWithSearch
    extends BGComboBox<ComboBoxItem>
{
    private final int minLength;
    private String typedText = "";

    /**
     * @param minLength минимальная длина текста для поиска
     */
    public BGComboBoxWithSearch( int minLength )
    {
        super();
        this.minLength = minLength;
        setEditable( true );
        getEditorField().addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyReleased( KeyEvent e )
            {
                textKeyReleased( e );
            }
        } );
    }

    private JTextComponent getEditorField()
    {
        return (JTextComponent)getEditor().getEditorComponent();
    }

    private void textKeyReleased( KeyEvent e )
    {
        switch( e.getKeyCode() )
        {
            case KeyEvent.VK_ENTER:
                hidePopup();
                firePropertyChange( "textEntered", null, getEditorField().getText() );
                return;
            case KeyEvent.VK_ESCAPE:
                hidePopup();
                return;
            case KeyEvent.VK_UP:
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_HOME:
            case KeyEvent.VK_END:
            case KeyEvent.VK_PAGE_UP:
            case KeyEvent.VK_PAGE_DOWN:
            case KeyEvent.VK_SHIFT:
            case KeyEvent.VK_CONTROL:
            case KeyEvent.VK_ALT:
            case KeyEvent.VK_TAB:
                return;
            default:
                break;
        }

        String text = getEditorField().getText();
        if( text.equals( typedText ) )
        {
            return;
        }
        typedText = text;

        if( text.length() == 0 )
        {
            hidePopup();
            removeAllItems();
            firePropertyChange( "resetAllText", null, "" );
            return;
        }
        if( text.length() < minLength )
        {
            return;
        }

        firePropertyChange( "fillText", null, text );

        // список заполнен обработчиком, введённый текст остаётся в поле
        restoreText( text );
        if( getItemCount() > 0 && isShowing() )
        {
            hidePopup();
            showPopup();
        }
        else
        {
            hidePopup();
        }
    }

    private void restoreText( String text )
    {
        JTextComponent field = getEditorField();
        if( !text.equals( field.getText() ) )
        {
            field.setText( text );
        }
        field.setCaretPosition( text.length() );
    }

    /**
     * Очищает список перед заполнением результатами поиска, сохраняя введённый текст.
     */
    public void initPopup( String text )
    {
        hidePopup();
        removeAllItems();
        restoreText( text != null ? text : "" );
    }

    /**
     * Очищает поле ввода и список.
     */
    public void resetTextFromEditor()
    {
        typedText = "";
        hidePopup();
        removeAllItems();
        getEditorField().setText( "" );
    }

    /**
     * @return выбранный элемент; для введённого текста, которого нет в списке, - элемент без кода
     */
    @Override
    public ComboBoxItem getSelectedItem()
    {
        // в поле ввода может быть и введённая строка, поэтому значение берётся из модели без приведения
        Object selected = getModel().getSelectedItem();
        if( selected instanceof ComboBoxItem )
        {
            return (ComboBoxItem)selected;
        }
        if( selected == null )
        {
            return null;
        }
        String text = selected.toString();
        for( int i = 0; i < getItemCount(); i++ )
        {
            ComboBoxItem item = getItemAt( i );
            if( item != null && text.equals( item.toString() ) )
            {
                return item;
            }
        }
        return new ComboBoxItem( "", text );
    }
}
