package ru.seltevo.bgbilling.server.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ZipUtils;

/**
 * Выполнение SQL скрипта из пакета компонента (параметр - имя файла скрипта в архиве).
 * Команды разделяются ";" в конце строки, $mid заменяется кодом модуля (плагина); уже
 * выполненные команды пропускаются по их хешам (см. {@link InstallerModule#executeSqlComands}).
 */
public class ExecuteSQL
	implements InstallationCall
{
	private String id = "0";

	public void setId( String id )
	{
		this.id = id;
	}

	@Override
	public void call( Setup setup, File zip, String param )
		throws Exception
	{
		byte[] script;
		try( InputStream in = new FileInputStream( zip ) )
		{
			script = ZipUtils.getEntry( in, param );
		}
		if( script == null )
		{
			throw new BGException( "Not found " + param + " in " + zip.getName() );
		}

		String[] lines = new String( script, StandardCharsets.UTF_8 ).split( ";\r*\n*" );
		for( int i = 0; i < lines.length; i++ )
		{
			lines[i] = lines[i].trim().replaceAll( "\\$mid", id );
		}

		try( Connection con = setup.getDBConnectionFromPool() )
		{
			InstallerModule.executeSqlComands( con, lines, id );
		}
	}
}
