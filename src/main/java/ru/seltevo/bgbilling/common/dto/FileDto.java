package ru.seltevo.bgbilling.common.dto;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Файл для передачи клиенту: имя, MIME-тип и содержимое в Base64.
 */
@XmlType(name = "fileDto")
public class FileDto
{
	private String fileName;
	private String contentType;
	private String data;

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName( String fileName )
	{
		this.fileName = fileName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType( String contentType )
	{
		this.contentType = contentType;
	}

	/**
	 * Содержимое файла в Base64.
	 */
	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
