package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Перенос точек подключения модуля "Телефония (старый)" в учётные записи модуля телефонии. Если
 * данные не заданы, переносятся точки всех договоров, иначе - только договоров из списка номеров
 * (по одному в строке).
 */
@SuppressWarnings("serial")
public class MovePhonePointToVoiceAccountPanel extends ImportInetAccountPanel {

	public static final String TITLE = "Перенос точек телефонии в учётные записи";
	public static final String CARD_NAME = "movePhonePointToVoiceAccount";

	private BGUComboBox<IdTitle> phoneModuleComboBox = new BGUComboBox<>();

	@Override
	protected String getModuleName() {
		return "voice";
	}

	@Override
	protected String getUtilClassName() {
		return "ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderMovePhonePointToVoiceAccountUtil";
	}

	@Override
	protected String getTitle() {
		return TITLE;
	}

	@Override
	protected String getFormatInfo() {
		return ""
				+ "НОМЕР_ДОГОВОРА - по одному в строке; без данных переносятся точки всех договоров\n"
				+ "например\n"
				+ "B0885-21";
	}

	@Override
	protected JPanel getModulePanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Из модуля:"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(this.phoneModuleComboBox, new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(new JLabel("В модуль:"), new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(this.moduleComboBox, new GridBagConstraints(1, 1, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		return panel;
	}

	@Override
	protected void loadModules() {
		super.loadModules();
		this.phoneModuleComboBox.setData(getModules("phone"));
	}

	@Override
	protected void doUtil() {
		IdTitle phoneModule = this.phoneModuleComboBox.getSelectedItem();
		if (phoneModule == null) {
			ClientUtils.showErrorMessageDialog("Выберите модуль, из которого переносятся точки");
			return;
		}
		IdTitle voiceModule = this.moduleComboBox.getSelectedItem();
		if (voiceModule == null) {
			ClientUtils.showErrorMessageDialog("Выберите модуль, в который переносятся точки");
			return;
		}

		JSONObject config = new JSONObject();
		config.put("sourceModuleId", phoneModule.getId());
		config.put("moduleId", voiceModule.getId());

		try {
			this.importResult.setText(getLoaderService().doUtil(getUtilClassName(), Utils.maskNull(getData()), config.toString()));
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
			return;
		}

		ClientUtils.showMessageDialog("Перенос выполнен");
	}
}
