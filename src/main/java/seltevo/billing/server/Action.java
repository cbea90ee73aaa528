package seltevo.billing.server;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Операция, вызываемая сервлетом по параметрам module и action запроса.
 * Порядок вызова: init, doAction, commit, freeConnection (всегда).
 */
public interface Action
{
	/**
	 * Подготовка операции к выполнению: параметры запроса, соединения с БД, контекст потока.
	 */
	public void init( Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext ) throws SQLException;

	/**
	 * Режим вывода: 0 - XML (XSLT), 1 и 2 - данные передаются через request.
	 */
	public void setOutputMode( int outputMode );

	/**
	 * Выполнение операции.
	 */
	public void doAction() throws Exception;

	/**
	 * Фиксация транзакции операции.
	 */
	public void commit();

	/**
	 * Освобождение соединений и восстановление контекста потока.
	 */
	public void freeConnection();
}
