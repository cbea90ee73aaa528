package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import java.util.Date;
import java.util.Objects;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;

/**
 * Пользовательский шаблон кода (таблица script_custom_template): содержимое шаблона
 * подставляется в новый класс (ресурс) как есть.
 */
public class CustomTemplate
	extends GeneratorTemplate
{
	private int userId;
	private String templateData;
	private String comment;
	private String extension;
	private Date createDate;
	private Date lastModificationDate;

	@Override
	public String getExtension()
	{
		return extension;
	}

	public void setExtension( String extension )
	{
		this.extension = extension;
	}

	@Override
	public GeneratorOptions getGeneratorOptions()
	{
		GeneratorOptions options = new GeneratorOptions();
		options.setRawResourceData( templateData );
		return options;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public String getTemplateData()
	{
		return templateData;
	}

	public void setTemplateData( String templateData )
	{
		this.templateData = templateData;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate( Date createDate )
	{
		this.createDate = createDate;
	}

	public Date getLastModificationDate()
	{
		return lastModificationDate;
	}

	public void setLastModificationDate( Date lastModificationDate )
	{
		this.lastModificationDate = lastModificationDate;
	}

	/**
	 * Шаблоны равны, если совпадают код, название, содержимое, комментарий и расширение
	 * (даты и автор не учитываются).
	 */
	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !(obj instanceof CustomTemplate) )
		{
			return false;
		}
		CustomTemplate other = (CustomTemplate)obj;
		return getId() == other.getId()
			&& Objects.equals( getTitle(), other.getTitle() )
			&& Objects.equals( templateData, other.templateData )
			&& Objects.equals( comment, other.comment )
			&& Objects.equals( extension, other.extension );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( getId(), getTitle(), templateData, comment, extension );
	}
}
