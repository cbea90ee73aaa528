package ru.seltevo.common.function;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGRuntimeException;

/**
 * Результат, вычисляемый в фоновом потоке (например, загрузка данных клиента с сервера).
 * {@link #get()} ждет завершения; {@link #thenSwing(Consumer)} передает результат в поток Swing.
 * 
 * @param <T> тип результата
 */
public class Async<T>
	implements Supplier<T>
{
	private static final Logger logger = LogManager.getLogger();

	private static final AtomicInteger THREAD_NUMBER = new AtomicInteger( 1 );

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool( r -> {
		Thread thread = new Thread( r, "async-" + THREAD_NUMBER.getAndIncrement() );
		thread.setDaemon( true );
		return thread;
	} );

	/**
	 * Действия {@link #ofWithTry(ThrowingRunnable)} заполняют модели таблиц и списков; выполняются по одному,
	 * чтобы два обновления одной модели (например, ее колонок) не перемешались.
	 */
	private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor( r -> {
		Thread thread = new Thread( r, "async-serial" );
		thread.setDaemon( true );
		return thread;
	} );

	private final CompletableFuture<T> future;

	private Async( CompletableFuture<T> future )
	{
		this.future = future;
	}

	/**
	 * Запускает вычисление значения в фоновом потоке.
	 */
	public static <T> Async<T> of( ThrowingSupplier<T> supplier )
	{
		return new Async<T>( CompletableFuture.supplyAsync( supplier, EXECUTOR ) ).logErrors();
	}

	/**
	 * Запускает действие в фоновом потоке.
	 */
	public static Async<Void> of( ThrowingRunnable runnable )
	{
		return new Async<Void>( CompletableFuture.runAsync( runnable, EXECUTOR ) ).logErrors();
	}

	/**
	 * Запускает действие в фоновом потоке (после уже запущенных так же); ошибка показывается пользователю в диалоге.
	 */
	public static Async<Void> ofWithTry( ThrowingRunnable runnable )
	{
		CompletableFuture<Void> future = CompletableFuture.runAsync( runnable, SERIAL );
		future.whenComplete( ( v, t ) -> {
			if( t != null )
			{
				ClientUtils.showErrorMessageDialog( unwrap( t ) );
			}
		} );
		return new Async<Void>( future );
	}

	/**
	 * Незавершенный результат; значение задается позже через {@link #complete(Object)}.
	 */
	public static <T> Async<T> uncompleted()
	{
		return new Async<T>( new CompletableFuture<T>() );
	}

	private Async<T> logErrors()
	{
		future.whenComplete( ( v, t ) -> {
			if( t != null )
			{
				logger.error( t.getMessage(), unwrap( t ) );
			}
		} );
		return this;
	}

	private static Throwable unwrap( Throwable t )
	{
		while( (t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null )
		{
			t = t.getCause();
		}
		if( t instanceof BGRuntimeException && t.getCause() != null )
		{
			t = t.getCause();
		}
		return t;
	}

	/**
	 * Задает значение незавершенного результата.
	 * 
	 * @return true, если результат был еще не завершен
	 */
	public boolean complete( T value )
	{
		return future.complete( value );
	}

	/**
	 * Ждет завершения и возвращает значение. Ошибка вычисления бросается как непроверяемое
	 * исключение (проверяемые - обернутыми в BGRuntimeException).
	 */
	@Override
	public T get()
	{
		try
		{
			return future.join();
		}
		catch( CompletionException ex )
		{
			Throwable t = ex.getCause() != null ? ex.getCause() : ex;
			if( t instanceof RuntimeException )
			{
				throw (RuntimeException)t;
			}
			if( t instanceof Error )
			{
				throw (Error)t;
			}
			throw new BGRuntimeException( t );
		}
	}

	/**
	 * Действие над результатом после его получения (в фоновом потоке); проверяемые исключения
	 * действия оборачиваются в BGRuntimeException.
	 */
	public Async<Void> thenAccept( ThrowingConsumer<? super T> action )
	{
		return new Async<Void>( future.thenAccept( action ) );
	}

	/**
	 * Действие над результатом в потоке Swing после его получения; ошибка вычисления
	 * показывается пользователю в диалоге.
	 */
	public Async<Void> thenSwing( Consumer<? super T> action )
	{
		final CompletableFuture<Void> result = new CompletableFuture<Void>();
		future.whenComplete( ( v, t ) -> SwingUtilities.invokeLater( () -> {
			if( t != null )
			{
				ClientUtils.showErrorMessageDialog( unwrap( t ) );
				result.completeExceptionally( t );
				return;
			}
			try
			{
				action.accept( v );
				result.complete( null );
			}
			catch( Throwable ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
				result.completeExceptionally( ex );
			}
		} ) );
		return new Async<Void>( result );
	}

	/**
	 * Future вычисления.
	 */
	public CompletableFuture<T> getFuture()
	{
		return future;
	}
}
