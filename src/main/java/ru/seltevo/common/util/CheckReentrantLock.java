package ru.seltevo.common.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ReentrantLock с захватом, который при истечении времени ожидания бросает исключение
 * с указанием потока-владельца (для выявления взаимных блокировок).
 */
public class CheckReentrantLock
	extends ReentrantLock
{
	private static final long serialVersionUID = 1L;

	/**
	 * Захватывает блокировку, ожидая не дольше timeout.
	 * 
	 * @throws IllegalStateException если блокировка не захвачена за отведенное время
	 */
	public void tryLockEx( long timeout, TimeUnit unit )
		throws InterruptedException
	{
		if( !tryLock( timeout, unit ) )
		{
			Thread owner = getOwner();
			throw new IllegalStateException( "Lock " + this + " not acquired in " + timeout + " " + unit
				+ (owner != null ? "; owner thread: " + owner.getName() : "") );
		}
	}
}
