package ru.seltevo.bgbilling.kernel.contract.base.client.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Модальный диалог правки названия и комментария договора. Комментарий можно ввести вручную
 * (шаблон "Без шаблона") или получить по шаблону комментария, тогда поле комментария не правится.
 */
public class ContractTitleEditorDialog
    extends BGDialog
{
    private final int contractId;

    private JTextField title = new JTextField( 30 );
    private JTextArea comment = new JTextArea( 4, 30 );
    private BGUComboBox<IdTitle> patterns = new BGUComboBox<>();
    private boolean loading = false;

    public ContractTitleEditorDialog( int contractId )
    {
        this.contractId = contractId;

        setTitle( "Название и комментарий договора" );
        setModal( true );

        comment.setLineWrap( true );
        comment.setWrapStyleWord( true );

        BGButtonPanelOkCancel buttons = new BGButtonPanelOkCancel();
        buttons.addActionListener( e -> {
            if( OK.equals( e.getActionCommand() ) )
            {
                if( !save() )
                {
                    return;
                }
                result = OK;
            }
            else
            {
                result = CANCEL;
            }
            setVisible( false );
            dispose();
        } );

        patterns.addActionListener( e -> patternChanged() );

        getContentPane().setLayout( new GridBagLayout() );
        getContentPane().add( new JLabel( "Название:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 3, 5 ), 0, 0 ) );
        getContentPane().add( title, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 3, 5 ), 0, 0 ) );
        getContentPane().add( new JLabel( "Шаблон комментария:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
        getContentPane().add( patterns, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
        getContentPane().add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
        getContentPane().add( new JScrollPane( comment ), new GridBagConstraints( 1, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
        getContentPane().add( buttons, new GridBagConstraints( 0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        setData();

        setMinimumSize( new Dimension( 500, 250 ) );
        pack();
        moveWindowToCenterScreen();
    }

    @Override
    public void setData()
    {
        loading = true;
        try
        {
            ContractService service = getContext().getWebService( ContractService.class, 0 );

            JSONObject titleAndComment = service.contractTitleAndCommentGet( contractId );
            title.setText( titleAndComment.optString( "title", "" ) );
            comment.setText( titleAndComment.optString( "comment", "" ) );

            JSONObject patternList = service.contractCommentPatternList( contractId );
            int patternId = patternList.optInt( "contractPatternId", 0 );
            JSONArray items = patternList.optJSONArray( "patterns" );
            List<IdTitle> patternItems = new ArrayList<>();
            IdTitle selected = null;
            for( int i = 0; items != null && i < items.length(); i++ )
            {
                JSONObject item = items.getJSONObject( i );
                IdTitle pattern = new IdTitle( item.getInt( "id" ), item.optString( "title", "" ) );
                patternItems.add( pattern );
                if( pattern.getId() == patternId )
                {
                    selected = pattern;
                }
            }
            patterns.setData( patternItems );
            if( selected != null )
            {
                patterns.setSelectedItem( selected );
            }
            comment.setEditable( getPatternId() <= 0 );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        finally
        {
            loading = false;
        }
    }

    private int getPatternId()
    {
        IdTitle pattern = patterns.getSelectedItem();
        return pattern == null ? 0 : pattern.getId();
    }

    private void patternChanged()
    {
        if( loading )
        {
            return;
        }

        int patternId = getPatternId();
        comment.setEditable( patternId <= 0 );
        if( patternId > 0 )
        {
            try
            {
                comment.setText( getContext().getWebService( ContractService.class, 0 ).contractCommentPatternValue( contractId, patternId ) );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    private boolean save()
    {
        if( title.getText().trim().length() == 0 )
        {
            ClientUtils.showErrorMessageDialog( "Введите название договора!" );
            return false;
        }

        try
        {
            getContext().getWebService( ContractService.class, 0 )
                .contractTitleAndCommentUpdate( contractId, title.getText(), comment.getText(), getPatternId() );
            return true;
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
            return false;
        }
    }
}
