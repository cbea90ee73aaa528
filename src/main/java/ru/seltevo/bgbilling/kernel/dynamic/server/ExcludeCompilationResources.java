/*
 * Keeps the lists of classes and packages to skip during compilation, stored one entry per line in
 * data/compilation_exclude under the working directory. Entries carry a class:: or package::
 * prefix. reload reads the file into two lists, and saveExcludeResources rewrites the file and
 * then reloads, so after a save the lists mirror the file. classIsExclude answers only from the
 * in-memory lists.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ExcludeCompilationResources
{
	private static ExcludeCompilationResources INSTANCE;
	/**
	 * Resolved when the object is built. If the data directory does not exist, createFile fails
	 * and the constructor throws RuntimeException.
	 */
	private final Path excludeCompilationFile = Paths.get( new File(  "" ).getAbsolutePath(), "data", "compilation_exclude" );
	private final List<String> excludePackages = new ArrayList<>();
	private final List<String> excludeClasses = new ArrayList<>();


	private ExcludeCompilationResources() {
		reload();
	}

	public static ExcludeCompilationResources getInstance(boolean reload)
	{
		if( INSTANCE == null )
		{
			INSTANCE = new ExcludeCompilationResources();
		}
		// Passing true re-reads the file, which picks up edits made outside saveExcludeResources.
		if( reload )
		{
			INSTANCE.reload();
		}
		return INSTANCE;
	}

	private void reload () {
		excludeClasses.clear();
		excludePackages.clear();
		try {
			if(Files.notExists( excludeCompilationFile )) {
				Files.createFile( excludeCompilationFile );
			}
			try (Stream<String> lines = Files.lines( excludeCompilationFile )) {
				lines.forEach( l -> {
					// Lines keep their prefix. Lines with neither prefix, including blank ones,
					// are ignored.
					if(l.startsWith( "class::" )) {
						excludeClasses.add( l );
					} else if(l.startsWith( "package::" )) {
						excludePackages.add( l );
					}
				} );
			}
		} catch( IOException e ) {
			throw new RuntimeException( e );
		}
	}

	public void saveExcludeResources (List<String> resources) {
		try {
			Files.write( excludeCompilationFile,
					resources.stream().filter( r-> r.startsWith( "class::" ) || r.startsWith( "package::" ) ).toList(),
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE );
			reload();
		} catch( IOException e ) {
			throw new RuntimeException( e );
		}
	}

	public List<String> getAllExcludeResources () {
		List<String> all  = new ArrayList<>();
		all.addAll( excludePackages );
		all.addAll( excludeClasses );
		return all;
	}

	public boolean classIsExclude (String className) {
		// Accepts names with or without the prefix. For "a.b.C", the entry class::a.b.C matches
		// exactly. package::a.b matches through the appended dot, and so does package::a, which
		// covers subpackages. package::a.bc does not match.
		String c = className.startsWith( "class::" ) ? className : "class::"+className;
		if(excludeClasses.contains( c )) {
			return true;
		}
		String cleanClassName = c.replace( "class::", "" );
		for(String s : excludePackages) {
			String cleanPackageName = s.replace( "package::", "" );
			if(cleanClassName.startsWith( cleanPackageName+"." )) {
				return true;
			}
		}
		return false;
	}
}
