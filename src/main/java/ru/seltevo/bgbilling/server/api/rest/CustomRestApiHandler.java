/*
 * Handles custom REST API requests in two ways. A request with an operation parameter calls the
 * WebApi method of that name and writes its data map as JSON. Any other request is parsed from its
 * path into a module id, a class name and a method name. handle then sets a ServerContext on the
 * thread, finds the dynamic CustomApi class whose CustomApiClass annotation matches, picks a
 * CustomApiMethod by name and HTTP method, passes it the request body and writes the result.
 * Errors become HTTP 500 with the exception message.
 */
package ru.seltevo.bgbilling.server.api.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.ws.server.DynamicJaxWsHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.ModuleKey;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.server.api.webapi.WebApi;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Обработчик пользовательского REST API. Запросы с параметром operation передаются в одноимённые методы класса WebApi.
 *
 * @see WebApi
 */
public class CustomRestApiHandler
		extends DynamicJaxWsHandler {
	private static final Logger log = LogManager
			.getLogger();

	public CustomRestApiHandler( ServletContext ctx )
			throws BGException {
		super( ctx );
	}

	/**
	 * Parsed view of one request. The path fields are filled only when the request has no
	 * operation parameter.
	 */
	private static final class RequestInfo {
		/**
		 * Заброс по умолчанию в WEB API
		 */
		boolean isDefaultWebOperation;
		/**
		 * Список значений разобранного path на администраторском REST API
		 */
		String[] path;

		/**
		 * Идентификатор модуля
		 */
		int moduleId;

		/**
		 * Метод из HTTP запроса
		 */
		String httpMethod;

		/**
		 * Значение сформированной аннотации класса
		 */
		String classAnnotationValue;

		/**
		 * Значение сформированной аннотации метода
		 */
		String methodAnnotationValue;

		RequestInfo( HttpServletRequest httpServletRequest )
				throws IOException,
				BGException {
			/**
			 * Заброс по умолчанию в WEB API
			 */
			isDefaultWebOperation = Utils.notBlankString( httpServletRequest.getParameter( "operation" ) );
			if ( !isDefaultWebOperation ) {
				/**
				 * Формат path: /api/${module}/${moduleId}/${customClassAnnotation}/${methodAnnotationName},...какие-то параметры
				 */
				path = httpServletRequest.getPathInfo().split( "/" );

				// Path info "/inet/1/orders/list" splits into "", "inet", "1", "orders", "list",
				// giving module id 1, class orders and method list. "/inet/1/orders/" yields only
				// four parts because split drops the trailing empty string, so it is rejected.
				if ( path.length < 5 ) { // если не обнаружены обязательные данные в path
					throw new BGException( "Не переданы обязательные параметры" );
				}

				// A non-numeric id becomes 0.
				moduleId = Utils.parseInt( path[2], 0 );
				httpMethod = httpServletRequest.getMethod();
				classAnnotationValue = path[3].toString();
				methodAnnotationValue = path[4].toString();
			}
		}
	}

	@Override
	public boolean handle( HttpServletRequest request, HttpServletResponse response ) {
		// Saved so the finally block can restore the caller's thread context after a custom API
		// call replaces it.
		ThreadContext parentContext  = ThreadContext.get();
		ServerContext serverContext = null;
		try {
			RequestInfo requestInfo = new RequestInfo( request );
			// The operation path creates no ServerContext and returns the WebApi call's own
			// success flag.
			if ( requestInfo.isDefaultWebOperation ) {
				return invokeDefaultWebOperation( request, response );
			} else {
				serverContext = new ServerContext( Setup.getSetup(), requestInfo.moduleId, 0 );
				// The context carries the module id from the path. The finally block destroys it
				// only if it was created, and restores the saved parent in every case.
				serverContext.init();
				ThreadContext.set( serverContext );

				CustomApi implementationClass = defineImplementationClass( requestInfo.classAnnotationValue, request,
						response, serverContext );
				invokeMethod( implementationClass, defineImplementationMethod( implementationClass, requestInfo ),
						request, response );
				return true;
			}
		} catch ( Exception ex ) {
			// Any failure, including a bad path or a missing class, is logged and sent as a 500
			// with the exception message. The method still returns true.
			logError( ex );
			try {
				response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage() );
			} catch ( IOException ex1 ) {
				throw new RuntimeException( ex1 );
			}
		} finally {
			if ( serverContext != null ) {
				serverContext.destroy();
			}
			// восстанавливаем родительский контекст потока
			ThreadContext.set( parentContext );
		}
		return true;
	}

	private CustomApi defineImplementationClass( String classAnnotationValue, HttpServletRequest request,
			HttpServletResponse response, ServerContext serverContext )
			throws Exception {
		// When rest.api.enable is not true, the lookup stops here with a warning and returns null.
		if ( !Setup.getSetup().getBoolean("rest.api.enable", false )) {
			log.warn( "!!!!!!!!!! REST API DISABLE (rest.api.enable=false)" );
			return null;
		}

		log.debug( "Define custom rest api annotation name at: " + classAnnotationValue );

		Class<?> implementation = null; // реализация

		// Candidates are the current dynamic classes registered as implementing CustomApi. They
		// are read through a pooled connection, which is closed before any class is loaded.
		List<String> classesByInterface;
		try ( Connection con = Setup.getSetup().getDBConnectionFromPool() ) {
			classesByInterface = new DynamicCodeDao( con ).getActualClassesByInterface( CustomApi.class.getName() );
		}
		for ( String classByInterface : classesByInterface ) {
			Class<?> loadedClass = DynamicClassManager.getInstance().loadClass( classByInterface );
			for ( Annotation annotation : loadedClass.getAnnotations()) {
				if ( annotation instanceof CustomApiClass && ((CustomApiClass) annotation).name().equals( classAnnotationValue )) {
					implementation = loadedClass;
					// break leaves only the annotation loop, so when several classes carry the
					// same name, the last one listed is chosen.
					break;
				}
			}
		}
		if ( implementation == null ) {
			throw new BGException( "Class not found for classAnnotationValue: " + classAnnotationValue );
		}

		try {
			// The class must declare a constructor taking the request, the response, a
			// ServerContext and a Setup. If that constructor is absent or fails, the error is
			// wrapped in BGException.
			CustomApi result = (CustomApi) implementation.getDeclaredConstructor( HttpServletRequest.class,
					HttpServletResponse.class, ServerContext.class, Setup.class ).newInstance( request, response,
					serverContext, serverContext.getSetup() );
			return result;
		} catch ( Exception e ) {
			throw new BGException( e );
		}
	}

	private Method defineImplementationMethod( CustomApi implementationClassInstance, RequestInfo requestInfo ) {
		log.debug( "Define method identifier at: " + requestInfo.methodAnnotationValue );

		Method implementationMethod = null;
		// Only methods declared in the class itself are scanned. A name match whose HTTP method
		// equals the request's wins over one that does not. Without such a match, the first name
		// match seen is used, and null means no method has the name. getDeclaredMethods has no
		// fixed order, so ties depend on reflection order.
		for ( Method m : implementationClassInstance.getClass().getDeclaredMethods()) {
			if ( m.getAnnotation( CustomApiMethod.class ) != null && requestInfo.methodAnnotationValue
					.equals( m.getAnnotation( CustomApiMethod.class ).name() )) {
				CustomApiMethod customApiMethod = m.getAnnotation( CustomApiMethod.class );
				if ( customApiMethod.method() != null && customApiMethod.method().equals( requestInfo.httpMethod )) {
					implementationMethod = m;
				} else {
					// если подходящий по HTTP-методу ещё не найден, берём первый с таким именем
					if ( implementationMethod == null ) {
						implementationMethod = m;
					}
					// продолжаем искать наилучший вариант
				}
			}
		}
		return implementationMethod;
	}

	/**
	 * Метод обработки операций по умолчанию с методами WEB API
	 *
	 * @param request
	 * @param response
	 *
	 * @return boolean, true если операция успешно обработана
	 */
	private boolean invokeDefaultWebOperation( HttpServletRequest request, HttpServletResponse response ) {
		// вызов метода WebApi по имени операции
		WebApi webApi = new WebApi( request );
		String operation = request.getParameter( "operation" );

		try {
			// Only public no-argument WebApi methods can be called. Results are collected in the
			// data map, and nothing is written when the map is empty.
			webApi.getClass().getMethod( operation ).invoke( webApi );
			Map<String, Object> dataMap = webApi.getDataMap();
			if ( !dataMap.isEmpty() ) {
				processResponse( new JSONObject( dataMap ), request, response );
			}
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | IOException e) {
			// Reflection or write failures mark the WebApi with error code 4, naming the
			// operation, and make handle return false.
			webApi.setError( 4,
					"M\u0435тод '{1}' не найден".replace( "{1}", operation ) );
			return false;
		}

		return true;
	}

	private void invokeMethod( CustomApi implementationClass, Method method, HttpServletRequest request,
			HttpServletResponse response )
					throws IOException,
					BGException {
		try {
			String requestBody = getBody( request );
			Object responseData;
			Class<?>[] parametersType = method.getParameterTypes(); // из параметров метода определяем куда вносить <requestBody>,
			// соглашение: методы в CustomApi имеют 1 входящий параметр.
			if ( parametersType.length == 0 ) {
				throw new BGException( "У метода обработки нет ни одного входящего параметра" );
			}
			// Only the first parameter receives the body.
			Class<?> parameterType = parametersType[0];
			// Because of isAssignableFrom, a String, CharSequence or Object parameter gets the raw
			// body text. A JSONObject parameter gets the parsed body, and any other type is built
			// from the body by Jackson.
			if ( parameterType.isAssignableFrom( String.class )) {
				responseData = method.invoke( implementationClass, requestBody );
			} else if ( parameterType.isAssignableFrom( JSONObject.class )) {
				responseData = method.invoke( implementationClass, new JSONObject( requestBody ));
			} else {
				responseData = method.invoke( implementationClass, mapTo( requestBody, parameterType ));
			}
			// A null return writes nothing, so the response body stays empty.
			if ( responseData != null ) {
				processResponse( responseData, request, response );
			}
		} catch (InvocationTargetException | IllegalAccessException e) {
			// Exceptions thrown inside the called method arrive wrapped; they are rewrapped as
			// BGException so handle reports them as a 500.
			throw new BGException( e );
		}
	}

	private String getBody( HttpServletRequest request )
			throws BGException {
		try(BufferedReader reader = new BufferedReader( new InputStreamReader( request.getInputStream(),
				StandardCharsets.UTF_8 ));) {
			StringBuilder requestBody = new StringBuilder();
			String line;
			// readLine drops line breaks, so a two-line body a and b becomes ab. JSON still
			// parses, but multi-line text loses its separators.
			while ( ( line = reader.readLine() ) != null ) {
				requestBody.append( line );
			}
			return requestBody.toString();
		} catch (IOException e) {
			throw new BGException( e );
		}
	}

	/**
	 * Метод маппинга объекта JSON в класс определенного типа
	 *
	 * @param requestBody
	 * @param type
	 * @param <T>
	 *
	 * @return
	 *
	 * @throws BGException
	 */
	private <T> T mapTo( String requestBody, Class<T> type )
			throws BGException {
		try {
			log.debug( "Try mapping requestBody to class type = " + type.getName() );
			// A fresh ObjectMapper with default settings is used, so unknown properties in the
			// body make mapping fail.
			return new ObjectMapper().readValue( requestBody, type );
		} catch (JsonProcessingException e) {
			throw new BGException( e );
		}
	}

	private void processResponse( Object responseData, HttpServletRequest request, HttpServletResponse response )
			throws IOException {
		response.setCharacterEncoding( "UTF-8" );
		setContentType( request, response );
		// The result's toString becomes the body, and closing this writer also closes the response
		// writer.
		try(BufferedWriter br = new BufferedWriter( response.getWriter() );) {
			br.write( responseData.toString() );
		}
	}

	private void setContentType( HttpServletRequest request, HttpServletResponse response ) {
		final String type = request.getHeader( "Content-Type" );
		// The reply type follows the request type: a multipart/form-data request gets text/plain,
		// and anything else gets application/json, both in UTF-8.
		final boolean isMultipart = type != null && type.startsWith( "multipart/form-data" );
		response.setContentType( (isMultipart ? "text/plain" : "application/json") + "; charset=UTF-8" );
	}

	/**
	 * No endpoint class or URL pattern is given here; requests are served through handle instead.
	 */
	@Override
	protected Class<?> findEndpointClass( ModuleKey moduleKey ) {
		return null;
	}
	
	@Override
	protected String getUrlPatternName( ModuleKey moduleKey, Class<?> implementorClass ) {
		return null;
	}
}
