/*
 * Builds an admin settings tab with three areas: a look-and-feel and font-size choice that is
 * written to the user config and applied to the main frame, a closed-period editor that reads and
 * sends the closed date for each period type through "admin" module requests, and an embedded
 * service config module that receives the tab's new, edit and delete actions. The constructor
 * fills the look-and-feel combo from three sources in turn (JVM-installed, the LaF values, then
 * user-config keys), preselects the last entry that matches the current theme, and then calls
 * setData to load server data. The nested dialog lets the user change UIManager font defaults per
 * key while the UI updates live. It snapshots the original fonts when it is built, restores them
 * on cancel, and on apply saves only the fonts that differ from the frame's defaults, as JSON. Two
 * list renderers draw each entry in its own font.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGCalendarButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGServiceConfigModule;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.config.client.LaF;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.LookAndFeelUtils;
import ru.seltevo.common.client.LookAndFeelUtils.LookAndFeelTheme;
import ru.seltevo.common.model.IdTitle;

/**
 * Вкладка "Параметры редактора".
 *
 */
public class EditorParameters extends BGTabPanel
{
    public static final String TAB_ID = "editorParameters";

    /**
     * Sits in the bottom row across both columns, and receives the tab's forwarded action events
     * and the new, edit, delete and refresh commands.
     */
    private BGServiceConfigModule serviceConfigModule = new BGServiceConfigModule();

    /**
     * Each item's object is the look-and-feel class name, and its theme (possibly null) is stored
     * under the "theme" key; jButton2_actionPerformed reads both back.
     */
    private JComboBox<ComboBoxItem> lookAndFeel = new JComboBox<ComboBoxItem>();
    /**
     * Item ids 0, 1, 2 and -1 are the values stored under the ".minfont" user-config key.
     */
    private BGUComboBox<IdTitle> font = new BGUComboBox<IdTitle>();

    /**
     * Shows the date loaded by setDocument, and setPeriod reads it when sending a new closed date.
     */
    private BGCalendarButton closedDateButton = new BGCalendarButton();

    /**
     * Its model is replaced in setData from the server's type list, and each action on it reloads
     * the closed date for the selected type.
     */
    private BGComboBox<ComboBoxItem> closedPeriodType = new BGComboBox<ComboBoxItem>();

    public EditorParameters()
    {
        super( TAB_ID, "Настройка..." );
        // Builds the panels and attaches the listeners before the combos are filled and before
        // setData loads server data into them.
        jbInit();

        // добавление в список LAF, установленных в JVM
        ComboBoxItem selected = null;
        // Each candidate entry is compared with this theme to decide which one to preselect.
        LookAndFeelTheme current = LookAndFeelUtils.getCurrent();
        for( LookAndFeelInfo info : UIManager.getInstalledLookAndFeels() )
        {
            String title = info.getName();
            String lafClass = info.getClassName();
            // JVM-installed entries carry no theme, so addLaF treats any of them whose class
            // equals the current class as a match.
            String lafTheme = null;

            // Each later match overwrites selected, so the last matching entry wins; for example,
            // if a JVM entry and a LaF entry share the current class and the LaF theme equals the
            // current theme name, the LaF entry is preselected.
            ComboBoxItem item = addLaF( title, lafClass, lafTheme, current );
            if( item != null )
                selected = item;
        }

        // добавление в список LAF, поддерживаемых клиентом
        for( LaF laf : LaF.values() )
        {
            String title = laf.getTitle();
            String lafClass = laf.getClassName();
            String lafTheme = laf.getTheme();

            ComboBoxItem item = addLaF( title, lafClass, lafTheme, current );
            if( item != null )
                selected = item;
        }

        // добавление в список LAF, заданных в настройках клиента
        String prefix = "look.and.feel.";
        // For each group name in the list read from "look.and.feel.keys", for example a group "g",
        // the keys "look.and.feel.g.title", ".class" and ".theme" are read; a missing title or
        // class defaults to null, and addLaF then skips the entry.
        for( String group : Utils.toList( setup.get( prefix + "keys", "" ) ) )
        {
            String title = setup.get( prefix + group + ".title", null );
            String lafClass = setup.get( prefix + group + ".class", null );
            String lafTheme = setup.get( prefix + group + ".theme", null );

            ComboBoxItem item = addLaF( title, lafClass, lafTheme, current );
            if( item != null )
                selected = item;
        }

        // With no match the combo keeps its default selection, which in a default combo model is
        // the first item added.
        if( selected != null )
            lookAndFeel.setSelectedItem( selected );

        // Loads the font choice, the closed-period types and date, and the config list once the
        // combos are populated.
        setData();
    }

