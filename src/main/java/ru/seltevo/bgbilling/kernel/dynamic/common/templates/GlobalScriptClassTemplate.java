package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;

/**
 * Шаблон класса глобального скрипта (наследник GlobalScriptBase).
 */
public class GlobalScriptClassTemplate
	extends GeneratorTemplate
{
	public GlobalScriptClassTemplate()
	{
		setId( -1 );
		setTitle( "Глобальный скрипт" );
	}

	@Override
	public String getExtension()
	{
		return "java";
	}

	@Override
	public GeneratorOptions getGeneratorOptions()
	{
		GeneratorOptions options = new GeneratorOptions();
		options.setSuperclassName( "ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScriptBase" );
		return options;
	}
}
