/*
 * Editor dialog for an IdTitle item that has one labeled text field for its title. doDialogPanel
 * adds the label and the field to the panel and fills the field from the data. doApply checks the
 * field, copies its text into the data and then calls doUpdate. doUpdate is empty here, so saving
 * is left to subclasses that override it.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class BGTitleEditorDialog<T extends IdTitle>
	extends BGEditorDialog<T>
{
	protected BGTextField title = new BGTextField(30);
	private String labelText = "Название";
	private boolean isBlank = false;

	public BGTitleEditorDialog(String title, T data)
	{
		super(title, data);
	}

	public BGTitleEditorDialog(String title, T data, String labelText, boolean isBlank)
	{
		super(title, data);
		this.labelText = labelText;
		this.isBlank = isBlank;
	}

	@Override
	public void doDialogPanel()
	{
		panel.add(new JLabel(labelText + ":"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 3, 3, 0), 0, 0));
		panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		titleSetText();
	}

	@Override
	public boolean doApply() throws Exception
	{
		// Unless blank titles are allowed, a blank field shows an error naming the label and
		// returns false before the data is changed.
		if(!isBlank && Utils.isBlankString(title.getText()))
		{
			ClientUtils.showErrorMessageDialog("Введите " + labelText);
			return false;
		}

		// The title is copied into the data before doUpdate, so an override of doUpdate sees the
		// edited value.
		dataSetTitle();
		doUpdate();
		return true;
	}

	protected void titleSetText()
	{
		title.setText(data.getTitle());
	}

	protected void dataSetTitle()
	{
		data.setTitle(this.title.getText());
	}

	protected void doUpdate()
		throws Exception
	{
	}
}
