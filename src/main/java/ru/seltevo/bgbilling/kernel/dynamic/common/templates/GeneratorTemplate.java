/*
 * Base for code generator templates. Each subclass supplies a file extension and generator
 * options, and checkResourceName uses the extension to decide which resource names belong to the
 * template.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public abstract class GeneratorTemplate
	extends IdTitle
{
	public abstract String getExtension();

	public abstract GeneratorOptions getGeneratorOptions();

	@Override
	public String getGuiTitle()
	{
		return getTitle();
	}

	public boolean checkResourceName(String filename)
	{
		if( Utils.notBlankString( getExtension() ) )
		{
			// With extension "java", "Foo.java" matches. The prepended dot makes "Foojava" fail.
			return filename.endsWith( "." + getExtension() );
		}
		else
		{
			// With no extension, any dot disqualifies the name: "Foo" matches and "Foo.txt" does
			// not.
			return filename.indexOf( '.' ) == -1;
		}
	}
}
