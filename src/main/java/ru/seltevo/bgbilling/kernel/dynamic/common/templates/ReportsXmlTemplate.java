package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;

/**
 * Шаблон XML-ресурса для отчёта.
 */
public class ReportsXmlTemplate
	extends GeneratorTemplate
{
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<report>\n"
		+ "</report>\n";

	public ReportsXmlTemplate()
	{
		setId( -3 );
		setTitle( "XML для отчёта" );
	}

	@Override
	public String getExtension()
	{
		return "xml";
	}

	@Override
	public GeneratorOptions getGeneratorOptions()
	{
		GeneratorOptions options = new GeneratorOptions();
		options.setRawResourceData( XML );
		return options;
	}
}
