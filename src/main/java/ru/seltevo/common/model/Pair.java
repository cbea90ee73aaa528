package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Пара значений.
 */
public class Pair<A, B>
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private A first;
	private B second;

	public Pair()
	{
	}

	public Pair( A first, B second )
	{
		this.first = first;
		this.second = second;
	}

	public A getFirst()
	{
		return first;
	}

	public void setFirst( A first )
	{
		this.first = first;
	}

	public B getSecond()
	{
		return second;
	}

	public void setSecond( B second )
	{
		this.second = second;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( first, second );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !(obj instanceof Pair) )
		{
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>)obj;
		return Objects.equals( first, other.first ) && Objects.equals( second, other.second );
	}

	@Override
	public String toString()
	{
		return "(" + first + ", " + second + ")";
	}
}
