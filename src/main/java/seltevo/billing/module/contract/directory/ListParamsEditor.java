/*
 * Builds a tabbed panel for browsing list and multi-list parameters. Each kind gets two tabs: one
 * pairs a selectable parameter list with a values editor, the other holds a NewValuesPanel for
 * user-entered values. setData requests "ListParamsInfo" and then "MultiListParamsInfo", feeds the
 * same items to each parameter list and its NewValuesPanel, and resets the matching editor.
 * Selecting a parameter re-initialises the matching editor with the current module and id and
 * loads its values.
 */
package seltevo.billing.module.contract.directory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;

/**
 * Список списков.
 */
public class ListParamsEditor
    extends BGPanel
{
    /**
     * Parameter lists for the list and multi-list tabs, filled by setData; each item carries the
     * id and title attributes of a server reply element.
     */
    private BGUList<BGUListItem> paramsList = new BGUList<>();
    private BGUList<BGUListItem> paramsMultiList = new BGUList<>();

    private JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * Editors that show the values of whichever parameter is selected in the list beside them;
     * both are driven only by the selection listeners and by reset calls in setData.
     */
    private ListParamValuesEditor listParamEditor = new ListParamValuesEditor();
    private MultiListParamValuesEditor multiListParamEditor = new MultiListParamValuesEditor();

    /**
     * Null until jbInit builds them, because they need moduleDoc; init and setData dereference
     * them directly.
     */
    private NewValuesPanel listNewValue = null;
    private NewValuesPanel multiListNewValue = null;

    public ListParamsEditor()
    {
        // Layout errors are shown in a dialog instead of being thrown, so construction still
        // finishes and the selection listeners below are still attached.
        try
        {
            jbInit();
        }
        catch( Exception e )
        {
            ClientUtils.showErrorMessageDialog(e);
        }

        paramsList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        paramsList.addListSelectionListener(
            e -> {
                // Only the final selection event reloads the editor, so one selection by mouse,
                // keyboard or program triggers one load.
                if( !e.getValueIsAdjusting() )
                {
                    BGUListItem li = paramsList.getSelectedValue();
                    if( li != null )
                    {
                        // init runs on every selection, so the editor always uses the module and
                        // id current at that moment; setId then picks the parameter and setData
                        // loads its values.
                        listParamEditor.init( module, getModuleId() );
                        listParamEditor.setId( li.getId() );
                        listParamEditor.setData();
                        listParamEditor.setVisible( true );
                    }
                    else
                    {
                        // A cleared selection, as when setData replaces the list contents, empties
                        // the editor instead of leaving the old parameter's values on screen.
                        listParamEditor.reset();
                    }
                }
            } );

        paramsMultiList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        paramsMultiList.addListSelectionListener(
            e -> {
                // Same final-event rule as the list tab; the multi-list editor is driven
                // independently.
                if( !e.getValueIsAdjusting() )
                {
                    BGUListItem li = paramsMultiList.getSelectedValue();
                    if( li != null )
                    {
                        multiListParamEditor.init( module, getModuleId() );
                        multiListParamEditor.setId( li.getId() );
                        multiListParamEditor.setData();
                        multiListParamEditor.setVisible( true );
                    }
                    else
                    {
                        multiListParamEditor.reset();
                    }
                }
            } );
    }

    private void jbInit() throws Exception
    {
        JPanel listValue = new JPanel( new GridLayout( 1, 2 ) );
        listValue.add(
            BGSwingUtilites.wrapBorder( new JScrollPane( paramsList ), "Списковые параметры" ) );
        listValue.add( listParamEditor );

        JPanel multilistValue = new JPanel( new GridLayout( 1, 2 ) );
        multilistValue.add(
            BGSwingUtilites.wrapBorder( new JScrollPane( paramsMultiList ),
                "мультисписковые параметры" ) );
        multilistValue.add( multiListParamEditor );

        // The boolean picks the panel's mode: false here for list parameters, true below for
        // multi-list parameters.
        listNewValue = new NewValuesPanel( moduleDoc, false );

        tabbedPane.add( BGSwingUtilites.wrapEmptyBorder( listValue ), "Значения списков" );
        tabbedPane.add( listNewValue,
            "Пользовательские значения списков" );

        multiListNewValue = new NewValuesPanel( moduleDoc, true );

        tabbedPane.add( BGSwingUtilites.wrapEmptyBorder( multilistValue ),
            "Значения мультисписков" );
        tabbedPane.add( multiListNewValue,
            "Пользовательские значения мультисписков" );

        KeyAdapter keyAdapter = new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                if( ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0)
                        && (e.getKeyCode() == KeyEvent.VK_I) && (e.getSource() instanceof JList) )
                {
                    BGUListItem li = (BGUListItem)((JList<?>)e.getSource()).getSelectedValue();
                    if( li != null )
                    {
                        ClientUtils.showMessageDialog( "Код = " + li.getAttribute( "id" ),
                            "Код значения" );
                    }
                }
            }
        };
        paramsList.addKeyListener( keyAdapter );
        paramsMultiList.addKeyListener( keyAdapter );

        setLayout( new GridBagLayout() );
        // The tabbed pane takes the whole panel: weights of 1.0 and BOTH fill, with a 5-pixel
        // inset on each side.
        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    @Override
    public void setData() throws Exception
    {
        Request request = new Request();
        request.setModule( module );
        request.setAction( "ListParamsInfo" );

        // If the status check fails, the list tab is left as it was, but setDataMulti below still
        // runs, so the multi-list tab is refreshed either way.
        Document doc = getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            // Установка списковых параметров
            List<BGUListItem> items = new ArrayList<>();
            // Each params/item element becomes one item; the same list object goes to both the
            // parameter list and the user-values tab, so the two show identical parameters.
            XMLUtils.selectElements( doc, "//params/item" ).forEach(
                element -> items.add( new BGUListItem( Utils.parseInt( element.getAttribute( "id" ) ),
                    element.getAttribute( "title" ) ) ) );
            paramsList.setData( items );
            listNewValue.setData( items );
            // The old selection may no longer exist in the new data, so the editor is emptied
            // until the user picks again.
            listParamEditor.reset();
        }
        setDataMulti();
    }

    private void setDataMulti()
    {
        Request r = new Request().setModule( module ).setAction( "MultiListParamsInfo" );
        Document doc = getDocument( r );
        if( ClientUtils.checkStatus( doc ) )
        {
            // setDataMulti declares no exceptions, so the fill runs through tryCall, whereas the
            // list block in setData lets exceptions reach its caller.
            tryCall( () -> {
                List<BGUListItem> multiListItems = new ArrayList<>();
                // Установка мультисписковых параметров
                XMLUtils.selectElements( doc, "//multiParams/item" ).forEach(
                    element -> multiListItems
                        .add( new BGUListItem( Utils.parseInt( element.getAttribute( "id" ) ),
                            element.getAttribute( "title" ) ) ) );
                paramsMultiList.setData( multiListItems );
                multiListNewValue.setData( multiListItems );
                multiListParamEditor.reset();
            } );
        }
    }

    @Override
    public void init( String module, int mid )
    {
        // The module and id are forwarded to both user-value tabs at once; the two parameter
        // editors receive them later, on each selection.
        super.init( module, mid );
        listNewValue.init( module, mid );
        multiListNewValue.init( module, mid );
    }
}
