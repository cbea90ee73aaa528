/*
 * Sorts more values than fit in memory by keeping them in a buffer and, each time the buffer is
 * full, sorting it and serializing it to its own temporary file. Iteration merges the sorted files
 * with the sorted remainder of the buffer through MergeIter, which repeatedly takes the smallest
 * head element among per-source SubIter cursors. Each merge iterator handed out is recorded so
 * clear or close can shut its file streams before the temporary files are deleted. Adding values
 * after a flush does not touch files already written.
 */
package ru.seltevo.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.common.Utils;

/**
 * Сортировка данных по сохраниению их частей в файлах.
 */
public class FileSort<V> implements AutoCloseable, Iterable<V> {

	/**
	 * Number of buffered elements that triggers a flush to a new chunk file; the constructor
	 * raises it to at least 10000.
	 */
	private final int bufferSize;
	private final Comparator<V> comparator;

	/**
	 * Values added since the last flush; each chunk file takes a copy on disk, so this list is
	 * cleared and reused rather than replaced.
	 */
	private List<V> currentList;
	/**
	 * Lets repeated iterator calls skip re-sorting the buffer; every add or addAll resets it to
	 * false.
	 */
	private boolean currentListSorted;

	/**
	 * The constructor writes the given list, which callers sort beforehand, to a fresh temporary
	 * file at once, so the list may be cleared immediately afterwards.
	 */
	class ChunkFile {
		final File file;
		private ChunkFile(List<V> list) throws IOException {
			// The per-instance count goes into the file name prefix; a null suffix makes
			// File.createTempFile use ".tmp" in the default temporary directory.
			this.file = File.createTempFile("sort"+count+"_", null);
			writeFile(file, list);
		}
	}


	private final List<ChunkFile> chunkFileList = new ArrayList<>();
	/**
	 * Merge iterators returned by iterator(), held so clear can close their open file readers.
	 */
	private final List<MergeIter<V>> openIterators = new ArrayList<>();
	/**
	 * Shared by all instances; only used to number each sorter for its temporary file names.
	 */
	private static final AtomicLong counter = new AtomicLong();
	private final long count;

	/**
	 *
	 * @param comparator
	 * @param bufferSize минимальное число элементов в буфере, заполненных до
	 * сохранения во временный файл.
	 */
	public FileSort( Comparator<V> comparator, int bufferSize) {
		// Small values are raised, large ones kept: 500 becomes 10000, while 400_000 stays
		// 400_000.
		bufferSize = Math.max(bufferSize, 10000);

		this.comparator = comparator;
		this.bufferSize = bufferSize;

		count = counter.incrementAndGet();
		currentList = new ArrayList<>( bufferSize );
		currentListSorted = false;
	}

	/**
	 * Добавление данных.
	 * @param v значение
	 */
	public void add( final V v ) throws IOException
	{
		// The flush happens before adding, so each chunk file holds exactly bufferSize elements;
		// for example with 10000, adding 25000 values writes two files and leaves 5000 in memory.
		if( currentList.size() >= bufferSize ) {
			Collections.sort( currentList, this.comparator );
			ChunkFile chunkFile = new ChunkFile(currentList);
			chunkFileList.add(chunkFile);
			currentList.clear();
		}

		currentList.add( v );
		currentListSorted = false;
	}

	/**
	 * Добавление данных.
	 * @param col значения
	 */
	public void addAll( final Collection<V> col ) throws IOException
	{
		// Same flush rule as add, applied per element; the sorted flag is reset once after the
		// loop.
		for( V v : col ) {
			if( currentList.size() >= bufferSize ) {
				Collections.sort( currentList, this.comparator );
				ChunkFile chunkFile = new ChunkFile(currentList);
				chunkFileList.add(chunkFile);
				currentList.clear();
			}

			currentList.add( v );
		}
		currentListSorted = false;
	}

	/**
	 * Writes the elements one by one with writeObject, so every element must be Serializable;
	 * readFile must read back the same format, and both are overridable as a pair.
	 */
	protected void writeFile( final File file, final List<V> list ) throws FileNotFoundException, IOException {
		ObjectOutputStream os = new ObjectOutputStream( new BufferedOutputStream( new FileOutputStream( file ), 32*1024 ) );
		final int size = list.size();
		for( int i=0; i<size; i++) {
			os.writeObject( list.get(i) );
		}
		os.flush();
		os.close();
	}

	/**
	 * Reads objects back from a chunk file one at a time, keeping a single read-ahead value in v;
	 * null in v means nothing is buffered.
	 */
	class ObjectFileIterator implements Iterator<V>, Closeable
	{
		private final ObjectInputStream is;
		private V v;

