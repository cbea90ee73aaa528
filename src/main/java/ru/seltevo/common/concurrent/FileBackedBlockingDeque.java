/*
 * Keeps a bounded blocking deque in memory and mirrors it, in order, as a Java serialization
 * stream in a file, so the contents survive a restart. The constructor reads any elements left in
 * the file, recreates the file and writes those elements back. After that, each insert or removal
 * at either end rewrites part of the file and updates two parallel lists of start and end offsets,
 * one pair per element. The offsets, the in-memory queue and count must stay in step. The link and
 * unlink hooks of the base class signal its notEmpty and notFull conditions.
 */
package ru.seltevo.common.concurrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.util.AbstractBlockingDeque;

/**
 * Обертка для обеспечения устойчивости Deque.
 * 
 * @param <E>
 *            тип элемента
 */
public class FileBackedBlockingDeque<E> extends AbstractBlockingDeque<E> {
	/**
	 * Opened in "rwd" mode, so each content write reaches the device before it returns; out,
	 * channel and this object share one file descriptor and therefore one file position.
	 */
	private final RandomAccessFile file;
	private FileChannel channel;
	private final ObjectOutputStream out;
	/**
	 * Offset just past the serialization stream header; element data always starts here, and
	 * prepends and head removals move bytes back to this point.
	 */
	private final long initialPosition;
	private final ArrayDeque<E> queue;

	/**
	 * A mutable boxed offset, so the shift loops can adjust every stored position in place.
	 */
	class FilePointer {
		public long value;

		public FilePointer(long value) {
			this.value = value;
		}
	}

	/**
	 * Позиции маркирующие начало сериализованного элемента по порядку от head'а к tail'у.
	 */
	protected final ArrayDeque<FilePointer> filePointers;

	/**
	 * Позиции маркирующие конец сериализованного элемента по порядку от head'а к tail'у.
	 */
	protected final ArrayDeque<FilePointer> endFilePointers;

	@SuppressWarnings({ "unchecked" })
	public FileBackedBlockingDeque(File file, int capacity) throws BGException {
		super(capacity);
		queue = new ArrayDeque<E>();
		count = 0;
		filePointers = new ArrayDeque<FilePointer>();
		endFilePointers = new ArrayDeque<FilePointer>();
		try {
			// создаем если нет
			file.getParentFile().mkdirs();
			List<E> oldList = Collections.emptyList();
			try {
				oldList = extractFromFile(file);
			} catch (Exception ex) {
				BGLogger.error(ex);
			}
			// Whatever was read, the file is recreated from scratch, so an unreadable tail is
			// dropped and the surviving elements are rewritten with fresh offsets.
			file.delete();
			file.createNewFile();
			this.file = new RandomAccessFile(file, "rwd");
			out = new ObjectOutputStream(new FileOutputStream(this.file.getFD()));
			out.flush(); // что бы был стрим header'а
			initialPosition = this.file.getFilePointer();
			// Restored elements bypass the capacity check in linkLast and send no signal.
			for (E e : oldList) {
				insertLast(e, false);
			}
			channel = this.file.getChannel();
		} catch (Exception e) {
			throw new BGException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private List<E> extractFromFile(File file) throws ClassNotFoundException, IOException {
		List<E> result = new ArrayList<E>();
		if (!file.exists())
			return result;
		RandomAccessFile raFile = new RandomAccessFile(file, "r");
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(raFile.getFD()));
			Object o;
			try {
				// Reading stops at end of file or at the first null element. An element whose
				// class cannot be loaded has been read past when the exception comes, so it is
				// skipped and the following elements are kept.
				while (true) {
					try {
						if ((o = in.readObject()) == null)
							break;
						result.add((E) o);
					} catch (ClassNotFoundException ex) {
						BGLogger.error(ex);
					}
				}
			} catch (IOException ex) {
				// EOF
			}
		} catch (IOException ex) {
			BGLogger.error(ex);
		}
		raFile.close();
		return result;
	}

