package ru.seltevo.bgbilling.kernel.module.common.extension;

/**
 * Класс расширения модуля, объявленный в описании модуля (элемент class точки расширения).
 * Наследник должен иметь публичный конструктор с кодом модуля (int).
 */
public abstract class DefaultClassExtension
{
	protected final int moduleId;

	public DefaultClassExtension( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public int getModuleId()
	{
		return moduleId;
	}
}
