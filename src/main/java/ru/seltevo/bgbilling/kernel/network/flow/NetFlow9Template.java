package ru.seltevo.bgbilling.kernel.network.flow;

/**
 * Шаблон NetFlow v9 (RFC 3954): список полей записи данных. Для известных полей вычисляются
 * смещения в записи; флаги natLog/hslNatLog/seNatLog определяют вид NAT-лога, который несёт шаблон.
 */
public class NetFlow9Template
{
	/**
	 * Поле шаблона.
	 */
	public static class Item
	{
		/** Тип поля. */
		public int type;
		/** Смещение от начала записи. */
		public int offset;
		/** Длина поля, байт. */
		public int length;
		/** Поле есть в шаблоне. */
		public boolean init;

		public Item( int type, int length )
		{
			this.type = type;
			this.length = length;
		}

		void set( int offset, int length )
		{
			this.offset = offset;
			this.length = length;
			this.init = true;
		}
	}

	public static final int PROTOCOL = 4;
	public static final int L4_SRC_PORT = 7;
	public static final int IPV4_SRC_ADDR = 8;
	public static final int L4_DST_PORT = 11;
	public static final int IPV4_DST_ADDR = 12;
	public static final int POST_NAT_SRC_IPV4_ADDR = 225;
	public static final int POST_NAT_DST_IPV4_ADDR = 226;
	public static final int POST_NAPT_SRC_PORT = 227;
	public static final int POST_NAPT_DST_PORT = 228;
	public static final int NAT_EVENT = 230;
	public static final int INGRESS_VRF_ID = 234;
	public static final int OBSERVATION_TIME_MILLISECONDS = 323;
	public static final int PORT_RANGE_START = 361;
	public static final int PORT_RANGE_END = 362;

	/** Код источника пакета (source id заголовка). */
	public final int sourceId;
	public final int templateId;
	/** Типы полей в порядке следования. */
	public final int[] types;
	/** Длины полей в порядке следования. */
	public final int[] lengths;
	/** Длина записи данных. */
	public final int recordLength;

	public final Item ip4SrcAddressItem = new Item( IPV4_SRC_ADDR, 4 );
	public final Item ip4DstAddressItem = new Item( IPV4_DST_ADDR, 4 );
	public final Item l4SrcPortItem = new Item( L4_SRC_PORT, 2 );
	public final Item l4DstPortItem = new Item( L4_DST_PORT, 2 );
	public final Item protocolItem = new Item( PROTOCOL, 1 );

	public final Item hslNatLogFieldEvent = new Item( NAT_EVENT, 1 );
	public final Item hslNatLogFieldTranslatedSourceIpv4Addr = new Item( POST_NAT_SRC_IPV4_ADDR, 4 );
	public final Item hslNatLogFieldTranslatedDestinationIPv4Addr = new Item( POST_NAT_DST_IPV4_ADDR, 4 );
	public final Item hslNatLogFieldTranslatedSourcePort = new Item( POST_NAPT_SRC_PORT, 2 );
	public final Item hslNatLogFieldTranslatedDestinationPort = new Item( POST_NAPT_DST_PORT, 2 );
	public final Item hslNatLogFieldVrfId = new Item( INGRESS_VRF_ID, 4 );
	public final Item hslNatLogFieldTimestamp = new Item( OBSERVATION_TIME_MILLISECONDS, 8 );
	public final Item portRangeStartItem = new Item( PORT_RANGE_START, 2 );
	public final Item portRangeEndItem = new Item( PORT_RANGE_END, 2 );

	/** Шаблон несёт события трансляций NAT (без отметки времени события). */
	public boolean natLog;
	/** Шаблон несёт события трансляций NAT высокоскоростного журнала (HSL) с отметкой времени. */
	public boolean hslNatLog;
	/** Шаблон несёт события выделения блоков портов NAT. */
	public boolean seNatLog;

	public NetFlow9Template( int sourceId, int templateId, int[] types, int[] lengths )
	{
		this.sourceId = sourceId;
		this.templateId = templateId;
		this.types = types;
		this.lengths = lengths;

		Item[] items = { ip4SrcAddressItem, ip4DstAddressItem, l4SrcPortItem, l4DstPortItem, protocolItem,
			hslNatLogFieldEvent, hslNatLogFieldTranslatedSourceIpv4Addr, hslNatLogFieldTranslatedDestinationIPv4Addr,
			hslNatLogFieldTranslatedSourcePort, hslNatLogFieldTranslatedDestinationPort, hslNatLogFieldVrfId,
			hslNatLogFieldTimestamp, portRangeStartItem, portRangeEndItem };

		int offset = 0;
		for( int i = 0; i < types.length; i++ )
		{
			for( Item item : items )
			{
				if( item.type == types[i] && !item.init )
				{
					item.set( offset, lengths[i] );
					break;
				}
			}
			offset += lengths[i];
		}
		this.recordLength = offset;

		boolean translation = hslNatLogFieldEvent.init && hslNatLogFieldTranslatedSourceIpv4Addr.init;
		this.seNatLog = translation && portRangeStartItem.init;
		this.hslNatLog = translation && !seNatLog && hslNatLogFieldTimestamp.init;
		this.natLog = translation && !seNatLog && !hslNatLog;
	}
}
