package ru.seltevo.oss.kernel.entity.client.filter;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Основа панели условия поиска по атрибутам одного типа: список атрибутов этого типа, среди
 * значений которых ищется условие, и само условие, которое задаёт наследник.
 *
 * @param <F> условие поиска
 */
public abstract class FilterEntityAttrDefaultPanel<F extends FilterEntityAttr>
	extends BGUPanel
{
	/**
	 * Код типа атрибута (EntitySpecAttrType).
	 */
	protected final int type;
	/**
	 * Атрибуты по кодам типов; общий для всех панелей фильтра.
	 */
	protected final Supplier<Map<Integer, List<EntitySpecAttr>>> parameterTypeMap;
	protected final BGUCheckList<EntitySpecAttr> paramsList = new BGUCheckList<>();

	public FilterEntityAttrDefaultPanel( int type, Supplier<Map<Integer, List<EntitySpecAttr>>> parameterTypeMap )
	{
		super( new BorderLayout() );
		this.type = type;
		this.parameterTypeMap = parameterTypeMap;
	}

	@Override
	protected void jbInit()
	{
		add( paramsList, BorderLayout.CENTER );
	}

	/**
	 * Перечитывает список атрибутов нужного типа; отмеченные атрибуты остаются отмеченными.
	 */
	protected void updateParameters()
	{
		Async.of( () -> {
			Map<Integer, List<EntitySpecAttr>> map = parameterTypeMap.get();
			List<EntitySpecAttr> list = map != null ? map.get( type ) : null;
			return list != null ? list : Collections.<EntitySpecAttr>emptyList();
		} ).thenSwing( list -> {
			Set<Integer> selected = paramsList.getSelectedIds();
			paramsList.setData( list );
			paramsList.setSelected( selected );
		} );
	}

	/**
	 * Условие поиска или null, если условие не задано.
	 */
	public abstract F getFilter();

	public abstract void clearFilter();
}
