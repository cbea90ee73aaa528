package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Модуль поиска договора на публичных страницах (восстановление доступа, оплата). Реализации
 * пишутся динамическим кодом и настраиваются в редакторе личного кабинета.
 */
public interface WebContractSearchModule
{
	/**
	 * Инициализация: загрузка сохранённых значений параметров.
	 */
	public void init( Connection connection );

	/**
	 * Подсказки при вводе текста поиска.
	 */
	public List<IdTitle> doHintSearch( String searchText )
		throws BGException;

	/**
	 * Поиск договоров по тексту.
	 */
	public List<WebContractSearchResult> doSearch( String searchText )
		throws BGException;

	public boolean useHintSerach();

	public String getTitle();

	public boolean useForAccessRestore();

	public boolean useForPayment();

	public List<WebContractSearchParam> getParameters();

	public String getSearchTextPlaceHolder();

	public String getSearchTextComment();
}