    /**
     * Adds one entry and tags its title with the results of loading the class: for example, a
     * class that is native and is also the system class shows as "Title [native] [system]".
     * Returns the item only when it matches the current class and theme; otherwise it returns
     * null, including when the entry was skipped.
     */
    private ComboBoxItem addLaF(String title, String lafClass, String lafTheme, LookAndFeelTheme current)
    {
        // An entry needs both a title and a class name; otherwise nothing is added.
        if( title != null && lafClass != null )
        {
            String preparedTitle = title;
            try
            {
                // попытка загрузить класс
                Class<? extends LookAndFeel> loadClass = Class.forName( lafClass ).asSubclass( LookAndFeel.class );
                // получение экземпляра
                LookAndFeel lookAndFeel = loadClass.getConstructor().newInstance();
                // родной ли для текущей системы
                if( lookAndFeel.isNativeLookAndFeel() )
                    preparedTitle += " [native]";
                // поддерживается ли
                if( !lookAndFeel.isSupportedLookAndFeel() )
                    preparedTitle += " [not supported]";

                // The system and cross-platform tags compare class names only, so every theme of
                // such a class gets the tag.
                if( UIManager.getSystemLookAndFeelClassName().equals( lafClass ) )
                    preparedTitle += " [system]";
                if( UIManager.getCrossPlatformLookAndFeelClassName().equals( lafClass ) )
                    preparedTitle += " [crossplatform]";
            }
            catch( ClassNotFoundException e )
            {
                // The entry is still added after a failed load, so the user sees it with its tag.
                preparedTitle += " [class not found]";
            }
            catch( Exception e )
            {
                preparedTitle += " [error class]";
            }

            // The raw class name, not the decorated title, is the item's object, so the suffixes
            // never reach the saved config.
            ComboBoxItem item = new ComboBoxItem( lafClass, preparedTitle );
            item.put( "theme", lafTheme );
            lookAndFeel.addItem( item );

            // Matches when the class names are equal and the entry either has no theme or has the
            // current theme name; a null current theme name never equals a non-null entry theme.
            if( current.getLafClass().getName().equals( lafClass ) && ( lafTheme == null || lafTheme.equals( current.getThemeName() ) ) )
            {
                return item;
            }
        }
        return null;
    }

