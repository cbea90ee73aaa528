package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

/**
 * Импорт учётных записей модуля ТВ из текста: строка на учётную запись договора.
 */
@SuppressWarnings("serial")
public class ImportTvAccountPanel extends ImportInetAccountPanel {

	public static final String TITLE = "Импорт учётных записей ТВ";
	public static final String CARD_NAME = "importTvAccount";

	@Override
	protected String getModuleName() {
		return "tv";
	}

	@Override
	protected String getUtilClassName() {
		return "ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportTvAccountUtil";
	}

	@Override
	protected String getTitle() {
		return TITLE;
	}

	@Override
	protected String getFormatInfo() {
		return ""
				+ "НОМЕР_ДОГОВОРА<TAB>ЛОГИН<TAB>ПАРОЛЬ\n"
				+ "например\n"
				+ "B0885-21  tv0885  secret";
	}
}