		public ObjectFileIterator( final File file ) throws FileNotFoundException, IOException {
			is = new ObjectInputStream( new BufferedInputStream( new FileInputStream( file ), 32*1024 ) );
		}

		@Override
		public boolean hasNext() {

			// Any IOException, including the EOFException at the end of the stream, ends iteration
			// and closes the stream; a class that cannot be resolved is rethrown unchecked.
			if( v == null ) {
				try {
					v = (V) is.readObject();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				} catch (IOException ex) {
					v = null;
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}
			}

			if( v != null )
				return true;
			else
				return false;
		}

		@Override
		public V next() {
			// Returns the value buffered by hasNext without reading; calling next without hasNext
			// first returns null.
			V res = v;
			v = null;
			return res;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();

		}

		@Override
		public void close() throws IOException {
			is.close();
		}
	}

	protected Iterator<V> readFile( final File file ) throws IOException {
		return new ObjectFileIterator(file);
	}

	/**
	 * Cursor over one sorted source that caches its head element in current; the constructor
	 * consumes the first element, so the source must be non-empty, and null in current marks it
	 * exhausted.
	 */
	static class SubIter<V>
	{
		final Iterator<V> iterator;
		V current;

		SubIter( final Iterator<V> iterator )
		{
			this.iterator = iterator;
			current = iterator.next();
		}

		public V next()
		{
			V result = current;
			if( result != null )
				current = iterator.hasNext() ? iterator.next() : null;
			return result;
		}
	}

	/**
	 * Orders cursors by their current head element using the user comparator; used for the initial
	 * sort and for choosing the next minimum.
	 */
	static class Comp<V> implements Comparator<SubIter<V>>
	{
		private final Comparator<V> comparator;

		Comp( final Comparator<V> comparator )
		{
			this.comparator = comparator;
		}

		@Override
		public int compare( final SubIter<V> o1, final SubIter<V> o2 )
		{
			return this.comparator.compare( o1.current, o2.current );
		}
	}

	static class MergeIter<V> implements Iterator<V>, AutoCloseable
	{
		SubIter<V>[] subIters;
		final Comp<V> comp;
		int currentIndex;

		/**
		 * Sources with no elements are dropped, then the cursors are sorted by head so index 0
		 * starts at the overall smallest value.
		 */
		public MergeIter( final List<Iterator<V>> iteratorList, final Comparator<V> comparator )
		{
			final List<SubIter<V>> list = new ArrayList<>(iteratorList.size());
			for( int i=0, size = iteratorList.size(); i<size; i++ ) {
				Iterator<V> iterator = iteratorList.get(i);
				if( iterator.hasNext() )
					list.add( new SubIter<>( iteratorList.get( i ) ) );
			}
			subIters = list.toArray( new SubIter[iteratorList.size()] );

			comp = new Comp<>( comparator );
			Arrays.sort( subIters, comp );

			currentIndex = 0;
		}

		@Override
		public boolean hasNext()
		{
			// Exhausted cursors are removed inside next, so any remaining cursor still has an
			// element.
			if( subIters.length == 0 )
				return false;
			return true;
		}

		@Override
		public V next()
		{
			SubIter<V>[] subIters = this.subIters;

			int currentIndex = this.currentIndex;
			SubIter<V> current = subIters[currentIndex];
			// Takes the head at currentIndex, which always points at the smallest head, and
			// advances that cursor.
			V result = current.next();

			// When that cursor has run dry it is cut out of the array, its source is closed if
			// Closeable, and selection restarts from index 0.
			if( current.current == null ) {
				final SubIter<V>[] newSubIters = new SubIter[this.subIters.length-1];

				System.arraycopy( subIters, 0, newSubIters, 0, currentIndex );
				System.arraycopy( subIters, currentIndex+1, newSubIters, currentIndex, newSubIters.length-currentIndex );
				this.subIters = newSubIters;

				subIters = newSubIters;

				if (current.iterator instanceof Closeable) {
					try {
						((Closeable) current.iterator).close();
					} catch (IOException ignored) {
					}
				}

				if( subIters.length < 1 )
					return result;

				this.currentIndex = 0;
				currentIndex = 0;
				current = subIters[currentIndex];
			}

			// Picks the cursor with the smallest head for the next call; strict greater-than keeps
			// the earlier index on ties. For heads 5, 3, 7 the three-way case compares 5 with 3,
			// then 3 with 7, and chooses index 1.
			switch( subIters.length )
			{
				case 1:
					break;
				case 2:
					if( comp.compare( subIters[0], subIters[1] ) > 0 )
						this.currentIndex = 1;
					else
						this.currentIndex = 0;
					break;
				case 3:
					if( comp.compare( subIters[0], subIters[1] ) > 0 ) {
						if( comp.compare( subIters[1], subIters[2] ) > 0 )
							this.currentIndex = 2;
						else
							this.currentIndex = 1;
					}
					else {
						if( comp.compare( subIters[0], subIters[2] ) > 0 )
							this.currentIndex = 2;
						else
							this.currentIndex = 0;
					}
					break;
				default:
				{
					// Linear scan starting after the previous choice, then wrapping round to the
					// indices before it, so every cursor is compared once.
					int idx = currentIndex;
					for( int i=idx+1; i<subIters.length; i++ ) {
						if( comp.compare( current, subIters[i] ) > 0 ) {
							current = subIters[i];
							currentIndex = i;
						}
					}

					for( int i=0; i<idx; i++ ) {
						if( comp.compare( current, subIters[i] ) > 0 ) {
							current = subIters[i];
							currentIndex = i;
						}
					}

					this.currentIndex = currentIndex;
					break;
				}

			}

			return result;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() throws Exception
		{
			// The in-memory list iterator is not Closeable, so only file readers are closed here.
			if( subIters!=null && subIters.length > 0 ) {
				for( int i=0; i<subIters.length; i++ ) {
					Iterator<V> iter = subIters[i].iterator;
					if( iter instanceof Closeable )
						((Closeable) iter).close();
				}
			}
		}
	}

