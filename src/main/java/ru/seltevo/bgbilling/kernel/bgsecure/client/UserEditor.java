package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Редактор пользователя: логин, имя, e-mail, пароль, статус, роль и описание. Закрывается
 * (скрывается) по "Ок" после сохранения или по "Отмена"; нажатую кнопку возвращает
 * {@link #getLastActionCommand()}.
 */
public class UserEditor
    extends BGUPanel
{
    private static final IdTitle NO_ROLE = new IdTitle( -1, "<не установлена>" );

    private User user;
    private String lastActionCommand;

    private JTextField login = new JTextField();
    private JTextField name = new JTextField();
    private JTextField email = new JTextField();
    private JPasswordField password1 = new JPasswordField();
    private JPasswordField password2 = new JPasswordField();
    private BGUComboBox<IdTitle> status = new BGUComboBox<>();
    private BGUComboBox<IdTitle> role = new BGUComboBox<>();
    private JCheckBox needChangePassword = new JCheckBox( "Сменить пароль при следующем входе" );
    private JCheckBox disableSavePassword = new JCheckBox( "Запретить сохранять пароль в клиенте" );
    private JTextArea description = new JTextArea( 3, 20 );
    private JLabel idLabel = new JLabel();
    // скрытие пунктов меню - у сохранённого пользователя
    private MenuRestrictPanel menuRestrict = new MenuRestrictPanel( false );

    public UserEditor( ClientContext context )
    {
        super( context );
        // actions and components are built at once, so "refresh" can be called right after
        // construction
        build();
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        status.setData( Arrays.asList( new IdTitle( User.STATUS_ENABLE, "Работает" ), new IdTitle( User.STATUS_DISABLE, "Заблокирован" ) ) );
        description.setLineWrap( true );
        description.setWrapStyleWord( true );

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        okCancel.addActionListener( e -> stopEdit( e.getActionCommand() ) );

        setLayout( new GridBagLayout() );

        int y = 0;
        add( new JLabel( "ID:" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        add( idLabel, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( new JLabel( "Логин:" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        add( login, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( new JLabel( "Полное имя:" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        add( name, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( new JLabel( "E-mail:" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        add( email, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( new JLabel( "Пароль:" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        add( password1, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( new JLabel( "Пароль (повтор):" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        add( password2, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( needChangePassword, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( disableSavePassword, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( new JLabel( "Статус:" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        add( status, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( new JLabel( "Роль:" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        add( role, new GridBagConstraints( 1, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( new JLabel( "Описание:" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        add( new JScrollPane( description ), new GridBagConstraints( 1, y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( okCancel, new GridBagConstraints( 0, y++, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( menuRestrict, new GridBagConstraints( 2, 0, 1, y, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    @Override
    protected void initActions()
    {
        // Перечитывает редактируемого пользователя с сервера.
        new BGActionRefresh( e -> {
            if( user != null && user.getId() > 0 )
            {
                setUser( user );
            }
        } );
    }

    /**
     * Список ролей для выбора; первым идёт пункт "не установлена" (id -1).
     */
    public void setRoleItems( List<RoleItem> roleItems )
    {
        IdTitle selected = role.getSelectedItem();

        List<IdTitle> items = new ArrayList<>();
        items.add( NO_ROLE );
        if( roleItems != null )
        {
            items.addAll( roleItems );
        }
        role.setData( items );
        role.setSelectedItem( selected != null ? selected : NO_ROLE );
    }

    /**
     * Открывает пользователя на редактирование. Существующий (id > 0) перечитывается с сервера, чтобы
     * получить конфигурацию и пароль; новый (id <= 0) берётся как есть.
     */
    public void setUser( User user )
        throws Exception
    {
        if( user.getId() > 0 )
        {
            user = getContext().getWebService( UserService.class ).getUser( user.getId() );
        }

        this.user = user;
        this.lastActionCommand = null;

        idLabel.setText( user.getId() > 0 ? String.valueOf( user.getId() ) : "новый" );
        login.setText( Utils.maskNull( user.getLogin() ) );
        name.setText( Utils.maskNull( user.getName() ) );
        email.setText( Utils.maskNull( user.getEmail() ) );
        description.setText( Utils.maskNull( user.getDescription() ) );
        password1.setText( "" );
        password2.setText( "" );
        needChangePassword.setSelected( user.isNeedChangePassword() );
        disableSavePassword.setSelected( user.isDisableSavePassword() );
        status.setSelectedItem( user.getStatus() );
        role.setSelectedItem( user.getRoleId() );
        if( role.getSelectedItem() == null || role.getSelectedItem().getId() != user.getRoleId() )
        {
            role.setSelectedItem( NO_ROLE );
        }
        menuRestrict.setUserOrGroupId( user.getId() );
        menuRestrict.setVisible( user.getId() > 0 );
        if( user.getId() > 0 )
        {
            menuRestrict.setData();
        }

        setVisible( true );
    }

    /**
     * Команда последней нажатой кнопки ("ok" или "cancel").
     */
    public String getLastActionCommand()
    {
        return lastActionCommand;
    }

    private void stopEdit( String command )
    {
        if( "ok".equals( command ) )
        {
            if( !save() )
            {
                return;
            }
        }

        lastActionCommand = command;
        setVisible( false );
    }

    private boolean save()
    {
        String loginValue = login.getText().trim();
        String nameValue = name.getText().trim();
        String pswd1 = new String( password1.getPassword() );
        String pswd2 = new String( password2.getPassword() );

        if( Utils.isBlankString( loginValue ) )
        {
            ClientUtils.showErrorMessageDialog( "Введите логин пользователя!" );
            return false;
        }
        if( Utils.isBlankString( nameValue ) )
        {
            ClientUtils.showErrorMessageDialog( "Введите имя пользователя!" );
            return false;
        }
        if( !pswd1.equals( pswd2 ) )
        {
            ClientUtils.showErrorMessageDialog( "Пароли не совпадают!" );
            return false;
        }
        // у нового пользователя пароль обязателен, у существующего пустое поле оставляет прежний
        if( pswd1.isEmpty() && (user.getId() <= 0 || Utils.isBlankString( user.getPassword() )) )
        {
            ClientUtils.showErrorMessageDialog( "Введите пароль!" );
            return false;
        }

        user.setLogin( loginValue );
        user.setName( nameValue );
        user.setTitle( nameValue );
        user.setEmail( email.getText().trim() );
        user.setDescription( description.getText() );
        if( !pswd1.isEmpty() )
        {
            user.setPasswordPlainText( pswd1 );
        }
        user.setNeedChangePassword( needChangePassword.isSelected() );
        user.setDisableSavePassword( disableSavePassword.isSelected() );
        user.setStatus( status.getSelectedItem() != null ? status.getSelectedItem().getId() : User.STATUS_ENABLE );
        user.setRoleId( role.getSelectedItem() != null ? role.getSelectedItem().getId() : -1 );
        if( user.getConfig() == null )
        {
            user.setConfig( "" );
        }

        try
        {
            getContext().getWebService( UserService.class ).updateUser( user, new ArrayList<>() );
            if( user.getId() > 0 )
            {
                menuRestrict.updateData();
            }
            return true;
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
            return false;
        }
    }
}
