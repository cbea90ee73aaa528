package seltevo.billing.module.common;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Фильтр файлов по расширениям, перечисленным через "|", например "html|htm".
 */
public class BGFileFilter
    extends FileFilter
{
    private final String[] extensions;
    private final String description;

    public BGFileFilter( String extensions, String description )
    {
        this.extensions = extensions.toLowerCase().split( "\\|" );
        this.description = description;
    }

    @Override
    public boolean accept( File file )
    {
        if( file.isDirectory() )
        {
            return true;
        }
        String name = file.getName().toLowerCase();
        for( String extension : extensions )
        {
            if( name.endsWith( "." + extension ) )
            {
                return true;
            }
        }
        return false;
    }

    /** Основное (первое) расширение фильтра. */
    public String getExtension()
    {
        return extensions[0];
    }

    @Override
    public String getDescription()
    {
        return description + " (*." + String.join( ", *.", extensions ) + ")";
    }
}
