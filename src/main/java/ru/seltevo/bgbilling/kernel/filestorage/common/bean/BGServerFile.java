package ru.seltevo.bgbilling.kernel.filestorage.common.bean;

import java.util.Date;

import org.json.JSONObject;

import ru.seltevo.common.model.Id;

/**
 * Файл, загружаемый на сервер клиентом: описание из заголовка bgbilling-file-info (JSON)
 * и пользователь, загрузивший файл.
 */
public class BGServerFile
	extends Id
{
	private String title;
	private String contentType;
	private long size;
	private Date uploadTime;
	private int userId;

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType( String contentType )
	{
		this.contentType = contentType;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize( long size )
	{
		this.size = size;
	}

	public Date getUploadTime()
	{
		return uploadTime;
	}

	public void setUploadTime( Date uploadTime )
	{
		this.uploadTime = uploadTime;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	/**
	 * Заполнение описания файла из JSON (поля id, title, contentType, size); отсутствующие поля
	 * не меняются.
	 */
	public static void fromJSON( JSONObject json, BGServerFile file )
	{
		if( json.has( "id" ) )
		{
			file.setId( json.optInt( "id" ) );
		}
		if( json.has( "title" ) )
		{
			file.setTitle( json.optString( "title" ) );
		}
		if( json.has( "contentType" ) )
		{
			file.setContentType( json.optString( "contentType" ) );
		}
		if( json.has( "size" ) )
		{
			file.setSize( json.optLong( "size" ) );
		}
		file.setUploadTime( new Date() );
	}
}
