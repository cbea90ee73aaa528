/*
 * Titled border that adds a leading and a trailing space to the title where either is missing; a
 * null title becomes an empty string.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.border.TitledBorder;

public class BGTitleBorder
	extends TitledBorder
{
	public BGTitleBorder()
	{
		super("");
	}

	public BGTitleBorder(final String title)
	{
		super("");
		setTitle(title);
	}

	@Override
	public void setTitle(String titleName)
	{
		// For example, "Name" becomes " Name ", and " Name " stays as it is.
		if(titleName != null)
		{
			if(!titleName.startsWith(" "))
			{
				titleName = " " + titleName;
			}
			if(!titleName.endsWith(" "))
			{
				titleName += " ";
			}

			super.setTitle(titleName);
		}
		else
		{
			super.setTitle("");
		}
	}
}
