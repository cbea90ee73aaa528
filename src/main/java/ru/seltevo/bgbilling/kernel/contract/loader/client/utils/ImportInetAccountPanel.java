package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Импорт учётных записей модуля Интернет из текста: строка на учётную запись договора. Данные
 * обрабатывает серверная утилита модуля; экземпляр модуля выбирается из установленных.
 */
@SuppressWarnings("serial")
public class ImportInetAccountPanel extends UtilPanel {

	public static final String TITLE = "Импорт учётных записей Интернет";
	public static final String CARD_NAME = "importInetAccount";

	protected BGUComboBox<IdTitle> moduleComboBox = new BGUComboBox<>();
	private JTextArea info = new JTextArea(4, 30);
	private AtomicReference<String> data = new AtomicReference<>();

	/**
	 * Имя модуля, экземпляры которого предлагаются для выбора.
	 */
	protected String getModuleName() {
		return "inet";
	}

	/**
	 * Класс серверной утилиты, выполняющей импорт.
	 */
	protected String getUtilClassName() {
		return "ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportInetAccountUtil";
	}

	protected String getTitle() {
		return TITLE;
	}

	/**
	 * Текст данных для импорта (введённый или загруженный из файла).
	 */
	protected String getData() {
		return this.data.get();
	}

	protected String getFormatInfo() {
		return ""
				+ "НОМЕР_ДОГОВОРА<TAB>ЛОГИН<TAB>ПАРОЛЬ\n"
				+ "например\n"
				+ "B0885-21  ivanov  secret";
	}

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(getTitle()), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

		add(getModulePanel(), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));

		add(getColumnPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(15, 5, 2, 5), 0, 0));

		add(getButtonPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		loadModules();
	}

	protected JPanel getModulePanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Модуль:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(this.moduleComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		return panel;
	}

	private JPanel getColumnPanel() {
		JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
		panel.add(getSourcePanel());
		panel.add(getImportResultPanel());
		return panel;
	}

	private JPanel getSourcePanel() {
		info.setText(getFormatInfo());

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getInfoPanel(this.info), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));
		panel.add(getDataPanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(getFilePanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		return panel;
	}

	/**
	 * Экземпляры модуля по имени; при ошибке список остаётся пустым.
	 */
	protected List<IdTitle> getModules(String moduleName) {
		List<IdTitle> list = new ArrayList<>();
		try {
			for (BGModule module : getContext().getWebService(ModuleService.class, 0).moduleByNameList(moduleName)) {
				list.add(new IdTitle(module.getId(), module.getTitle()));
			}
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
		}
		return list;
	}

	protected void loadModules() {
		this.moduleComboBox.setData(getModules(getModuleName()));
	}

	@Override
	protected void doUtil() {
		IdTitle module = this.moduleComboBox.getSelectedItem();
		if (module == null) {
			ClientUtils.showErrorMessageDialog("Выберите модуль");
			return;
		}

		if (Utils.isBlankString(this.data.get())) {
			ClientUtils.showErrorMessageDialog("Введите данные");
			return;
		}

		JSONObject config = new JSONObject();
		config.put("moduleId", module.getId());

		try {
			this.importResult.setText(getLoaderService().doUtil(getUtilClassName(), this.data.get(), config.toString()));
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
			return;
		}

		ClientUtils.showMessageDialog("Данные загружены");
	}

	@Override
	protected void initActions() {
		// Обновляется список экземпляров модуля.
		new BGActionRefresh((event) -> {
			if (isJbInited()) {
				loadModules();
			}
		});
	}
}