    private void jbInit()
    {
        // Row 0 holds the look-and-feel panel, which takes the spare width, next to the
        // closed-period panel; row 1 holds the config module across both columns, which takes all
        // the spare height.
        setLayout( new GridBagLayout() );
        add( getLafPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        add( getClosePeriodPanel(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        add( serviceConfigModule, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    private JPanel getClosePeriodPanel()
    {
        // Fires on each selection change, including those caused by the model replacement in
        // setData, and reloads the date for the new type.
        closedPeriodType.addActionListener( actionEvent -> loadPeriod() );

        JButton setPeriodButton = new JButton( " Установить " );
        setPeriodButton.addActionListener( actionEvent -> setPeriod() );

        JPanel closePeriodPanel = new JPanel( new GridBagLayout() );
        closePeriodPanel.setBorder( new BGTitleBorder( " Закрытый период " ) );
        closePeriodPanel.add( closedPeriodType, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        closePeriodPanel.add( closedDateButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        closePeriodPanel.add( setPeriodButton,  new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        return closePeriodPanel;
    }

    private JPanel getLafPanel() {
        // Ids are not in display order: "Большой" uses -1, so the stored value for each label
        // comes from this list, not from its position.
        font.setData( Arrays.asList( new IdTitle (0, "Обычный"), new IdTitle (1, "Меньше"), new IdTitle (2, "Маленький"), new IdTitle (-1, "Большой") ) );

        JButton applyButton = new JButton( "Применить" );
        applyButton.addActionListener( actionEvent -> jButton2_actionPerformed( actionEvent ) );

        JButton fontConfigButton = new JButton( "Настройка шрифтов" );
        // A new dialog is built on each click, so its font snapshot reflects the UIManager state
        // at that moment.
        fontConfigButton.addActionListener( actionEvent -> new FontConfigEditorDialog( "Настройка шрифтов", null ).open() );

        JPanel lafPanel = new JPanel( new GridBagLayout() );
        lafPanel.setBorder( new BGTitleBorder( " Вид и поведение " ) );
        // A gridx of -1 is GridBagConstraints.RELATIVE, so the components are laid out left to
        // right in the order they are added.
        lafPanel.add( lookAndFeel, new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        lafPanel.add( new JLabel ( "Шрифт:"), new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        lafPanel.add( font, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 5, 0 ), 0, 0 ) );
        lafPanel.add( applyButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        lafPanel.add( fontConfigButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        return lafPanel;
    }

    /**
     * Asks the server for the closed date of the selected type and hands the reply to
     * trySetDocument only if the status check passes; otherwise the button keeps its previous
     * date.
     */
    private void loadPeriod()
    {
        Request request = new Request();
        request.setModule( "admin" );
        request.setAttribute( "typeId",  closedPeriodType.getSelectedId() );
        request.setAction( "GetClosedDate" );

        Document document = getDocument( request );
        if( ClientUtils.checkStatus( document ) )
            trySetDocument( document );
    }

    @Override
    public void setDocument(Document document) throws Exception
    {
        // Reads the "date" attribute of the "closed" element under the root element of the reply,
        // and parses it into a local date for the button.
        String closedPeriodDate = XMLUtils.selectText( document.getDocumentElement(), "closed/@date" );
        closedDateButton.setLocalDate( TimeUtils.parseLocalDate( closedPeriodDate ) );
    }

    private void setPeriod()
    {
        Request request = new Request();
        request.setModule( "admin" );
        request.setAction( "SetClosedDate" );
        // The date is taken from the button's calendar and paired with the selected type id; the
        // reply is not read here.
        request.setAttribute( "date", TimeUtils.formatDate( closedDateButton.getCalendar() ));
        request.setAttribute( "typeId", closedPeriodType.getSelectedId() );
        TransferManager.getDocument( request );
    }

    @Override
    public void actionPerformed( ActionEvent actionEvent )
    {
        // Tab action events go to the embedded config module, not to the look-and-feel or period
        // controls.
        serviceConfigModule.actionPerformed( actionEvent );
    }

    // Alt+N, Alt+E and Alt+D on this tab go to the kernel config list
    @Override
    public void newItem()
    {
        serviceConfigModule.performAction( "new" );
    }

    @Override
    public void editItem()
    {
        serviceConfigModule.performAction( "edit" );
    }

    @Override
    public void deleteItem()
    {
        serviceConfigModule.performAction( "delete" );
    }

    @Override
    public void setData()
    {
        // Reads the stored ".minfont" value with a default of 0, which matches the "Обычный" id,
        // so an unset key shows the normal size.
        font.setSelectedItem( setup.getInt (  LookAndFeelUtils.class.getName () + ".minfont", 0 ) );

        Request writeRequest = new Request();
        writeRequest.setModule( "admin" );
        // The type combo gets a new model only when the reply passes the status check and contains
        // /data/list; otherwise the previous model stays.
        writeRequest.setAction( "ClosedDateTypeList" );
        final Document document = getDocument( writeRequest );
        if( ClientUtils.checkStatus( document ) )
            tryCall( () -> {
                Element list = XMLUtils.selectElement( document, "/data/list" );
                if( list != null )
                    closedPeriodType.setModel( ClientUtils.buildComboBox( list, "" ) );
            } );

        // Runs after the type model is replaced, so it queries the date for the newly selected
        // type.
        loadPeriod();

        serviceConfigModule.performAction( "refresh" );
    }

    /**
     * Resolves the selected class and theme into a LookAndFeelTheme, writes the class, theme and
     * font-size keys to the user config and saves it, and then applies the theme to the main
     * frame. Because the save comes first, the choice is kept even when applying it fails.
     */
    private void jButton2_actionPerformed( ActionEvent e )
    {
        ComboBoxItem item = (ComboBoxItem)lookAndFeel.getSelectedItem();
        LookAndFeelTheme theme = LookAndFeelUtils.getTheme( (String)item.getObject() , (String)item.get( "theme" ) );

        setup.getUserConfig().set( LookAndFeelUtils.class.getName() + ".laf", theme.getLafClass().getName() );
        // A null theme name is stored as an empty string.
        setup.getUserConfig().set( LookAndFeelUtils.class.getName() + ".lafTheme", theme.getThemeName() != null ? theme.getThemeName() : "" );
        // Stores the id of the chosen size, for example "1" for "Меньше".
        setup.getUserConfig().set( LookAndFeelUtils.class.getName() + ".minfont", String.valueOf ( font.getSelectedItem().getId() ) );

        setup.saveUserConfig();

        try
        {
            // After the theme is set, the whole component tree of the main frame is refreshed, and
            // pack resizes the frame to its new preferred size.
            LookAndFeelUtils.setTheme( theme.getLafClass().getName(), theme.getThemeName() );
            SwingUtilities.updateComponentTreeUI( BGClientBase.getFrame() );

            BGClientBase.getFrame().repaint();
            BGClientBase.getFrame().pack();
        }
        catch( Exception ex )
        {
            // On failure the error dialog is shown and the method returns, so the restart notice
            // appears only after a successful apply.
            ClientUtils.showErrorMessageDialog( "Не удалось применить L&F, выберите другой вариант" );
            return;
        }
        ClientUtils.showMessageDialog( "Необходимо перезапустить клиент для окончательного применения изменений" );
    }

    /**
     * Диалог настройки шрифтов.
     *
     */
    class FontConfigEditorDialog extends BGEditorDialog<String>
    {
        /**
         * Snapshot of every FontUIResource default at the time of construction, keyed by the key's
         * string form; the cancel action and "Восстановить" restore values from it.
         */
        private Map<String, FontUIResource> fonts = new HashMap<>();

        /**
         * Holds the snapshot keys in sorted order; the selected values are the keys that the
         * buttons act on.
         */
        private DefaultListModel<String> componentListModel = new DefaultListModel<>();
        private JList<String> componentList = new JList<>( componentListModel );

        private DefaultListModel<Font> fontListModel = new DefaultListModel<>();
        /**
         * Holds the system fonts shown as samples, rebuilt by applyFilter.
         */
        private JList<Font> fontList = new JList<>( fontListModel );

        private JComboBox<KeyValue> styleComboBox = new JComboBox<>();
        private JComboBox<KeyValue> familyComboBox = new JComboBox<>();
        /**
         * Shared by three actions: selecting a key writes that key's font size here, applyFilter
         * reads it (default 12) for the listed fonts, and the set button reads it for the new
         * font.
         */
        private JTextField fontSize = new JTextField( 5 );

        private GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();

        public FontConfigEditorDialog( String title, String data )
        {
            super( title, data );

            // Only values that are FontUIResource instances are kept, so a plain Font default is
            // not in the snapshot or the component list.
            for( Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); )
            {
                Object key = keys.nextElement();
                Object value = UIManager.get( key );
                if( value instanceof FontUIResource )
                {
                    fonts.put( String.valueOf( key ), (FontUIResource)value );
                }
            }
        }

        @Override
        protected BGOptionPane getBGOptionPane()
        {
            // The buttons change UIManager immediately, so cancel is what undoes them: it puts
            // every snapshot font back and refreshes the UI.
            return new BGOptionPane( panel, title )
            {
                @Override
                protected void doCancel()
                {
                    for( String key : fonts.keySet() )
                    {
                        UIManager.put( key, fonts.get( key ) );
                    }
                    updateComponentTreeUI();
                };
            };
        }

        @Override
        public void doDialogPanel()
        {
            // The component list takes the spare width, and the font configuration panel sits to
            // its right.
            panel.add( getComponentPanel(), new GridBagConstraints(-1, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
            panel.add( getConfigPanel(), new GridBagConstraints(-1, 0, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        }

        private JPanel getComponentPanel()
        {
            // Copied and sorted because the HashMap's key order is unspecified.
            List<String> fontKeys = new ArrayList<>( fonts.keySet() );
            Collections.sort( fontKeys );

            for( String key : fontKeys )
            {
                componentListModel.addElement( String.valueOf( key ) );
            }
            componentList.setCellRenderer( new ComponentFontListCellRenderer() );
            // выбор в списке
            componentList.addListSelectionListener( listSelectionEvent -> {
                // The value is null when the selection is cleared. Only the size field is updated
                // from the key's font.
                String key = componentList.getSelectedValue();
                if( key != null )
                {
                    Font font = UIManager.getDefaults().getFont( key );
                    fontSize.setText( String.valueOf( font.getSize() ) );
                }
            } );

            JPanel propertyPanel = new JPanel( new GridBagLayout() );
            propertyPanel.setBorder( new TitledBorder( "Список компонентов интерфейса" ) );
            propertyPanel.add( BGSwingUtilites.wrapScrollPane( componentList, 600, 300 ), new GridBagConstraints(-1, 0, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            return propertyPanel;
        }

        private JPanel getConfigPanel()
        {
            fontList.setCellRenderer( new FontListCellRenderer() );

            for( Font font : graphicsEnvironment.getAllFonts() )
            {
                // Each system font is shown at size 12 in its own style until a filter rebuilds
                // the list.
                fontListModel.addElement( font.deriveFont( font.getStyle(), 12f ) );
            }

            JPanel jPanel = new JPanel( new GridBagLayout() );
            jPanel.setBorder( new TitledBorder( "Шрифт" ) );
            jPanel.add( getTopPanel(), new GridBagConstraints(0, -1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            jPanel.add( BGSwingUtilites.wrapScrollPane( fontList, 500, 300 ), new GridBagConstraints(0, -1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            jPanel.add( getButtonPanel(), new GridBagConstraints(0, -1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            return jPanel;
        }

        private JPanel getTopPanel()
        {
            fontSize.setHorizontalAlignment( JTextField.CENTER );
            // фильтр по стилю
            styleComboBox.addItem( new KeyValue( "all", "Любой" ) );
            // Style keys are the numeric Font constants as strings, with bold plus italic as 3, or
            // "all" for any style.
            styleComboBox.addItem( new KeyValue( String.valueOf( Font.PLAIN ), "plain" ) );
            styleComboBox.addItem( new KeyValue( String.valueOf( Font.BOLD ), "bold" ) );
            styleComboBox.addItem( new KeyValue( String.valueOf( Font.ITALIC ), "italic" ) );
            styleComboBox.addItem( new KeyValue( String.valueOf( Font.BOLD + Font.ITALIC ), "bold + italic" ) );
            // Only SELECTED events trigger the filter, so one change rebuilds the list once rather
            // than also on the deselect event.
            styleComboBox.addItemListener( itemEvent -> {
                if( itemEvent.getStateChange() == ItemEvent.SELECTED )
                    applyFilter();
            } );
            // фильтр по семейству
            familyComboBox.addItem( new KeyValue( "all", "Любое" ) );
            // One entry per installed family, with the family name used as both key and label.
            for( String name : graphicsEnvironment.getAvailableFontFamilyNames() )
            {
                familyComboBox.addItem( new KeyValue( name, name ) );
            }
            familyComboBox.addItemListener( itemEvent -> {
                if( itemEvent.getStateChange() == ItemEvent.SELECTED )
                    applyFilter();
            } );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( new JLabel( "Семейство: " ), new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
            panel.add( familyComboBox, new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

            panel.add( new JLabel( "Стиль: " ), new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
            panel.add( styleComboBox, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

            panel.add( new JLabel( "Размер: " ), new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
            panel.add( fontSize, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
            return panel;
        }

        private void applyFilter()
        {
            // Rebuilds the list from all system fonts that pass both filters. For example, family
            // "Serif", style key "1" and size text "14" list the bold Serif fonts at size 14.
            // Empty or non-numeric size text falls back to 12.
            fontListModel.removeAllElements();
            String family = ( (KeyValue)familyComboBox.getSelectedItem() ).getKey();
            String style = ( (KeyValue)styleComboBox.getSelectedItem() ).getKey();
            for( Font font : graphicsEnvironment.getAllFonts() )
            {
                if( ( "all".equals( family ) || font.getFamily().equals( family ) ) && ( "all".equals( style ) || font.getStyle() == Utils.parseInt( style ) ) )
                {
                    int size = Utils.parseInt( fontSize.getText(), 12 );
                    // A new Font is made from the name and style with the size from the field.
                    font = new Font( font.getName(), font.getStyle(), size );
                    fontListModel.addElement( font );
                }
            }
        }

        private JPanel getButtonPanel()
        {
            JButton defaultButton = new JButton( "По умолчанию" );
            defaultButton.addActionListener( actionEvent -> {
                // Puts back the frame's default font for the selected key, whereas "Восстановить"
                // puts back the font from when the dialog opened.
                String componentKey = componentList.getSelectedValue();
                UIManager.put( componentKey, BGClientBase.getFrame().getDefaultUIFontMap().get( componentKey ) );
                updateComponentTreeUI();
            } );

            JButton resetButton = new JButton( "Восстановить" );
            resetButton.addActionListener( actionEvent -> {
                String componentKey = componentList.getSelectedValue();
                UIManager.put( componentKey, fonts.get( componentKey ) );
                updateComponentTreeUI();
            } );

            JButton setButton = new JButton( "Установить" );
            // Builds one FontUIResource from the selected sample's font name, the style combo's
            // key and the size field, and assigns it to every selected key.
            setButton.addActionListener( actionEvent -> {
                // выбранный шрифт
                Font selectedFont = fontList.getSelectedValue();
                // выбранные компоненты интерфейса
                for( String componentKey : componentList.getSelectedValuesList() )
                {
                    FontUIResource fontUIResource = new FontUIResource( selectedFont.getFontName(),
                            Utils.parseInt( ( (KeyValue)styleComboBox.getSelectedItem() ).getKey() ),
                            Utils.parseInt( fontSize.getText() ) );
                    UIManager.put( componentKey, fontUIResource);
                }
                updateComponentTreeUI();
            } );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( defaultButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( resetButton, new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( setButton, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            return panel;
        }

        private void updateComponentTreeUI()
        {
            // Refreshes both the main frame and the component four levels above the dialog panel,
            // so the dialog itself redraws in the new fonts.
            SwingUtilities.updateComponentTreeUI( BGClient.getFrame() );
            SwingUtilities.updateComponentTreeUI( panel.getParent().getParent().getParent().getParent() );
            componentList.invalidate();
            componentList.repaint();
        }

        @Override
        public boolean doApply() throws Exception
        {
            // Compares each listed key's current font with the frame's default map, and writes
            // only the keys that differ as objects holding key, name, style and size, for example
            // {"key":"Label.font","name":"Dialog","style":1,"size":14}. The whole array replaces
            // the earlier "client.ui.fonts" value, so fonts set back to their defaults drop out.
            Map<String, FontUIResource> defaultFontMap = BGClientBase.getFrame().getDefaultUIFontMap();

            JSONArray customFontArray = new JSONArray();

            for( int i = 0; i < componentListModel.getSize(); i++ )
            {
                String key = componentListModel.get( i );
                Font font = UIManager.getDefaults().getFont( key );
                if( !defaultFontMap.get(  key ).equals( font ) )
                {
                    // изменен
                    JSONObject json = new JSONObject();
                    json.put( "key", key );
                    json.put( "name", font.getName() );
                    json.put( "style", font.getStyle() );
                    json.put( "size", font.getSize() );
                    customFontArray.put( json );
                }
            }
            ClientSetup.getInstance().getUserConfig().set( "client.ui.fonts", customFontArray.toString() );
            ClientSetup.getInstance().saveUserConfig();

            return true;
        }
    }

    /**
     * Рендерер списка ключей шрифтов.
     *
     */
    class ComponentFontListCellRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            // The superclass sets the selection colours, and then the font and text are replaced.
            Component component = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            String key = (String)value;
            Font font = UIManager.getDefaults().getFont( key );
            component.setFont( font );
            // Turns the bold and italic flags into one of four style names for the cell text.
            String strStyle = font.isBold() ? ( font.isItalic() ? "bolditalic" : "bold" ) : ( font.isItalic() ? "italic" : "plain" );
            String strFont = "[family=" + font.getFamily() + ", name=" + font.getName() + ", style=" + strStyle + ", size=" + font.getSize() + "]";
            ( (JLabel)component ).setText( key + " " + strFont);
            return component;
        }
    }

    /**
     * Рендерер списка шрифтов.
     *
     */
    class FontListCellRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            // Each font in the list is drawn in itself, so the cell shows a sample along with its
            // family, name, style and size.
            Font font = (Font)value;
            JLabel label = (JLabel)super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            label.setFont( font );
            String strStyle = font.isBold() ? ( font.isItalic() ? "bolditalic" : "bold" ) : ( font.isItalic() ? "italic" : "plain" );
            label.setText( "Шрифт [family=" + font.getFamily() + ", name=" + font.getName() + ", style=" + strStyle + ", size=" + font.getSize() + "]" );
            return label;
        }
    }
}
