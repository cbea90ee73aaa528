package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import java.util.Collections;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;

/**
 * Шаблон класса для отчётов: класс вызывается из XSL-преобразования (реализация DynCodeXslt).
 */
public class ReportsClassTemplate
	extends GeneratorTemplate
{
	public ReportsClassTemplate()
	{
		setId( -2 );
		setTitle( "Класс для отчёта" );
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
		options.setInterfaceNames( Collections.singleton( "ru.seltevo.bgbilling.kernel.script.server.dev.DynCodeXslt" ) );
		return options;
	}
}
