package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import java.util.Collections;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;

/**
 * Шаблон класса пользовательского поиска договоров (реализация ContractSearchable).
 */
public class CustomContractSearchTemplate
	extends GeneratorTemplate
{
	public CustomContractSearchTemplate()
	{
		setId( -4 );
		setTitle( "Поиск договоров" );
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
		options.setInterfaceNames( Collections.singleton( "ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchable" ) );
		return options;
	}
}