	public Iterator<V> iterator()
	{
		// Without chunk files everything is in memory, so the buffer is sorted in place and its
		// own iterator is returned.
		if( chunkFileList.size() == 0 ) {
			if( ! currentListSorted) {
				Collections.sort( currentList, this.comparator );
				currentListSorted = true;
			}
			return currentList.iterator();
		}
		else {
			List<Iterator<V>> iteratorList = new ArrayList<>();

			// Every call opens new readers on all chunk files, so the sorted sequence can be
			// walked more than once; the checked IOException is wrapped because Iterable.iterator
			// cannot throw it.
			try {
				for( ChunkFile chunkFile : chunkFileList ) {
					iteratorList.add( readFile( chunkFile.file ) );
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			// The unflushed remainder is merged as one more sorted source, sorted once and reused
			// while no value is added.
			if( currentList.size() > 0 ) {
				if( ! currentListSorted) {
					Collections.sort( currentList, this.comparator );
					currentListSorted = true;
				}
				iteratorList.add( currentList.iterator() );
			}

			MergeIter<V> mergeIter = new MergeIter<V>( iteratorList, this.comparator );
			// Registered so clear can close its readers even if the caller stops iterating early.
			openIterators.add( mergeIter );
			return mergeIter;
		}
	}

	/**
	 * Closes every merge handed out, deletes the chunk files and forgets them; the in-memory
	 * buffer is left as it is.
	 */
	public void clear() {
		for( MergeIter<V> mergeIter : openIterators ) {
			try {
				mergeIter.close();
			} catch (Exception ignored) {
			}
		}
		openIterators.clear();
		for( ChunkFile chunkFile : chunkFileList )
			chunkFile.file.delete();
		chunkFileList.clear();

		currentListSorted = false;
	}

	@Override
	public void close() {
		clear();
	}

	/**
	 * With 1,000,000 random values and a buffer of 400_000, flushes occur at the 400,001st and
	 * 800,001st add, giving two chunk files plus 200,000 buffered values; the sequence is then
	 * walked twice and checked for order.
	 */
	public static void main( String[] args ) throws IOException
	{
		FileSort<Integer> fileSort = new FileSort<Integer>(
			new Comparator<Integer>()
			{
				@Override
				public int compare( Integer o1, Integer o2 ) {
					// Subtraction cannot overflow here because the values come from
					// nextInt(100_000_000) and are non-negative.
					return o1 - o2;
				}}, 400_000
			);

		System.gc();
		System.gc();
		System.gc();
		System.out.println( Utils.memoryStatus() );

		Random random = new Random();
		for( int i=0; i<1_000_000; i++ )
			fileSort.add( random.nextInt( 100_000_000 ) );

		System.gc();
		System.gc();
		System.gc();
		System.out.println( Utils.memoryStatus() );

		int c = Integer.MIN_VALUE;
		for( Integer i : fileSort ) {
			if( c > i )
				System.out.println( "ERROR" );
			c = i;
		}

		c = Integer.MIN_VALUE;
		for( Integer i : fileSort ) {
			if( c > i )
				System.out.println( "ERROR" );
			c = i;
		}

		fileSort.close();

		System.gc();
		System.gc();
		System.gc();
		System.out.println( Utils.memoryStatus() );
	}
}
