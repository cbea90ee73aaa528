/*
 * Reports that a voice log was processed: which voice device it came from, how many lines were
 * read and the number-converter setting used. The full constructor passes -1 as the contract id. A
 * public no-argument constructor and a setter for each field let a serializer rebuild the event.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событие загрузки разговоров
 */
@XmlRootElement
public class VoiceLogProcessedEvent
	extends Event
{
	private int voiceDeviceId;

	private int lineCount;
	private String numberConverters;

	public VoiceLogProcessedEvent( int moduleId, int voiceDeviceId, int lineCount, String numberConverters )
	{
		super( moduleId, -1, 0 );

		this.voiceDeviceId = voiceDeviceId;
		this.lineCount = lineCount;
		this.numberConverters = numberConverters;
	}

	public VoiceLogProcessedEvent()
	{
		super();
	}

	public int getVoiceDeviceId()
	{
		return voiceDeviceId;
	}

	public int getLineCount()
	{
		return lineCount;
	}

	public void setVoiceDeviceId( int voiceDeviceId )
	{
		this.voiceDeviceId = voiceDeviceId;
	}

	public void setLineCount( int lineCount )
	{
		this.lineCount = lineCount;
	}

	public String getNumberConverters()
	{
		return numberConverters;
	}

	public void setNumberConverters( String numberConverters )
	{
		this.numberConverters = numberConverters;
	}
}
