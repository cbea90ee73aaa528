package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.util.ClientSetup;

/**
 * Диалог выбора файла, запоминающий последний каталог (для каждого класса-владельца свой)
 * и спрашивающий подтверждение перезаписи существующего файла.
 */
public class BGFileChooser
    extends JFileChooser
{
    private final String key;
    private final Object owner;

    public BGFileChooser()
    {
        this( (Object)null );
    }

    public BGFileChooser( Object owner )
    {
        super();
        this.owner = owner;
        this.key = "file.chooser.dir" + (owner != null ? "." + owner.getClass().getName() : "");
        try
        {
            String dir = ClientSetup.getInstance().get( key, null );
            if( dir != null && new File( dir ).isDirectory() )
            {
                setCurrentDirectory( new File( dir ) );
            }
        }
        catch( Exception ex )
        {
        }
    }

    /**
     * Диалог открытия файла над владельцем, указанным в конструкторе (если это компонент),
     * иначе над главным окном.
     */
    public int showOpenDialog()
    {
        return showOpenDialog( getParentComponent() );
    }

    /**
     * Диалог сохранения файла над владельцем, указанным в конструкторе (если это компонент),
     * иначе над главным окном.
     */
    public int showSaveDialog()
    {
        return showSaveDialog( getParentComponent() );
    }

    private Component getParentComponent()
    {
        return owner instanceof Component ? (Component)owner : JOptionPane.getRootFrame();
    }

    @Override
    public void approveSelection()
    {
        File file = getSelectedFile();
        if( getDialogType() == SAVE_DIALOG && file != null && file.exists() )
        {
            if( JOptionPane.showConfirmDialog( this, "Файл \"" + file.getName() + "\" уже существует. Заменить?", "Сохранение файла",
                JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
            {
                return;
            }
        }
        super.approveSelection();
    }

    @Override
    public int showDialog( Component parent, String approveButtonText )
    {
        int result = super.showDialog( parent, approveButtonText );
        if( result == APPROVE_OPTION && getCurrentDirectory() != null )
        {
            try
            {
                ClientSetup.getInstance().set( key, getCurrentDirectory().getAbsolutePath() );
            }
            catch( Exception ex )
            {
            }
        }
        return result;
    }
}
