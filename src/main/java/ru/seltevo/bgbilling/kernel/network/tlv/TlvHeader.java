package ru.seltevo.bgbilling.kernel.network.tlv;

/**
 * Заголовок TLV: тип и длина значения (без заголовка), прочитанные из буфера.
 */
public class TlvHeader
{
	public int type;
	public int length;

	@Override
	public String toString()
	{
		return "type = " + type + "; length = " + length;
	}
}
