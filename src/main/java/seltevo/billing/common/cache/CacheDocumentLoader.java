package seltevo.billing.common.cache;

import seltevo.billing.server.ActionBase;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс загрузки документа
 */
public abstract class CacheDocumentLoader extends ActionBase {
	
	/**
	 * Основной метод загрузки документа
	 */
	public void loadDocument(String key, Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws BGException {
		// The connection opened by init is always released in finally, even when init or
		// doDocument throws; any failure reaches the caller wrapped in BGException.
		try {
			super.init(setup, rootNode, request, response, servletContext);
			doDocument(key);
		} catch (Exception ex) {
			throw new BGException(ex);
		} finally {
			// Runs after both success and failure, so a loader subclass must not keep using the
			// connection once doDocument returns.
			super.freeConnection();
		}
	}
	
	/**
	 * т.к. Для каждых документов вызывается свой метод, то в doAction будет пусто
	 */
	public void doAction() {
	}
	
	/**
	 * Абстрактный метод формирования документов
	 * @param key
	 * @throws Exception
	 */
	protected abstract void doDocument(String key) throws Exception;
}
