package ru.seltevo.bgbilling.client.common;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

import ru.seltevo.common.client.LookAndFeelUtils;

/**
 * Кнопка подогнанная под размеры приложения
 *
 */
public class BGButton extends JButton
{
	// Ширина символа
	private int columnWidth = 0;
	// кол-во символов по ширине кнопки 
	private int columns = 0;

	/**
     * Создает кнопку без текста и иконки.
     */
	public BGButton()
	{
		super();
	}

	/**
     * Создает кнопку с текстом.
     * 
     * @param text - текст кнопки
	 */
	public BGButton( String text )
	{
		super(text);
	}

	/**
     * Создает кнопку с текстом.
     * 
     * @param text - текст кнопки
     * @param actionCommand - текст для слушателя нажатия
	 */
	public BGButton( String text, String actionCommand )
	{
		super(text);
		this.setActionCommand(actionCommand);
	}

	/**
     * Создает кнопку с текстом.
     * 
     * @param text - текст кнопки
     * @param actionCommand - текст для слушателя нажатия
     * @param l - слушатель нажатия
	 */
	public BGButton( String text, String actionCommand, ActionListener l)
	{
		this(text, null, actionCommand, l);
	}

	/**
     * Создает кнопку с текстом и иконкой
     * 
     * @param text - текст кнопки
     * @param icon - иконка
     * @param actionCommand - текст для слушателя нажатия
     * @param l - слушатель нажатия
	 */
	public BGButton( String text, Icon icon, String actionCommand, ActionListener l)
	{
		super(text, icon);
		this.setActionCommand(actionCommand);
		this.addActionListener(l);
	}

	/**
     * Создает кнопку с аттрибутами
     * 
     * @param a - аттрибуты кнопки
	 */
	public BGButton( Action a )
	{
		super( a );
	}

    @Override
    public Dimension getPreferredSize() 
	{
        Dimension size = super.getPreferredSize();
        if( columns > 0 )
        {
	        Insets i = getInsets();
	        // With columns set, width is columns times the width of 'm' plus insets, e.g. 10
	        // columns at 8 px with insets 5+5 gives 90 px; the text width is then ignored.
	        size.width = columns * getColumnWidth()+ i.left + i.right;
        }
	    // Height always comes from the shared look-and-feel value so all buttons line up.
	    size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();
        return size;
    }
    
    @Override
    public Dimension getMinimumSize() 
	{
    	// Minimum width is the natural text width, not the column-based width, so a layout can
    	// shrink the button below its columns setting.
    	Dimension size = super.getPreferredSize();
        size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();
        return size;
    }

	private int getColumnWidth() 
	{
        // The width of 'm' is cached on first use and not recomputed if the font changes later.
        if( columnWidth == 0 )
        {
            FontMetrics metrics = getFontMetrics( getFont() );
            columnWidth = metrics.charWidth( 'm' );
        }

        return columnWidth;
	}
    
    /**
     * Получить кол-во символов по ширине кнопки
     * @return кол-во символов по ширине кнопки
     */
    public final int getColumns()
    {
        return columns;
    }

    /**
     * Установить кол-во символов по ширине кнопки
     * @param columns - кол-во символов по ширине кнопки
     */
    public final void setColumns( int columns )
    {
        // Negative values are ignored; 0 turns column sizing off. The layout is invalidated only
        // on a real change.
        if( columns >= 0 )
        {
            if( columns != this.columns )
            {
                this.columns = columns;
                invalidate();
            }
        }
    }

}
