/*
 * Edits a yes/no contract parameter through two exclusive toggle buttons and a delete checkbox.
 * The buttons start from the existing EntityAttrBoolean, if there is one. Applying requires one of
 * them to be selected. It then updates the existing attribute in place or creates a new one, and
 * for NEW_CONTRACT_PARAMETER it stores the result, or null when deletion is ticked, back into
 * data.value.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;

public class ContractParamBooleanEditorDialog extends BGEditorDialog<ContractParamEditorData> {

	private JToggleButton onButton = new JToggleButton("включен");
	private JToggleButton offButton = new JToggleButton("выключен");
	private JCheckBox booleanNone = new JCheckBox("удалить значение параметра");

	public ContractParamBooleanEditorDialog(String title, ContractParamEditorData data) {
		super(title, data);
	}

	@Override
	public void doDialogPanel() {
		panel.add(new BGTitleLabel(data.parameterTitle), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		panel.add(getSelectButtonPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 5, 0, 5), 0, 0));
		panel.add(booleanNone, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));

		// With no stored value both buttons start unselected, so the user has to choose one before
		// doApply accepts.
		if (data.value != null) {
			( ((EntityAttrBoolean) data.value).getValue() ? onButton : offButton).setSelected(true);
		}

		switch (data.entityType) {
		default:
			break;
		}
	}

	@Override
	public boolean doApply() throws Exception {
		// The button group allows at most one selection, and this check makes sure there is
		// exactly one.
		if (!onButton.isSelected() && !offButton.isSelected()) {
			ClientUtils.showErrorMessageDialog("Выберите одно из значений");
			return false;
		}

		// An existing attribute is changed in place for every entity type, even when the delete
		// box is ticked.
		EntityAttrBoolean attrBoolean = (EntityAttrBoolean) data.value;
		if (attrBoolean == null) {
			attrBoolean = new EntityAttrBoolean(data.contractId, data.parameterId, onButton.isSelected());
		} else {
			if (onButton.isSelected() || offButton.isSelected()) {
				attrBoolean.setValue(onButton.isSelected());
			}
		}

		// Only NEW_CONTRACT_PARAMETER writes data.value back. For other types data.value is left
		// as it is, apart from the in-place change above.
		switch (data.entityType) {
		case NEW_CONTRACT_PARAMETER:
			// setting new value for attribute
			data.value = booleanNone.isSelected() ? null : attrBoolean;
			break;

		default:
			break;
		}

		return true;
	}

	private JPanel getSelectButtonPanel() {
		// Makes the toggle text 1.5 times larger, so for example a 12-point font becomes 18
		// points.
		Font font = onButton.getFont().deriveFont(onButton.getFont().getSize2D() * 1.5f);
		onButton.setFont(font);
		offButton.setFont(font);

	    // Grouping makes selecting one button deselect the other.
	    ButtonGroup buttonGroup = new ButtonGroup();
	    buttonGroup.add(onButton);
	    buttonGroup.add(offButton);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(onButton,  new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(offButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		return panel;
	}
}