	@Override
	public Iterator<E> iterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<E> descendingIterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeFirstOccurrence(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeLastOccurrence(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected E first() {
		return queue.peekFirst();
	}

	/**
	 * Scratch buffer reused for moving element bytes; it starts at 128 KiB and is replaced by a
	 * larger one when the bytes to move exceed its capacity.
	 */
	private ByteBuffer byteBuffer = ByteBuffer.allocate(128 * 1024);

	@Override
	protected boolean linkFirst(E e, boolean signal) {
		if (count >= capacity)
			return false;

		try {
			final long initialPosition = this.initialPosition;
			final long count;
			final long position;
			// With no elements nothing needs to move, so zero bytes are read into the buffer.
			if (this.count == 0) {
				position = initialPosition;
				count = 0;
			} else {
				position = filePointers.peekFirst().value;
				// This local count is a byte length and shadows the element counter.
				count = endFilePointers.peekLast().value - position;
			}

			file.seek(initialPosition); // на всякий случай, под lock не будет ошибок
			if (byteBuffer.capacity() < count)
				byteBuffer = ByteBuffer.allocate((int) count);
			byteBuffer.clear();
			channel.read(byteBuffer, position);
			byteBuffer.flip();
			// Moves the shared file position back to the head, so ObjectOutputStream writes the
			// new element there.
			channel.position(initialPosition);

			out.writeObject(e);

			// Reset clears the stream's handle table, so each element is serialized self-contained
			// and its bytes can be moved or cut without breaking back-references to earlier
			// objects.
			out.reset();
			out.flush();

			final long position2 = file.getFilePointer();
			final long count2 = position2 - initialPosition;
			// The channel write continues from the shared position, which is now position2,
			// directly after the new element.
			channel.write(byteBuffer);

			for (FilePointer filePointer : filePointers) {
				filePointer.value += count2;
			}
			for (FilePointer filePointer : endFilePointers) {
				filePointer.value += count2;
			}

			filePointers.addFirst(new FilePointer(initialPosition));
			endFilePointers.addFirst(new FilePointer(position2));
			queue.addFirst(e);
			++this.count;
			if (signal) // выполняется в пределах другого lock
				notEmpty.signal();

			return true;
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	protected boolean linkLast(E e, boolean signal) {
		if (count >= capacity)
			return false;
		insertLast(e, signal);
		return true;
	}

	private void insertLast(E e, boolean signal) {
		try {
			// маркируем начало сериализованного элемента
			filePointers.add(new FilePointer(file.getFilePointer()));
			out.writeObject(e);
			// сбрасываем по возможности кэш обоих стримов
			// что бы не допустить рассинхронизации состояния
			// внутреннего кеша сериализации/десериализации
			out.reset();
			out.flush();
			// маркируем конец сериализованного элемента
			endFilePointers.add(new FilePointer(file.getFilePointer()));

			queue.offer(e);
			++count;

			if (signal) // выполняется в пределах другого lock
				notEmpty.signal();

		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	protected E unlinkFirst() {
		if (count == 0)
			return null;

		try {
			final long position = endFilePointers.peekFirst().value;
			final long count = endFilePointers.peekLast().value - position;
			file.seek(initialPosition); // на всякий случай, под lock не будет ошибок
			if (byteBuffer.capacity() < count)
				byteBuffer = ByteBuffer.allocate((int) count);
			byteBuffer.clear();
			channel.read(byteBuffer, position);
			byteBuffer.flip();
			channel.position(initialPosition);
			channel.write(byteBuffer);
			// Truncation drops the stale copy left beyond the moved bytes.
			file.setLength(count + initialPosition);

			final E e = queue.pollFirst();

			filePointers.pollFirst();
			endFilePointers.pollFirst();
			// корректируем все последующие на смещение равное сдвигу последнего сериализованного элемента
			for (FilePointer filePointer : filePointers) {
				filePointer.value -= position - initialPosition;
			}
			for (FilePointer filePointer : endFilePointers) {
				filePointer.value -= position - initialPosition;
			}
			--this.count;

			notFull.signal();

			return e;
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}

	}

	@Override
	protected E unlinkLast() {
		try {
			long position = filePointers.removeLast().value;
			endFilePointers.removeLast();
			file.seek(position);
			file.setLength(position);
			final E e = queue.pollLast();
			--count;

			notFull.signal();

			return e;
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public E peekFirst() {
		// Reads only the in-memory copy, under the base lock so it never sees a half-finished
		// update.
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.peekFirst();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E peekLast() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.peekLast();
		} finally {
			lock.unlock();
		}
	}

	public static void main(String[] args) throws BGException {
		// Starting from an empty file, push prepends, so the polls print 3, 2 and 1, then null
		// once the deque is empty.
		BlockingDeque<Integer> deque = new FileBackedBlockingDeque<Integer>(new File("data/back/inetServDatabase.queue"), 100);
		deque.push(1);
		deque.push(2);
		deque.push(3);
		System.out.println(deque.poll());
		System.out.println(deque.poll());
		System.out.println(deque.poll());
		System.out.println(deque.poll());
	}
}
