/*
 * Log entry of a global script with a date, a title and a data text; its setters return the entry
 * itself so calls chain, and JAXB annotations map date and title as XML attributes.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

public class GlobalScriptLog {
	private Date date;
	private String title;
	private String data;
	
	public String getData() {
		return data;
	}
	
	public GlobalScriptLog setData(String data) {
		this.data = data;
		return this;
	}

	@XmlAttribute
    public Date getDate() {
		return date;
	}
	
	public GlobalScriptLog setDate(Date time) {
		this.date = time;
		return this;
	}
	
	@XmlAttribute
	public String getTitle() {
		return title;
	}

	public GlobalScriptLog setTitle(String title) {
		this.title = title;
		return this;
	}
}
