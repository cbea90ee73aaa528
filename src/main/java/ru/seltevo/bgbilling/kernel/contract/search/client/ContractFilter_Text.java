/*
 * Mask search over chosen text parameters of the contract. The mask is typed in a field, and the
 * parameters to match are ticked in paramsList. The type string given to the constructor is used
 * both to load the parameter list and as the filter type sent to openPanel, so one class serves
 * several parameter kinds.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

public class ContractFilter_Text extends ContractFilter_Default {
	private JTextField value_TF = new JTextField();

	private JButton resetButton = new JButton("X");

	private JButton okButton = new JButton(">>>");

	public ContractFilter_Text(String type) {
		// The type is set before jbInit and the listeners, so it is ready before any search can
		// run.
		this.type = type;

		jbInit();

		okButton.addActionListener(__ -> doFilter(true));
		resetButton.addActionListener(__ -> resetAction());
		ClientUtils.addEnterDoClickDelegate(value_TF, okButton);
	}

	private void jbInit() {
		paramsList.setBorder(new BGTitleBorder(" Параметры "));

		value_TF.setHorizontalAlignment(SwingConstants.CENTER);
		value_TF.setMinimumSize(new Dimension(100, 24));
		value_TF.setPreferredSize(new Dimension(100, 24));

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.setBorder(new BGTitleBorder(" Маска "));
		topPanel.add(value_TF, new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		// An EAST anchor with no fill keeps the buttons at natural size against the right side,
		// while the field takes the spare width.
		topPanel.add(resetButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		topPanel.add(okButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

		setLayout(new GridBagLayout());
		add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 10, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, 10, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public void resetAction() {
		value_TF.setText("");
	}

	@Override
	public void doFilter(boolean new_page) {
		Map<String, Object> params = new HashMap<>();
		// The mask is sent untrimmed, whereas getFilter trims it.
		params.put("parameter", value_TF.getText());
		params.put("parameters", paramsList.getListValues());
		openPanel.doFilter(params, type, new_page);
	}

	@Override
	public FilterEntityAttr getFilter() {
		List<Integer> list = paramsList.getListIds();
		String text = value_TF.getText().trim();
		// No filter is built without at least one ticked parameter and a non-blank mask.
		if (list.size() == 0 || Utils.isBlankString(text)) {
			return null;
		}
		return new FilterEntityAttrText(new HashSet<>(list), text);
	}

	@Override
	public void setParametersList(Element element) {
		// String.valueOf turns a null type into the text "null" rather than failing.
		setParameters(element, String.valueOf(type), true, false);
	}

}
