/*
 * Describes one TLV attribute definition: its type code, name and value type, plus the child
 * definitions nested under it. The constructor indexes children once by type code, in an array or
 * a map depending on the largest code, and by lowercased name, so getChild can look them up by
 * either key. Subclasses supply reading and value conversion. readTypeLength parses a header whose
 * type and length fields have the widths given at construction.
 */
package ru.seltevo.bgbilling.kernel.network.tlv;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TlvInfo<I extends TlvInfo<I, ?, H>, V, H extends TlvHeader>
		implements Iterable<I> {
	public static final int TYPE_OCTETS = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_LONG = 3;
	public static final int TYPE_INTEGER = 4;
	public static final int TYPE_SHORT = 5;
	public static final int TYPE_BYTE = 6;
	public static final int TYPE_DOUBLE = 7;
	public static final int TYPE_FLOAT = 8;
	public static final int TYPE_TLV = 9;
	public static final int TYPE_IPADDR = 10;
	public static final int TYPE_ABINARY = 11;
	public static final int TYPE_IPV6ADDR = 20;
	public static final int TYPE_IPV6PREFIX = 21;
	enum TlvValueType {
		octets, string, integer, ipaddr, abinary
	};

	/**
	 * Byte width of the type field: 2 or 4, and any other value reads one byte.
	 */
	protected final int paramTypeLength;

	/**
	 * Byte width of the length field: 0 takes the parent's length, 2 reads a short, and any other
	 * value reads one byte.
	 */
	protected final int paramLengthLength;

	public final int type;

	public final String name;

	public final int valueType;

	protected I parent;

	protected final List<I> childrenList;

	/**
	 * Holds children indexed by type code, or is null when childrenMap is used instead.
	 */
	protected final I[] children;

	protected final Map<Integer, I> childrenMap;

	/**
	 * Keys are lowercased names, and a later child with the same name replaces an earlier one.
	 */
	protected final Map<String, I> nameChildrenMap;

	private static final TlvInfo<?, ?, ?>[] nilArray = new TlvInfo[0];

	public TlvInfo(final Class<?> clazz,
				   final int type,
				   final String name,
				   final int valueType,
				   final int paramTypeSize,
				   final int paramLengthSize,
				   final List<I> children) {
		paramTypeLength = paramTypeSize;
		paramLengthLength = paramLengthSize;
		this.type = type;
		this.name = name;
		this.valueType = valueType;

		// With no children, the empty array makes getChild(int) return null for any type through
		// its bounds check.
		if (children == null || children.size() == 0) {
			childrenList = Collections.emptyList();
			this.children = (I[]) nilArray;
			childrenMap = null;
			nameChildrenMap = Collections.emptyMap();
		} else {
			childrenList = children;
			nameChildrenMap = new HashMap<>();
			int max = 0;
			for (final I child : children) {
				nameChildrenMap.put(child.name.toLowerCase(), child);
				if (child.type > max) {
					max = child.type;
				}
			}

			// небольшие типы хранятся в массиве по индексу, остальные в карте
			if (max == 0 || max > 256) {
				this.children = null;
				childrenMap = new HashMap<>();
				for (final I child : children) {
					childrenMap.put(child.type, child);
				}
			} else {
				this.children = (I[]) Array.newInstance(clazz, max + 1);
				childrenMap = null;
				for (final I child : children) {
					this.children[child.type] = child;
				}
			}
		}
	}

	public void setParent(final I parent) {
		this.parent = parent;
	}

	public I getChild(final int type) {
		if (children != null) {
			// Out-of-range codes return null instead of throwing.
			return type >= children.length || type < 0 ? null : children[type];
		} else {
			return childrenMap.get(type);
		}
	}

	public I getChild(final String name) {
		// Lowercasing the query matches the keys built in the constructor, so lookup ignores case.
		return nameChildrenMap.get(name != null ? name.toLowerCase() : null);
	}

	@Override
	public Iterator<I> iterator() {
		return childrenList.iterator();
	}

	public abstract Tlv<?, ?> read(ByteBuffer bb, H header);

	/*
	 * Прочитать значение из буфера
	 */
	public abstract V unwrapValue(ByteBuffer bb);

	/*
	 * Упаковать значение в буфер
	 */
	public abstract ByteBuffer wrapValue(V value);

	public String valueToString(Tlv<?, V> attribute) {
		return String.valueOf(attribute.getValue());
	}

	/**
	 * Returns a view of the next length bytes and moves bb past them. If length exceeds the
	 * remaining bytes, setting the limit throws.
	 */
	protected final ByteBuffer sliceData(ByteBuffer bb, final int length) {
		// выделяем данные заданной длины
		final int limit = bb.limit();
		bb.limit(bb.position() + length);
		final ByteBuffer data = bb.slice();

		// перемещаемся за конец выделенных данных
		bb.position(bb.limit());

		// возвращаем старое ограничение на максимальное количество данных
		bb.limit(limit);

		return data;
	}

	public void readTypeLength(ByteBuffer bb,
							   H header,
							   final int parentLength,
							   final boolean headerInLength) {
		switch (paramTypeLength) {
		case 2:
			// Masking reads the short as unsigned (0..65535), while a 4-byte type stays a signed
			// int.
			header.type = bb.getShort() & 0xffff;
			break;
		case 4:
			header.type = bb.getInt();
			break;
		default:
			header.type = bb.get() & 0xff;
			break;
		}

		switch (paramLengthLength) {
		case 0:
			header.length = parentLength;
			break;
		case 2:
			header.length = bb.getShort() & 0xffff;
			break;
		default:
			header.length = bb.get() & 0xff;
			break;
		}

		// When the length counts the header itself, it is reduced to the value size. For example,
		// with 1-byte fields and length 10, the result is 8.
		if (headerInLength) {
			header.length -= paramTypeLength + paramLengthLength;
		}
	}

	@Override
	public String toString() {
		return "type = " + type + "; name = " + name + "; valueType = "
				+ valueType;
	}
}
