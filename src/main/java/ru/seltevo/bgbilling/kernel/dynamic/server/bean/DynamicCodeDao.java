/*
 * Keeps dynamic code in three places: source files under the scripts directory, compiled bytes
 * with a modification stamp in script_classes, and the interfaces each class implements in
 * script_classes_ifaces. getDynamicClasses walks the directory and compares each .java file's
 * modification time with the stamp stored by updateClassData to flag classes needing
 * recompilation. Source writes and deletions first copy the file to a .bak sibling, which
 * restoreSourcesFromBackup puts back and deleteSourcesBackup discards. Instance methods use the
 * connection given to the constructor; static methods touch only the file system.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

public class DynamicCodeDao 
{
	public static final String SOURCE_ENCODING = "UTF-8";

	/**
	 * Matches names ending in .bak or .bak followed by a number, such as a.bak or a.bak.2.
	 * traverse lower-cases names before matching, so A.BAK is excluded as well.
	 */
	public static final Pattern RESOURCE_REGEXP_BLACKLIST = Pattern.compile( "^.+\\.bak$|^.+\\.bak\\.\\d+$" );
	
	private Connection con;
	
	public DynamicCodeDao( Connection con )
	{
		this.con = con;		
	}
	
	/**
	 * Возвращает путь к директории с исходными кодами динамического кода.
	 * 
	 * @return путь к директории
	 */
	public static final String getScriptsDir()
	{
        Setup setup = Setup.getSetup();
        // The key dynamic.src.dir wins; dyn.src.dir is read only as its default, and the relative
        // path dyn is used when neither is set.
        return setup.get( "dynamic.src.dir", setup.get( "dyn.src.dir", "dyn" ) );
	}
	
	/**
	 * Возвращает данные класса с заданным именем.
	 * 
	 * @throws ClassNotFoundException
	 */
	public byte[] getClassData( String className )
		throws ClassNotFoundException
	{
		byte[] classData = null;
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT data FROM script_classes WHERE name=?" ) )
			{
				ps.setString( 1, className );
				try( ResultSet rs = ps.executeQuery() )
				{
					// A class with no row yields null rather than an exception; only a database
					// error is turned into ClassNotFoundException.
					if ( rs.next() )
					{
						classData = rs.getBytes( 1 );
					}
				}
			}
		}
		catch( SQLException ex )
		{
			throw new ClassNotFoundException( className + " not found in DB ( table 'script_classes' )" );
		}
		
		return classData;
	}
	
	public static String getClassSource( String className )
		throws BGException
	{
		try
		{
			return Files.readString( getClassFile( className ).toPath() );
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}
	}
	
	/**
	 * Writes the compiled bytes together with the source's modification time, which markIfUpdated
	 * later compares against the file on disk.
	 */
	public synchronized void updateClassData( String className, byte[] data, long lastModified )
		throws BGException
	{
		try
		{
			String query = "UPDATE script_classes SET data=?, last_mod=? WHERE name=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setBlob( 1, new ByteArrayInputStream( data ) );
			ps.setLong( 2, lastModified );
			ps.setString( 3, className );
			// Tries UPDATE first and inserts only when no row had that name, so a class is stored
			// once whether it is new or recompiled.
			if ( ps.executeUpdate() == 0 )
			{
				ps.close();
				query = "INSERT INTO script_classes SET data=?, last_mod=?, name=?";
				ps = con.prepareStatement( query );
				ps.setBlob( 1, new ByteArrayInputStream( data ) );
				ps.setLong( 2, lastModified );
				ps.setString( 3, className );
				ps.executeUpdate();
			}
			ps.close();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}
	
	public static void updateClassSource( String className, String data )
		throws BGException
	{
		File src = getClassFile( className );

		// делаем резервную копию перед изменением исходников
		try
		{
			// An existing file is copied to .bak before being overwritten. A missing one is
			// created together with its parent directories, and in that case no backup exists
			// afterwards.
			if ( src.exists() )
			{
				backup( className );
			}
			else
			{
				src.getParentFile().mkdirs();
				src.createNewFile();
			}

			// Files.writeString truncates and replaces the whole file contents with the new text.
			Files.writeString( src.toPath(), data, Charset.forName( SOURCE_ENCODING ) );
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}
	}
	
	/**
	 * Reads the current source through getClassSource, so a missing source file fails with
	 * BGException. The backup lies beside the source, with dots in the class name turned into
	 * directory separators.
	 */
	private static void backup( String className )
		throws IOException, BGException
	{
		File bak = getClassBakFile( className );
		bak.createNewFile();
		writeDataToFile( bak, getClassSource( className ) );
	}
	
	public static void restoreSourcesFromBackup( String className )
		throws BGException
	{
		File bak = getClassBakFile( className );
		// With no backup present this does nothing. Otherwise the backup text overwrites the
		// source and the backup is removed.
		if ( bak.exists() )
		{
			File src = getClassFile( className );
			try
			{
				writeDataToFile( src, Files.readString( bak.toPath() ) );
				bak.delete();
			}
			catch( IOException ex )
			{
				throw new BGException( ex );
			}
		}
	}
	
	public static void deleteSourcesBackup( String className )
	{
		File bak = getClassBakFile( className );
		if ( bak.exists() )
		{
			bak.delete();
		}
	}
	
	public List<DynamicClass> getDynamicClasses()
		throws Exception
	{
		List<DynamicClass> result = new ArrayList<DynamicClass>();
		
		File scripts = new File( getScriptsDir() );
		if ( scripts.isDirectory() && scripts.canRead() )
		{
			traverse( result, scripts, "" );

			// The marks need the full list first, because markIfUpdated loads all stored stamps in
			// one query.
			markIfUpdated( result );
			return result;
		}
		
		throw new BGException( "ошибка или отсутствие каталога с дин.кодом: " + scripts.getAbsolutePath() );
	}
	
	/*
	 * Проверяет на наличие свежей версии исходников, не совпадающих со скомпилированными классами.
	 */
	private void markIfUpdated( List<DynamicClass> classList )
		throws BGException
	{
		// если классов нет, то нет смысла обращаться к БД
		if ( classList.isEmpty() )
		{
			return;
		}

		Map<String,Long> scriptClasses = new HashMap<>();
		
		String query = "SELECT name, last_mod FROM script_classes";
		try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				scriptClasses.put( rs.getString( 1 ), rs.getLong( 2 ) );
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		
		// поставим метки
		for( DynamicClass clazz : classList )
		{
			// Only Java sources are compiled, so other resources are never marked. A Java class
			// needs recompiling when it has no stored row or its stored stamp differs from the
			// file time, e.g. stored 1000 against file 2000 gives true.
			if ( !clazz.isJavaSource() )
			{
				clazz.setNeedsRecompile( false );
			}
			else
			{
				Long lastMod = scriptClasses.get( clazz.getClassName() );
				clazz.setNeedsRecompile( lastMod == null ? true : lastMod.longValue() != clazz.getLastModified() );
			}
		}
	}
	
	private void traverse( List<DynamicClass> classes, File directory, String prefix )
		throws BGException
	{
		if ( directory.isDirectory() && directory.canRead() )
		{
			for( File file : directory.listFiles() )
			{
				if ( file.isDirectory() && ! file.getName().startsWith( "." ) )
				{
					traverse( classes, file, prefix + file.getName() + "." );
				}
				else
				{
					if ( file.getName().endsWith( ".java" ) )
					{
						// Strips the five characters of .java to leave the simple name.
						classes.add( new DynamicClass( prefix + file.getName().substring( 0, file.getName().length()-5 ), file.lastModified() ) );
					}
					else
					{
						if ( !RESOURCE_REGEXP_BLACKLIST.matcher( file.getName().toLowerCase() ).matches() )
						{
							// The extension is everything after the first dot, so report.xml.tpl
							// in package a gives name a.report and extension xml.tpl. Names
							// without any dot are skipped.
							int i = file.getName().indexOf( '.' );
							if ( i != -1 )
							{
								String extension = i > 0 ? file.getName().substring( i + 1 ) : "";

								DynamicClass dc = new DynamicClass(
										prefix + file.getName().substring( 0, file.getName().length() - extension.length() - 1 ),
										file.lastModified(), extension );

								classes.add( dc );
							}
						}
					}
				}
			}
		}
		else
		{
			throw new BGException( "ошибка с каталогом в дин.коде: " + directory.getAbsolutePath() );
		}
	}
	
	public static File getClassFile( String className )
	{
		return DynamicClass.getClassFile( getScriptsDir(), className );
	}
	
	private static File getClassBakFile( String className )
	{
		// Uses the same dotted-name to path mapping as the sources, e.g. a.b.C maps to a/b/C.bak
		// under the scripts directory.
		String path = className.replace( '.', File.separatorChar );
		return new File( getScriptsDir(), path + ".bak" );
	}
	
	private static void writeDataToFile( File file, String data )
		throws IOException
	{
		file.createNewFile();
		// Opening a FileOutputStream truncates the file, and the text is encoded with
		// SOURCE_ENCODING.
		OutputStreamWriter writer = new OutputStreamWriter( new FileOutputStream( file ), SOURCE_ENCODING );
		writer.write( data );
		writer.flush();
        writer.close();
	}
	
	public void updateClassInterfaces( Class<?> clazz )
		throws BGException
	{
		Set<Class<?>> interfaces = new HashSet<Class<?>>();
		traverseClasses( interfaces, clazz );
		
		try
		{
			// Old rows for the class are deleted first, so the table ends up holding exactly the
			// current interface set.
			String query = "DELETE FROM script_classes_ifaces WHERE name=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, clazz.getName() );
			ps.executeUpdate();
			ps.close();
			
			query = "INSERT INTO script_classes_ifaces(name,iface) VALUES(?,?)";
			ps = con.prepareStatement( query );
			for( Class<?> iface : interfaces )
			{
				ps.setString( 1, clazz.getName() );
				ps.setString( 2, iface.getName() );
				ps.executeUpdate(); 	
			}
			ps.close();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}
	
	private void traverseClasses( Set<Class<?>> interfaces, Class<?> clazz )
	{
		for( Class<?> iface : clazz.getInterfaces() )
		{
			interfaces.add( iface );
		}
		
		if ( clazz.getSuperclass() != null )
		{
			traverseClasses( interfaces, clazz.getSuperclass() );
		}
	}
	
	/**
	 * Возвращает список имён классов (без вложенных), реализующих интерфейс с заданным именем.
	 * 
	 * @param interfaceName -- имя интерфейса
	 * @return -- список имён классов
	 * @throws BGException
	 */
	public List<String> getActualClassesByInterface( String interfaceName )
		throws BGException
	{
		List<String> result = new ArrayList<String>();

		// A name containing $ is a nested class, so those rows are left out.
		String query = "SELECT name FROM script_classes_ifaces WHERE iface=? AND name NOT LIKE '%$%'";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, interfaceName );
			try( ResultSet rs = ps.executeQuery() )
			{
				while ( rs.next() )
				{
					result.add( rs.getString( 1 ) );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		
		return result;
	}
	
	/**
	 * The source is copied to .bak before deletion, so a failed backup leaves the source
	 * untouched. A source file that cannot be deleted raises BGException.
	 */
	public static void backupAndDelete( String className )
		throws BGException
	{
		try
		{
			backup( className );
		}
		catch( IOException ex )
		{
			throw new BGException( ex );
		}

		File srcFile = getClassFile( className );
		if ( !srcFile.delete() )
		{
			throw new BGException( "Cannot delete " + srcFile.getAbsolutePath() );
		}
	}
	
	public void deleteClassFromDb( String className )
		throws BGException
	{
		try
		{
			// Interface rows are removed before class rows, and the class's own rows before those
			// of its nested classes. The LIKE pattern className$% catches nested classes such as
			// a.B$1.
			String query = "DELETE FROM script_classes_ifaces WHERE name=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, className );
			ps.executeUpdate();
			ps.close();

			query = "DELETE FROM script_classes WHERE name=?";
			ps = con.prepareStatement( query );
			ps.setString( 1, className );
			ps.executeUpdate();
			ps.close();

			query = "DELETE FROM script_classes_ifaces WHERE name LIKE ?";
			ps = con.prepareStatement( query );
			ps.setString( 1, className + "$%" );
			ps.executeUpdate();
			ps.close();

			query = "DELETE FROM script_classes WHERE name LIKE ?";
			ps = con.prepareStatement( query );
			ps.setString( 1, className + "$%" );
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}
	
	public void clearTables()
		throws BGException
	{
		try
		{
			// Empties both tables, interface rows first, leaving no stored classes or stamps;
			// markIfUpdated would then flag every Java source as needing recompilation.
			String query = "DELETE FROM script_classes_ifaces";
			PreparedStatement ps = con.prepareStatement( query );
			ps.executeUpdate();
			ps.close();

			query = "DELETE FROM script_classes";
			ps = con.prepareStatement( query );
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}
	
	public List<Pair<String, byte[]>> getClassData()
		throws BGException
	{
		List<Pair<String, byte[]>> result = new ArrayList<Pair<String, byte[]>>();
		
		try
		{
			String query = "SELECT name, data FROM script_classes";
			PreparedStatement ps = con.prepareStatement( query );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				String name = rs.getString( 1 );
				byte[] classData = rs.getBytes( 2 );
				// Rows with a blank name or null data are skipped, so every returned pair holds a
				// name and bytes.
				if ( Utils.notBlankString( name ) && classData != null )
				{
					result.add( new Pair<String, byte[]>( name, classData ) );
				}
			}
			
			rs.close();
			ps.close();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		
		return result;
	}
}
