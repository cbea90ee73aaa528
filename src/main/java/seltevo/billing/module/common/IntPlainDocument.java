package seltevo.billing.module.common;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/** text document, which accepts only integer values */
public class IntPlainDocument
    extends PlainDocument
{
	/**
	 * The default minimum of 0 rejects negative input. The default maximum is an explicit
	 * constant, not Long.MAX_VALUE.
	 */
	private long value = 0, minValue = 0, maxValue = 922372036854775807L;
	private int radix = 10;

    public IntPlainDocument()
    {
	}

	public IntPlainDocument(long minValue, long maxValue, int radix)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.radix = radix;
	}

	/** sets the minimum allowed value */
	public void setMinValue(long value)
	{
		this.minValue = value;
	}

	/** returns the minimum allowed value */
	public long getMinValue()
	{
		return minValue;
	}

	/** sets initial value */
	public void setValue(long value)
	{
		this.value = value;
	}

	/** returns the value entered by the user */
	public long getValue()
	{
		return value;
	}

	/** sets the maximum allowed value */
	public void setMaxValue(long value)
	{
		this.maxValue = value;
	}

	/** returns the maximum allowed value */
	public long getMaxValue()
	{
		return maxValue;
	}

	/** sets the radix to be used for the value interpretation */
	public void setRadix(int value)
	{
		this.radix = value;
	}

	/** returns the radix used for the value interpretation */
	public int getRadix()
	{
		return radix;
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes)
	throws BadLocationException
	{
		StringBuffer oldValue = new StringBuffer(getText(0, getLength()));
		String newValue = oldValue.insert(offset, text).toString();
		// A lone "-" is accepted while typing only when negatives are allowed, and value is left
		// unchanged.
		if("-".equals(newValue) && minValue < 0)
		{
			super.insertString(offset, text, attributes);
		}
		else
		{
			try
			{
				// The whole resulting text must parse in radix and fall within [minValue,
				// maxValue]. An out-of-range number is silently refused without a beep, while
				// non-numeric text beeps.
				long l = Long.parseLong(newValue, radix);

				if(l >= minValue && l <= maxValue)
				{
					super.insertString( offset, text, attributes );
					value = l;
				}
			}
			catch(NumberFormatException ex)
			{
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	@Override
	protected void removeUpdate(AbstractDocument.DefaultDocumentEvent event)
	{
		int offset = event.getOffset();
		int length = event.getLength();
		StringBuffer oldValue = null;
		try
		{
			oldValue = new StringBuffer(getText(0, getLength()));
		}
		catch(BadLocationException ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		// Computes the text as it will be after deletion, because super.removeUpdate runs after
		// this.
		String newValue = oldValue.delete(offset, offset+length).toString();
		// Text that does not parse, such as an empty field or a lone "-", leaves value at 0.
		value = 0;
		try
		{
			value = Long.parseLong(newValue, radix);
		}
		catch(Exception ex) {}
		super.removeUpdate(event);
	}
}
