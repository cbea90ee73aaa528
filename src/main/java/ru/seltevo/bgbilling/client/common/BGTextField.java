package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Текстовое поле с подсказкой, выводимой серым курсивом
 */
public class BGTextField
	extends JTextField
{
	private boolean emptyTextFlag = false; //показывает то что в поле ничего не введено
	private boolean emptyTextFlagSet = false;
	private String placeHolderText = ""; //подсказка
	private FocusAdapter focusAdapter = null;
	private CaretListener caretListener = null;
	/**
	 * Captured at construction, before any prompt styling, so focus and caret handlers can restore
	 * the normal look.
	 */
	private Font baseFont = getFont();
	private Color baseColor = getForeground();
	private boolean doNotShowHelpText;

	/**
	 * Создает новое TEXT поле с нулевым числом колонок
	 */
	public BGTextField()
	{
		this(0);
	}

	/**
	 * Создает новое TEXT поле
	 *
	 * @param columns длина строки
	 */
	public BGTextField(int columns)
	{
		super(columns);
	}

	@Override
	public Dimension getMinimumSize()
	{
		Dimension size = super.getMinimumSize();
		int columns = getColumns();
		if(columns != 0)
		{
			Insets insets = getInsets();
			size.width = columns * getColumnWidth() + insets.left + insets.right;
		}
		return size;
	}

	/**
	 * Возвращает текст строки
	 * Если  поле пустое то возвращется ""
	 *
	 * @return текст
	 */
	@Override
	public String getText()
	{
		String text = "";
		// Text equal to the placeholder always reads as "", even when emptyTextFlag is false, so a
		// value that matches the hint can't be read back.
		if(!emptyTextFlag && !super.getText().equals(placeHolderText))
		{
			text = super.getText();
		}
		return text;
	}

	/**
	 *  Устанавливает подсказку, которая показывается
	 *  пока юзер не введет что-то в поле.
	 * <p>
	 * Образеем является поле с формой логина, пока вы не введете
	 * логин там отображается подсказка
	 *
	 * @param helpText подсказка
	 */
	public void setPromptText(final String helpText)
	{
		setPromptText(helpText, true, true);
	}

	/**
	 * Устанавливает подсказку, которая показывается
	 * пока юзер не введет что-то в поле.
	 * <p>
	 * Образеем является поле с формой логина, пока вы не введете
	 * логин там отображается подсказка
	 * <p>
	 *
	 * @param helpText      подсказка
	 * @param clearText     не используется
	 * @param emptyTextFlag считать ли поле с подсказкой пустым
	 */
	public void setPromptText(final String helpText, final boolean clearText, final boolean emptyTextFlag)
	{
		placeHolderText = helpText;
		this.emptyTextFlag = emptyTextFlag;
		emptyTextFlagSet = emptyTextFlag;

		// The hint is shown only when the field is empty; otherwise the text is kept and only the
		// listeners are added.
		if(super.getText().isEmpty())
		{
			setFont(getFont().deriveFont(Font.ITALIC));
			setForeground(Color.GRAY);
			setText(helpText);
		}

		// The adapter and listener are created once and cached, so calling this again does not
		// register duplicates.
		if(null == focusAdapter)
		{
			addFocusListener(getFocusAdapter());
		}

		if(null == caretListener)
		{
			addCaretListener(getCaretListener());
		}

	}

	private CaretListener getCaretListener()
	{
		if (null == caretListener) {
			caretListener = new CaretListener()
			{
				@Override
				public void caretUpdate(CaretEvent e)
				{
					if(!isEnabled() || !isEditable())
					{
						return;
					}
					// A field holding nothing or exactly the hint counts as empty again and
					// restores the emptyTextFlag chosen in setPromptText.
					if(BGTextField.super.getText().equals("") || BGTextField.super.getText().equals(placeHolderText))
					{
						doNotShowHelpText = false;
						emptyTextFlag = emptyTextFlagSet;
					}
					else
					{
						// Real input switches back to the normal style and stops the focus
						// handlers from putting the hint back.
						setFont(baseFont);
						setForeground(baseColor);
						emptyTextFlag = false;
						doNotShowHelpText = true;
					}

					// Fires on every caret move, not only on edits, with the value getText
					// returns.
					firePropertyChange("textChange", null, getText());
				}
			};
		}
		return caretListener;
	}

	private FocusAdapter getFocusAdapter()
	{
		if(null == focusAdapter)
		{
			focusAdapter = new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					if(doNotShowHelpText)
					{
						return;
					}

					if(!isEnabled() || !isEditable())
					{
						return;
					}
					// Clears the hint when focus arrives; any other text is selected in full
					// instead.
					if(emptyTextFlag && BGTextField.super.getText().equals(placeHolderText))
					{
						try
						{
							getDocument().remove(0, getDocument().getLength());
						}
						catch(BadLocationException ex)
						{
							ClientUtils.showErrorMessageDialog(ex);
						}
					}
					else
					{
						// emptyTextFlag is lifted briefly so getText returns the real text length
						// for the selection.
						boolean old = emptyTextFlag;
						emptyTextFlag = false;
						setSelectionStart(0);
						setSelectionEnd(getText().length());
						emptyTextFlag = old;
					}
					setFont(baseFont);
					setForeground(baseColor);
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if(doNotShowHelpText)
					{
						return;
					}

					if(!isEnabled() || !isEditable())
					{
						return;
					}
					emptyTextFlag = emptyTextFlag;
					// The document is always replaced by the hint here, and this runs only while
					// no real text has been typed.
					setFont(getFont().deriveFont(Font.ITALIC));
					setForeground(Color.GRAY);
					try
					{
						getDocument().remove(0, getDocument().getLength());
						getDocument().insertString(0, placeHolderText, null);
					}
					catch(BadLocationException ex)
					{
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			};
		}
		return focusAdapter;
	}

	public boolean isNotPromtText()
	{
		// Compares by reference, so it is true only while the exact base font and color objects
		// are in use.
		return getFont() == baseFont && getForeground() == baseColor;
	}
}
