package ru.seltevo.bgbilling.modules.tv.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.common.model.IdTitle;

/**
 * Общие справочники модуля ТВ.
 */
@WebService
public interface TvService
{
	/**
	 * Услуги модуля абонплат, которыми могут оформляться продукты ТВ.
	 */
	public List<IdTitle> npayServiceList()
		throws Exception;
}
