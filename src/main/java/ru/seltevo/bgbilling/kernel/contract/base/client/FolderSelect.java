package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import seltevo.billing.module.common.ComboBoxItem;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGDialog;

/**
 * Модальный диалог выбора папки архива, в которую сохраняется копия удаляемого договора.
 * В поле можно ввести и новую папку.
 */
public class FolderSelect
    extends BGDialog
{
    private final JComboBox<ComboBoxItem> folders;
    private String folder = "";

    public FolderSelect( JComboBox<ComboBoxItem> folders )
    {
        this.folders = folders;
        folders.setEditable( true );

        setTitle( "Папка архива" );
        setModal( true );

        BGButtonPanelOkCancel buttons = new BGButtonPanelOkCancel();
        buttons.addActionListener( e -> {
            if( OK.equals( e.getActionCommand() ) )
            {
                folder = selectedFolder();
                if( folder.length() == 0 )
                {
                    ClientUtils.showErrorMessageDialog( "Выберите папку!" );
                    return;
                }
                result = OK;
            }
            else
            {
                folder = "";
                result = CANCEL;
            }
            setVisible( false );
        } );

        getContentPane().setLayout( new GridBagLayout() );
        getContentPane().add( new JLabel( "Сохранить копию договора в папку:" ), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 3, 5 ), 0, 0 ) );
        getContentPane().add( folders, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        getContentPane().add( buttons, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        setMinimumSize( new Dimension( 350, 130 ) );
        pack();
        moveWindowToCenterScreen();
    }

    private String selectedFolder()
    {
        Object item = folders.isEditable() ? folders.getEditor().getItem() : folders.getSelectedItem();
        if( item instanceof ComboBoxItem )
        {
            Object object = ( (ComboBoxItem) item ).getObject();
            return object == null ? "" : object.toString().trim();
        }
        return item == null ? "" : item.toString().trim();
    }

    /**
     * Показывает диалог и возвращает выбранную папку или пустую строку, если выбор отменён.
     */
    public String getFolder()
    {
        folder = "";
        showDialog();
        return folder;
    }
}
