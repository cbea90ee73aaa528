package ru.seltevo.oss.kernel.entity.client.filter;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

/**
 * Панель фильтра сущностей: закладки с условиями (их добавляет наследник); кнопки действий
 * "find" и "clear" наследника добавляет BGFilterPane.
 */
public abstract class FilterPanel
	extends BGUPanel
{
	protected JTabbedPane tabbedPane;

	private volatile Map<Integer, List<EntitySpecAttr>> entitySpecAttrMap;

	public FilterPanel( ClientContext context )
	{
		super( new BorderLayout(), context );
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		tabbedPane = new JTabbedPane();
		add( tabbedPane, BorderLayout.CENTER );
	}

	/**
	 * Атрибуты сущностей по кодам типов; загружаются с сервера при первом обращении.
	 */
	protected Supplier<Map<Integer, List<EntitySpecAttr>>> getEntitySpecAttrMap()
	{
		return () -> {
			Map<Integer, List<EntitySpecAttr>> result = entitySpecAttrMap;
			if( result == null )
			{
				result = new HashMap<>();
				try
				{
					for( EntitySpecAttr attr : getContext().getPort( EntityService.class ).entitySpecAttrList() )
					{
						result.computeIfAbsent( attr.getType(), k -> new ArrayList<>() ).add( attr );
					}
				}
				catch( Exception e )
				{
					throw new IllegalStateException( e );
				}
				entitySpecAttrMap = result = Collections.unmodifiableMap( result );
			}
			return result;
		};
	}
}
