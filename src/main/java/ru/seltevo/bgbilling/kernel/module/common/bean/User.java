package ru.seltevo.bgbilling.kernel.module.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Calendar;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Пользователь
 */
public class User
    extends IdTitle
{
    /**
     * Показывать ли всплывающие ошибки при выполнении PermitAction.
     */
    private static final String CO_USER_ACTIONS_PERMIT_SHOW_ERRORS = "user.actions.permit.show_errors";
    
    /**
     * getStatusString treats every status other than STATUS_ENABLE as blocked, including values
     * outside these constants.
     */
    public static final int STATUS_ENABLE = 0;
    public static final int STATUS_DISABLE = 1;
    public static final int USER_SERVER = 0;

    public static final int USER_CONTRACT = -1;

    private String login;
    private String name;
    private String email;
    private String description;
    private String password;
    private boolean needChangePassword;
    private boolean disableSavePassword;
    private Calendar date;
    private int status = STATUS_ENABLE;
    private int contractPid;
    private int contractCid;
    private int menuId = -1;
    
    /**
     * Конфигурация пользователя.
     */
    private String config;
    
    private String contractTitle;
    
    /**
     * Кэш для конфигурации пользователя.
     */
    private Reference<Preferences> configSetup;
    /** идентификатор роли */
    private int roleId;

    public User() {
    }

    public User( int id, String title ) {
        this.id = id;
        this.title = title;
    }

    @XmlAttribute
    public int getRoleId() {
        return roleId;
    }

    public void setRoleId( int roleId ) {
        this.roleId = roleId;
    }

    /**
     * @return the login
     */
    @XmlAttribute
    public String getLogin() {
        return login;
    }

    /**
     * @param login the login to set
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * @return the name
     */
    @XmlAttribute
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public User setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @return the email
     */
    @XmlAttribute
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the description
     */
    @XmlAttribute
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the password
     */
    @XmlAttribute
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * Задать пароль, вызывает {@link #setPassword(String)}, вычисляя ему дайджест.
     * 
     * @param passwordPlainText пароль в виде обычного текста
     */
    public void setPasswordPlainText( String passwordPlainText ) {
        setPassword( Utils.getDigest(passwordPlainText, "utf-8") );
    }
    
    /**
     * Сравнить пароль в виде обычного текста с паролем пользователя.
     * 
     * @param passwordPlainText пароль в виде обычного текста
     * @return <code>true</code>, есди пароли совпали
     */
    public boolean equalsPasswordPlainText( String passwordPlainText ) {
        // Null input never matches. A non-null input requires the stored password to be set,
        // otherwise getPassword() is null and the call throws. The comparison ignores case, so
        // digests written in upper or lower case match.
        if( passwordPlainText == null ) {
            return false;
        }
        return getPassword().equalsIgnoreCase( Utils.getDigest(passwordPlainText, "utf-8") );    
    }
    
    /**
     * @return the needChangePassword
     */
    @XmlAttribute
    public boolean isNeedChangePassword() {
        return needChangePassword;
    }

    /**
     * @param needChangePassword the needChangePassword to set
     */
    public void setNeedChangePassword(boolean needChangePassword) {
        this.needChangePassword = needChangePassword;
    }

    /**
     * @return the disableSavePassword
     */
    @XmlAttribute
    public boolean isDisableSavePassword() {
        return disableSavePassword;
    }

    /**
     * @param disableSavePassword the disableSavePassword to set
     */
    public void setDisableSavePassword(boolean disableSavePassword) {
        this.disableSavePassword = disableSavePassword;
    }

    /**
     * @return the date
     */
    @XmlAttribute
    public Calendar getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Calendar date) {
        this.date = date;
    }

    /**
     * @return the status
     */
    @XmlAttribute
    public int getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return the contractPid
     */
    @XmlAttribute
    public int getContractPid() {
        return contractPid;
    }

    /**
     * @param contractPid the contractPid to set
     */
    public void setContractPid(int contractPid) {
        this.contractPid = contractPid;
    }

    /**
     * @return the contractCid
     */
    @XmlAttribute
    public int getContractCid() {
        return contractCid;
    }

    /**
     * @param contractCid the contractCid to set
     */
    public void setContractCid(int contractCid) {
        this.contractCid = contractCid;
    }
    
    /**
     * @return the config
     */
    @XmlElement
    public String getConfig() {
        return config;
    }

    /**
     * @param config the config to set
     */
    public void setConfig(String config) {
        this.config = config;
    }
    
    /**
     * @return the statusString
     */
    @XmlAttribute
    public String getStatusString() {
        String result = "";
        // Only STATUS_ENABLE maps to "работает". STATUS_DISABLE and any other value fall to the
        // default branch.
        switch (this.status) {
            case STATUS_ENABLE:
                result = "работает";
                break;
            default:
                result = "заблокирован";
                break;
        }
        return result;
    }

    /**
     * @return the contractTitle
     */
    @XmlAttribute
    public String getContractTitle() {
        return contractTitle;
    }

    /**
     * @param contractTitle the contractTitle to set
     */
    public void setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
    }
    
    /**
     * Возвращает конфигурацию пользователя. Для хранения используется мягкая ссылка.
     * Начальное значение создается на основе исходной строки
     */
    public Preferences getConfigSetup() {
        Preferences result;
        // The reference is read once into result, so a clear between the check and the return
        // cannot yield null.
        if( configSetup == null || (result = configSetup.get()) == null ) {
            configSetup = new SoftReference<Preferences>( result = new Preferences(config, "\n" ) );
        }
        return result;
    }
    
    /**
     * Показывать ли пользователю всплывающие ошибки в PermitAction.
     * 
     * @see #CO_USER_ACTIONS_PERMIT_SHOW_ERRORS
     */
    public boolean isShowActionsPermitErrors() {
        // A missing key defaults to 1, so errors are shown. Zero or a negative value hides them.
        return getConfigSetup().getInt( CO_USER_ACTIONS_PERMIT_SHOW_ERRORS, 1 ) > 0;
    }
    
    /**
     * Идентификатор конфигурации меню.
     */
    @XmlAttribute
    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }
}
