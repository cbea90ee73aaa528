package ru.seltevo.bgbilling.kernel.event.publish.common.bean;

import org.json.JSONObject;

import ru.seltevo.common.model.IdTitle;

/**
 * Внешний сервер MQ для публикации событий. Параметры подключения хранятся в поле data (JSON).
 */
public class MQServer
    extends IdTitle
{
    private String url;
    private String userName;
    private String userPassword;

    public String getUrl()
    {
        return url;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public String getUserPassword()
    {
        return userPassword;
    }

    public void setUserPassword( String userPassword )
    {
        this.userPassword = userPassword;
    }

    /**
     * Заполнение параметров из JSON, сохранённого в БД.
     */
    public void setData( String data )
    {
        JSONObject json = new JSONObject( data == null || data.isEmpty() ? "{}" : data );
        url = json.optString( "url", null );
        userName = json.optString( "userName", null );
        userPassword = json.optString( "userPassword", null );
    }

    /**
     * Параметры для сохранения в БД.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        json.put( "url", url );
        json.put( "userName", userName );
        json.put( "userPassword", userPassword );
        return json;
    }
}
