/*
 * Base of all events, serialised by JAXB through its fields. It records the module, plugin,
 * contract and user of an event and its creation time in milliseconds. prepareMessage copies the
 * module, plugin, contract and super-contract IDs onto a JMS message as int properties. The value
 * -1 marks "no module", "no plugin" and "global contract", and toString shows these as words
 * before the text that subclasses append through the toString(StringBuilder) hook.
 */
package ru.seltevo.bgbilling.kernel.event.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.jms.JMSException;
import javax.jms.Message;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.SerialUtils;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Event extends BGLogger implements Serializable
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(Event.class);

    @XmlAttribute(name = "ts")
	private final long timestamp;

    @XmlAttribute	
	private final int moduleId;

    @XmlAttribute
	private final int pluginId;

    @XmlAttribute(name = "cid")
	private final int contractId;

    /**
     * Final and initialised at its declaration, so every instance reports -1 here and in
     * prepareMessage.
     */
    @XmlAttribute(name = "scid")
	private final int superContractId = -1;
	
	@XmlAttribute
	private final int userId;

	/**
	 * NO_MODULE, NO_PLUGIN and CONTRACT_GLOBAL are the -1 markers that toString compares against.
	 */
	protected static int NO_MODULE = -1;
	
	protected static int NO_PLUGIN = -1;
	
	protected static int CONTRACT_GLOBAL = -1;

    /**
     * Transient, so it is not serialised; it stays null until setMessageID is called.
     */
    transient String messageID;
	
	@XmlAttribute(name = "lg")
	private boolean logFunctionProcess = true;
	
	@XmlAttribute
	private String source;
	
	/**
	 * A no-argument constructor, which JAXB instantiation requires; the timestamp and every ID
	 * start at -1.
	 */
	protected Event()
	{
		this.timestamp = -1;
		this.moduleId = -1;
		this.pluginId = -1;
		this.contractId = -1;
    	this.userId = -1;
	}

	public Event(int moduleId, int pluginId, int contractId, int userId)
	{
	    // Wall-clock time in milliseconds since the epoch; getTime converts it only on first use.
	    this.timestamp = System.currentTimeMillis();
		this.moduleId = moduleId;
		this.pluginId = pluginId;
		this.contractId = contractId;
    	this.userId = userId;
	}

	public Event(int moduleId, int contractId, int userId)
	{
		this(moduleId, NO_PLUGIN, contractId, userId);
	}
	
	public void prepareMessage(Message message) throws JMSException
	{
		// Only these four IDs become message properties; userId, timestamp and source are not set
		// as properties.
		message.setIntProperty("moduleId", moduleId);
		message.setIntProperty("pluginId", pluginId);
		message.setIntProperty("cid", contractId);
		message.setIntProperty("scid", superContractId);
	}
	
	public int getModuleId()
	{
		return moduleId;
	}
	
	public int getContractId()
	{
		return contractId;
	}
	
	public int getSuperContractId()
	{
	    return superContractId;
	}

	public int getUserId()
    {
        return userId;
    }

	@Deprecated
    public int getTypeId()
    {
        return -1;
    }

    @Deprecated
	public Calendar getGenerateTime()
    {
	    return getTime();
    }

    transient private Calendar generateTime;

    /**
     * @return время создания события на сервере в момент создания события в
     *         формате локального таймзоны сервера
     */
    public Calendar getTime()
    {
        // Built once in the server's default time zone and cached. The field is transient, so it
        // is rebuilt after deserialisation. Callers receive the cached object itself, so changing
        // it changes later results.
        if (generateTime == null)
        {
            generateTime = new GregorianCalendar();
            generateTime.setTimeInMillis(timestamp);
        }
        
        return generateTime;
    }

    /**
     * @return кол-во миллисекунд с начала эпохи в момент создания события на сервере
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    public int getPluginId()
    {
        return pluginId;
    }
	
	public void setMessageID(String messageID)
	{
		this.messageID = messageID;
	}
	
	public String getMessageID()
	{
		return messageID;
	}

	public String getDestination(final Class<?> clazz)
	{
		// Built from the argument, not from this object's class; for example, a class named a.b.C
		// gives "BG.Event.a.b.C".
		return "BG.Event."+ clazz.getName();
	}
	
	public boolean isLogFunctionProcess()
	{
		return logFunctionProcess;
	}

	public void setLogFunctionProcess(boolean logFunctionProcess)
	{
		this.logFunctionProcess = logFunctionProcess;
	}

	protected boolean serializeAsObject()
	{
		return false;
	}


    public String getSource()
    {
        return source;
    }
    
    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * Subclasses append their own fields here; the output appears after userId and before source.
     */
    protected void toString(final StringBuilder sb)
    {
    }

    @Override
	public String toString()
    {
    	final StringBuilder result = new StringBuilder(50).append("Event[");
    	result.append(getClass().getName());
    	// For example, module 5, plugin -1 and contract -1 print as "moduleId: 5; pluginId: no;
    	// contractId: global".
    	result.append("] moduleId: ").append((moduleId != NO_MODULE) ? moduleId : "no");
        result.append("; pluginId: ").append((pluginId != NO_PLUGIN) ? pluginId : "no");
        result.append("; contractId: ").append((contractId != CONTRACT_GLOBAL) ? contractId : "global");
        result.append("; superContractId: ").append(superContractId);
        result.append("; userId: ").append(userId);

    	toString(result);

    	result.append("; source: ").append(source);
    	result.append("; timestamp: ").append(timestamp);

    	return result.toString();
	}
}
