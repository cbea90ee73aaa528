package ru.seltevo.bgbilling.client.common;

import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.KeyStroke;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Базовый класс панелей
 */
public abstract class BGUPanel
	extends AbstractBGUPanel<ClientContext, BGUPanel>
{
	public BGUPanel()
	{
	}

	public BGUPanel(final ClientContext context)
	{
		super(context);
	}

	public BGUPanel(final LayoutManager layout, final ClientContext context)
	{
		super(layout, context);
	}

	public BGUPanel(final LayoutManager layout)
	{
		super(layout);
	}

	@Override
	protected final void init()
	{
		super.init();
	}

	@Override
	public final void build()
	{
		super.build();
	}

	@Override
	protected final void beforeAsyncJbInit(ClientContext initContext)
	{
		// The init context is pushed before async building and popped after it, so
		// ClientContext.get() returns it during jbInit; the two must stay paired.
		ClientContext.push(initContext);
	}

	@Override
	protected final void afterAsyncJbInit()
	{
		ClientContext.pop();
	}

	@Override
	protected final ClientContext innerGetContext(Container parent)
	{
		// Takes the context from a BGPanel or BGDialog parent, uses the current thread context
		// when there is no parent, and returns null for any other container.
		if(parent instanceof BGPanel)
		{
			return ((BGPanel)parent).getContext();
		}
		else if(parent instanceof BGDialog)
		{
			return ((BGDialog)parent).getContext();
		}
		else if(parent == null)
		{
			return ClientContext.get();
		}
		return null;
	}

	@Override
	protected void initAction(AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction result, String command, KeyStroke stroke)
	{
		// Only these five commands get a default icon; any other command is left unchanged.
		if("new".equals(command))
		{
			result.putValue(Action.SMALL_ICON, ClientUtils.getIcon("item_add"));
		}
		else if("edit".equals(command))
		{
			result.putValue(Action.SMALL_ICON, ClientUtils.getIcon("item_edit"));
		}
		else if("delete".equals(command))
		{
			result.putValue(Action.SMALL_ICON, ClientUtils.getIcon("item_delete"));
		}
		else if("move_up".equals(command))
		{
			result.putValue(Action.SMALL_ICON, ClientUtils.getIcon("item_up"));
		}
		else if("move_down".equals(command))
		{
			result.putValue(Action.SMALL_ICON, ClientUtils.getIcon("item_down"));
		}
	}

	/**
	 * типизированный холдер для классов веб-сервисов.
	 *
	 * @param <T> тип класса веб-сервиса
	 */
	public class WebServiceHolder<T>
	{
		private T service;
		private Class<?> clazz;
		// возможность переопределить moduleId модуля для складирования в холдер веб-сервисов других модулей
		private int moduleId = -1;

		public WebServiceHolder(final Class<?> clazz)
		{
			this.clazz = clazz;
		}

		public WebServiceHolder(Class<?> clazz, final int moduleId)
		{
			this.clazz = clazz;
			this.moduleId = moduleId;
		}

		public T get()
		{
			// The service is looked up once, on first get(), and then cached.
			if(service == null)
			{
				// A moduleId of 0 or more overrides the panel's module; the default -1 means the
				// context module.
				service = (T)getContext().getWebService(clazz, moduleId > -1 ? moduleId : getContext().getModuleId());
			}
			return service;
		}
	}

	/**
	 * Заглушка для вызова метода
	 */
	public void setParameter(Object parameter)
	{

	}

	/**
	 * Получить e-mail пользователя из настроек клиента
	 *
	 * @param key ключ хранимой настройки
	 * @return e-mail пользователя
	 */
	protected String getUserEmail(String key)
	{
		List<String> email = ClientSetup.getInstance().getUserEmail(key);
		return Utils.toString(email, ",");
	}

	/**
	 * Вспомогательная функция для компонента выпадающий список.
	 * При выборе какого либо значения будет вызван обратный код.
	 * <pre>{@code
	 * // пример использования
	 * cb.addItemListener(comboBoxSelect(e -> {
	 *     Object o = e.getItem();
	 *     // действия
	 * }));
	 * }</pre>
	 *
	 * @see {@link ItemListener}
	 */
	protected ItemListener comboBoxSelect(Consumer<ItemEvent> consumer)
	{
		return e -> {
			// Reacts only to selection events; the matching deselection events are ignored.
			if(e.getStateChange() == ItemEvent.SELECTED)
			{
				consumer.accept(e);
			}
		};
	}

	/**
	 * Сохранить e-mail пользователя в настройках клиента
	 *
	 * @param key   ключ хранимой настройки
	 * @param email e-mail пользователя
	 */
	protected void saveUserEmail(String key, String email)
	{
		ClientSetup.getInstance().saveUserEmail(key, Utils.toList(email));
	}

	/**
	 * Универсальная функция вызова редактирования
	 *
	 * @param <T>         - тип элемента таблицы, который редактируем
	 * @param <K>         - тип диалога редактирования
	 */
	protected <T, K extends BGEditorDialog<T>> void showEditDialog(BGTableModel<T> tableModel, Class<K> dialogClass, String dialogTitle)
	{
		showEditDialog(tableModel, dialogClass, ShowEditDialogParams.builder().setDialogTitle(dialogTitle).build());
	}

	/**
	 * Универсальная функция вызова редактирования.
	 *
	 * @param <T>         - тип элемента таблицы, который редактируем
	 * @param <K>         - тип диалога редактирования
	 */
	protected <T, K extends BGEditorDialog<T>> void showEditDialog(T item, Class<K> dialogClass, String dialogTitle)
	{
		showEditDialog(item, dialogClass, ShowEditDialogParams.builder().setDialogTitle(dialogTitle).build());
	}

	/**
	 * Универсальная функция вызова редактирования
	 *
	 * @param <T>         - тип элемента таблицы, который редактируем
	 * @param <K>         - тип диалога редактирования
	 */
	protected <T, K extends BGEditorDialog<T>> void showEditDialog(BGTableModel<T> tableModel, Class<K> dialogClass, ShowEditDialogParams params)
	{
		// With no row selected the error message from params is shown and no dialog opens.
		tableModel
			.optSelectedRow()
			.ifPresentOrElse(item -> showEditDialog(item, dialogClass, params),
				() -> ClientUtils.showErrorMessageDialog(params.getErrorMessage()));
	}

	/**
	 * Универсальная функция вызова редактирования.
	 *
	 * @param <T>         - тип элемента таблицы, который редактируем
	 * @param <K>         - тип диалога редактирования
	 */
	protected <T, K extends BGEditorDialog<T>> void showEditDialog(T item, Class<K> dialogClass, ShowEditDialogParams params)
	{
		tryCall(() -> {
			// The dialog class must have a public constructor taking (this panel's class, String,
			// the item's exact class); otherwise reflection fails and tryCall handles the error.
			BGEditorDialog<T> tBGEditorDialog = dialogClass
				.getConstructor(getClass(), String.class, item.getClass())
				.newInstance(this, params.getDialogTitle(), item);
			tBGEditorDialog.open();
		});
	}

	/**
	 * Параметры для showEditDialog.
	 */
	protected static class ShowEditDialogParams
	{
		private String dialogTitle = "Редактор";
		private String errorMessage = "Выберите строку для редактирования";

		public String getDialogTitle()
		{
			return dialogTitle;
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		/**
		 * Ручное задание параметров
		 */
		public static Builder builder()
		{
			return new Builder();
		}

		/**
		 * билдер ShowEditDialogParams
		 */
		public static class Builder
		{
			private ShowEditDialogParams params;

			private Builder()
			{
				params = new ShowEditDialogParams();
			}

			public Builder setDialogTitle(String title)
			{
				params.dialogTitle = title;
				return this;
			}

			public Builder setErrorMessage(String text)
			{
				params.errorMessage = text;
				return this;
			}

			/**
			 * Используется 1 раз на билден
			 */
			public ShowEditDialogParams build()
			{
				// Returns the params and then drops the reference, so a second build() returns
				// null and later setters throw NullPointerException.
				try {
					return params;
				} finally {
					params = null;
				}
			}
		}
	}

}
