package ru.seltevo.bgbilling.kernel.network.tlv;

import java.nio.ByteBuffer;

/**
 * Значение TLV: описание (info), данные и распакованное значение.
 *
 * @param <I> описание TLV
 * @param <V> тип значения
 */
public abstract class Tlv<I extends TlvInfo<?, V, ?>, V>
{
	public final I info;

	/** Данные значения (position=0, limit=длина). */
	protected ByteBuffer data;

	/** Распакованное значение (лениво). */
	protected V value;

	protected Tlv( I info, ByteBuffer data )
	{
		this.info = info;
		this.data = data;
	}

	protected Tlv( I info, V value )
	{
		this.info = info;
		this.value = value;
	}

	public I getInfo()
	{
		return info;
	}

	public V getValue()
	{
		if( value == null && data != null && info != null )
		{
			value = info.unwrapValue( data.duplicate() );
		}
		return value;
	}

	public void setValue( V value )
	{
		this.value = value;
		this.data = null;
	}

	/**
	 * Данные значения (копия позиции), упаковываются из value при необходимости.
	 */
	public ByteBuffer getData()
	{
		if( data == null )
		{
			data = value != null && info != null ? info.wrapValue( value ) : ByteBuffer.allocate( 0 );
			data.clear();
		}
		return data.duplicate();
	}

	public byte[] getDataAsByteArray()
	{
		ByteBuffer bb = getData();
		byte[] result = new byte[bb.remaining()];
		bb.get( result );
		return result;
	}

	@Override
	public String toString()
	{
		return info != null ? info.name + "=" + info.valueToString( this ) : String.valueOf( getValue() );
	}
}
