/*
 * Popup for setting a contract's user value of a list or multi-list parameter, either by typing a
 * new value or by picking one from the directory values loaded for that parameter. Typing filters
 * the directory list by prefix and selects an exact case-insensitive match, and the selection
 * switches the main button between "add" and "replace". Add sends the trimmed text with id 0,
 * replace sends the selected id and title, and delete asks for confirmation first. After each
 * successful change the values are reloaded and an "UpdateListValue" property change is fired.
 * Callers call init and setCustomValue before setData, since every request carries module, paramId
 * and customValue.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.admin.TransferManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Редактор списковых/мультисписковых параметров.
 */
public class ListValuesPopupEditor
    extends JPopupMenu
{
    protected JTextField valueField = new JTextField();
    /**
     * Shows the subset of values that matches the typed text; its selection decides whether the
     * main button adds or replaces.
     */
    private BGUList<IdTitle> valuesList = new BGUList<>();

    protected JButton addButton = new JButton();
    protected JButton removeButton = new JButton();
    protected JButton cancelButton = new JButton();

    /**
     * Part of every server action name: with "List" the requests become "ListValues",
     * "UpdateListCustomValue" and "DeleteListCustomValue"; the field is protected, so subclasses
     * can set another value.
     */
    protected String action = "List";
    protected String module;
    protected String paramId;
    /**
     * Sent as it is with the update and delete requests; only setCustomValue changes it.
     */
    protected String customValue;

    /**
     * Full set of values from the last successful setData; filtering always starts from this list,
     * so narrowing and then widening the text brings back earlier items.
     */
    protected List<IdTitle> values = new ArrayList<>();

    public ListValuesPopupEditor()
    {
        jbinit();
    }

    protected void jbinit()
    {
        valueField.setPreferredSize( new Dimension( 150, 25 ) );
        valuesList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        addButton.setText( "Добавить" );
        addButton.setPreferredSize( new Dimension( 110, 25 ) );

        removeButton.setText( "Удалить" );
        removeButton.setPreferredSize( new Dimension( 110, 25 ) );
        removeButton.setToolTipText( "Удалить своё значение из параметра договора" );

        cancelButton.setPreferredSize( new Dimension( 110, 25 ) );
        cancelButton.setText( "Отмена" );

        // The list starts empty, so this sets the initial label and the "add" command.
        setTextButton();

        JScrollPane scroll = new JScrollPane( valuesList );
        scroll.setPreferredSize( new Dimension( 300, 100 ) );

        setLayout( new GridBagLayout() );
        add( new JLabel( "Введите новое значение:" ), new GridBagConstraints( 0, 0, 3, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 0, 5 ), 0,
            0 ) );
        add( valueField, new GridBagConstraints( 0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 2, 5, 5, 5 ), 0, 0 ) );
        add( new JLabel( "Или выберите подходящее значение из справочника:" ),
            new GridBagConstraints( 0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 5, 10, 0, 5 ), 0, 0 ) );
        add( scroll, new GridBagConstraints( 0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 2, 5, 5, 5 ), 0, 0 ) );

        add( addButton, new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( removeButton, new GridBagConstraints( 1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( cancelButton, new GridBagConstraints( 2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        addButton.addActionListener( e -> {
            // With blank text and no selection the click does nothing and the popup stays open.
            if( Utils.isBlankString( valueField.getText() ) && valuesList.isSelectionEmpty() )
                return;
            // The action command is kept in step with the list selection by setTextButton.
            if( addButton.getActionCommand().equals( "replace" ) )
                updateValue();
            else
                addValue();
            // The popup closes after the request whatever its status; a failed update still hides
            // it.
            setVisible( false );
        } );

        // Unlike add, delete keeps the popup open.
        removeButton.addActionListener( e -> deleteValue() );

        cancelButton.addActionListener( e -> setVisible( false ) );

        // Any edit of the text re-filters the list and may change the button mode.
        valueField.getDocument().addDocumentListener( new DocumentListener()
        {
            @Override
            public void removeUpdate( DocumentEvent e )
            {
                autoCompleteJList();
            }

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                autoCompleteJList();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                autoCompleteJList();
            }
        } );

        // A selection made with the mouse also flips the button between add and replace.
        valuesList.addListSelectionListener( e -> setTextButton() );
    }

    public void init( String module, String paramId )
    {
        this.module = module;
        this.paramId = paramId;
    }

    public void setText( String text )
    {
        valueField.setText( text );
    }

    public String getText()
    {
        return valueField.getText();
    }

    protected void autoCompleteJList()
    {
        // Example: with titles "Red" and "Reed", typing " re " keeps both and selects neither, so
        // the button offers add; typing "red" keeps only "Red", selects it, and the button offers
        // replace.
        String text = valueField.getText().toLowerCase().trim();

        valuesList.setData(
            values.stream().filter( value -> value.getTitle().toLowerCase().startsWith( text ) )
                .toList() );

        // Selects the first visible title equal to the text, ignoring case, or passes null when
        // none matches.
        valuesList.setSelectedValue(
            valuesList.getData().stream().filter( value -> value.getTitle().toLowerCase().equals( text ) )
                .findFirst().orElse( null ),
            true );
        setTextButton();
    }

    protected void setTextButton()
    {
        if( valuesList.isSelectionEmpty() )
        {
            addButton.setText( "Добавить" );
            addButton.setActionCommand( "add" );
            addButton.setToolTipText(
                "Добавить новое значение параметра в справочник и заменить им пользовательское значение параметра в договоре" );
        }
        else
        {
            addButton.setText( "Заменить" );
            addButton.setActionCommand( "replace" );
            addButton.setToolTipText(
                "Заменить пользовательское значение параметра в договоре на выбранное значение параметра из справочника" );
        }
    }

    /**
     * Loads the directory values of paramId with action plus "Values"; the filter runs afterwards
     * even when the request fails, so the current text is applied again to whatever values are
     * held.
     */
    public void setData()
    {
        Request request = new Request().setModule( module )
            .setAction( action + "Values" ).setAttribute( "pid", paramId );
        Document doc = TransferManager.getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            try
            {
                // A new list is built rather than clearing the old one.
                values = new ArrayList<>();
                XMLUtils.selectElements( doc, "//values/item" ).forEach(
                    element -> values.add( new BGUListItem( Utils.parseInt( element.getAttribute( "id" ) ),
                        element.getAttribute( "title" ) ) ) );
                valuesList.setData( values );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
        autoCompleteJList();
    }

    protected void updateValue()
    {
        // Reached only in "replace" mode, so a selection normally exists; without one the id would
        // be -1 and the title empty.
        updateValue( getSelectedId(),
            valuesList.getSelectedValue() != null ? valuesList.getSelectedValue().toString() : "" );
    }

    protected void addValue()
    {
        // A typed value is sent with id 0 and the trimmed text as its title.
        updateValue( 0, valueField.getText().trim() );
    }

    protected void updateValue( int id, String title )
    {
        // Example: with action "List" this sends "UpdateListCustomValue" with id, pid, title and
        // the current customValue.
        Request request = new Request().setModule( module )
            .setAction( "Update" + action + "CustomValue" ).setAttribute( "id", id )
            .setAttribute( "pid", paramId ).setAttribute( "title", title )
            .setAttribute( "customValue", customValue );
        if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) )
        {
            setData();
            // Old and new values are both null, which Swing still delivers, so listeners receive a
            // plain notice to reload.
            firePropertyChange( "UpdateListValue", null, null );
        }
    }

    protected void deleteValue()
    {
        // The request is sent only when the user answers Yes; No or closing the dialog leaves
        // everything unchanged.
        if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить значение?",
            "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
        {
            Request request = new Request().setModule( module )
                .setAction( "Delete" + action + "CustomValue" )
                .setAttribute( "customValue", customValue ).setAttribute( "pid", paramId );
            if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) )
            {
                setData();
                firePropertyChange( "UpdateListValue", null, null );
            }
        }
    }

    protected int getSelectedId()
    {
        // Returns -1 when nothing is selected.
        return valuesList.optSelectedValue().map( value -> value.getId() ).orElse( -1 );
    }

    public void setCustomValue( String customValue )
    {
        this.customValue = customValue;
    }
}
