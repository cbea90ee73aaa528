package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;

/**
 * Панель выбора файла: поле с именем выбранного файла и кнопка выбора. После выбора
 * рассылается свойство "fileSelected" (новое значение - файл).
 */
public class BGSelectFilePanel
    extends JPanel
{
    private final JTextField fileField = new JTextField();
    private final boolean directories;
    private File selectedFile;
    private boolean showPath;
    private String dialogTitle = "Выбор файла";
    private BGFileFilter fileFilter;

    public BGSelectFilePanel()
    {
        this( true, false, false );
    }

    /**
     * @param border рамка с заголовком " Файл "
     */
    public BGSelectFilePanel( boolean border )
    {
        this( border, false, false );
    }

    /**
     * @param border рамка с заголовком " Файл "
     * @param showPath показывать полный путь к файлу
     * @param directories выбирать каталог вместо файла
     */
    public BGSelectFilePanel( boolean border, boolean showPath, boolean directories )
    {
        super( new GridBagLayout() );
        this.showPath = showPath;
        this.directories = directories;
        if( border )
        {
            setBorder( new BGTitleBorder( directories ? " Каталог " : " Файл " ) );
        }

        fileField.setEditable( false );
        fileField.setColumns( 20 );
        BGButton select = new BGButton( "..." );
        select.setToolTipText( directories ? "Выбрать каталог" : "Выбрать файл" );
        select.setMargin( new Insets( 0, 5, 0, 5 ) );
        select.addActionListener( e -> selectFile() );

        add( fileField, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( select, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
    }

    private void selectFile()
    {
        BGFileChooser chooser = new BGFileChooser( this );
        chooser.setDialogTitle( dialogTitle );
        chooser.setFileSelectionMode( directories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY );
        if( fileFilter != null )
        {
            chooser.setFileFilter( fileFilter );
        }
        if( selectedFile != null )
        {
            chooser.setSelectedFile( selectedFile );
        }
        if( chooser.showDialog( this, "Выбрать" ) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null )
        {
            File old = selectedFile;
            selectedFile = chooser.getSelectedFile();
            updateField();
            firePropertyChange( "fileSelected", old, selectedFile );
        }
    }

    private void updateField()
    {
        fileField.setText( selectedFile == null ? "" : (showPath ? selectedFile.getAbsolutePath() : selectedFile.getName()) );
        fileField.setToolTipText( selectedFile == null ? null : selectedFile.getAbsolutePath() );
    }

    /**
     * @return выбранный файл или null
     */
    public File getSelectedFile()
    {
        return selectedFile;
    }

    public void setDialogTitle( String dialogTitle )
    {
        this.dialogTitle = dialogTitle;
    }

    public void setShowPath( boolean showPath )
    {
        this.showPath = showPath;
        updateField();
    }

    public void setFileFieldBackground( Color color )
    {
        fileField.setBackground( color );
    }

    /**
     * @param extensions расширения файлов через "|"
     * @param description описание типа файлов
     */
    public void setFileFilter( String extensions, String description )
    {
        this.fileFilter = new BGFileFilter( extensions, description );
    }
}
