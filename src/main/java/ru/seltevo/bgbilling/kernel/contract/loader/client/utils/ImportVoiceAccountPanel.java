package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

/**
 * Импорт учётных записей модуля телефонии из текста: строка на номер договора.
 */
@SuppressWarnings("serial")
public class ImportVoiceAccountPanel extends ImportInetAccountPanel {

	public static final String TITLE = "Импорт учётных записей телефонии";
	public static final String CARD_NAME = "importVoiceAccount";

	@Override
	protected String getModuleName() {
		return "voice";
	}

	@Override
	protected String getUtilClassName() {
		return "ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportVoiceAccountUtil";
	}

	@Override
	protected String getTitle() {
		return TITLE;
	}

	@Override
	protected String getFormatInfo() {
		return ""
				+ "НОМЕР_ДОГОВОРА<TAB>НОМЕР_ТЕЛЕФОНА[<TAB>ДАТА_НАЧАЛА DD.MM.YYYY]\n"
				+ "например\n"
				+ "B0885-21  74951234567  01.01.2022";
	}
}
