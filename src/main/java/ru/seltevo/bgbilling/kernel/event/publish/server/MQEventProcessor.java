package ru.seltevo.bgbilling.kernel.event.publish.server;

import java.sql.Connection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.bgbilling.kernel.event.publish.server.bean.MQEventDao;
import ru.seltevo.bgbilling.kernel.event.publish.server.bean.MQServerDao;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс реализующий функции передачи событий генерируемых сервером в очереди MQ.
 */
public class MQEventProcessor extends BGLogger {
	private static MQEventProcessor mqEventProcessor = null;

	/**
	 * Keyed by the fully qualified class name of the event, matching the lookup in publish.
	 */
	private Map<String, MQEvent> mqEvents = new HashMap<>();
	private Map<Integer, MQServer> mqServers = new HashMap<>();
	private Map<Integer, MQSession> mqSessions = new HashMap<>();

	/**
	 * Фабрика получения ссылки на {@link MQEventProcessor}.
	 * 
	 * @return ссылка на {@link MQEventProcessor}.
	 */
	public static final MQEventProcessor getInstance() {
		// Lazy creation with no locking; a race on first use could make two instances.
		if (mqEventProcessor == null)
			mqEventProcessor = new MQEventProcessor();
		return mqEventProcessor;
	}

	private MQEventProcessor() {}

	/**
	 * Внешний триггер загрузки/перезагрузки настроечной информации из БАЗЫ.
	 */
	public void init() throws Exception {
		Setup setup = Setup.getSetup();
		Connection sqlConnection = setup.getDBConnectionFromPool();

		// The new maps are loaded into locals first so that readers never see a half-filled
		// configuration.
		Map<Integer, MQServer> mqServers = new HashMap<>();
		new MQServerDao(sqlConnection).searchMQServerList(null).getList().forEach(e -> mqServers.put(e.getId(), e));

		Map<String, MQEvent> mqEvents = new HashMap<>();
		new MQEventDao(sqlConnection).searchMQEventList(null).getList().forEach(e -> mqEvents.put(e.getEvent(), e));
		sqlConnection.close();

		// Running sessions are told to stop and dropped; new ones are created lazily on the next
		// publish with the reloaded servers.
		synchronized (mqEventProcessor) {
			mqSessions.forEach((k, v) -> v.sessionStop());
			mqSessions = new HashMap<>();
			this.mqServers = mqServers;
			this.mqEvents = mqEvents;
		}
	}

	/**
	 * Точка входа для событий.
	 * 
	 * @param event событие которое следует передать в MQ в виде JSON строки.
	 * @throws BGException если событие не передано.
	 */
	public void publish(Event event) throws BGException {
		if (event == null)
			throw new BGException("Event is null!!!");

		try {
			// Only event classes with a configured MQEvent are published; all others are silently
			// skipped.
			MQEvent mqEvent = mqEvents.get(event.getClass().getName());
			if (mqEvent != null) {
				// If the MQEvent refers to a server id that is not loaded, getMQSession gets null
				// and the resulting exception is logged rather than thrown.
				MQSession mqSession = getMQSession(mqServers.get(mqEvent.getMqServer()));
				if (mqSession != null) {
					mqSession.addEvent(new EventItem(event, mqEvent));
				}
			}
		} catch (Exception ex) {
			// Errors while publishing are only logged, so the caller never gets a BGException from
			// here.
			logError(ex);
		}
	}

	/**
	 * Метод ищет по id сервера (брокера) его сессию, если сессия не была создана, то метод
	 * создает ее.
	 * 
	 * @param mqServer конфигурация сервера (брокера).
	 * @return {@link MQSession}
	 */
	private MQSession getMQSession(MQServer mqServer) {
		// One session thread per server id, created on first use.
		synchronized (this) {
			MQSession mqSession = mqSessions.get(mqServer.getId());
			if (mqSession == null) {
				mqSession = new MQSession(mqServer);
				mqSessions.put(mqServer.getId(), mqSession);
			}
			return mqSession;
		}
	}

	class MQSession extends Thread {
		boolean stop = false;
		Session session = null;
		MQServer mqServer = null;
		Deque<EventItem> items = new LinkedList<>();

		/**
		 * При конструкции сразу запускается поток сессии.
		 */
		MQSession(MQServer mqServer) {
			this.mqServer = mqServer;

			try {
				this.start();
			} catch (Exception ex) {
				logError(ex);
			}
		}

		@Override
		public synchronized void run() {
			javax.jms.Connection connection = null;
			try {
				Hashtable<String, String> hashtable = new Hashtable<>();
				hashtable.put("connectionfactory.url", mqServer.getUrl());
				// Qpid JMS JNDI: the property "connectionfactory.url" defines a factory named
				// "url", which is looked up below.
				hashtable.put("java.naming.factory.initial", "org.apache.qpid.jms.jndi.JmsInitialContextFactory");

				Context context = new InitialContext(hashtable);

				ConnectionFactory connectionFactory = (ConnectionFactory) context.lookup("url");

				connection = connectionFactory.createConnection(mqServer.getUserName(),
						mqServer.getUserPassword());

				// Non-transacted session; if connecting fails, session stays null and the first send
				// ends this thread with a NullPointerException: events of the server then wait
				// unsent until init() replaces the session.
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			} catch (Exception ex) {
				logError(ex);
			}

			while (true) {
				if (items.isEmpty()) {
					// Stop only takes effect once the queue is empty, so queued events are still
					// sent first.
					if (stop) {
						if (connection != null)
							try {
								connection.close();
							} catch (JMSException ex) {
								logError(ex);
							}
						return;
					} else
						try {
							wait(); // нет элементов, ждать нового события добавления
						} catch (InterruptedException ex) {
							logError(ex);
						}
					continue;
				}

				EventItem eventItem = items.removeFirst();
				MessageProducer messageProducer = null;

				try {
					// The event object is turned into JSON from its bean getters.
					TextMessage textMessage = session.createTextMessage(new JSONObject(eventItem.event).toString());
					// A new producer is created for every message and closed after sending.
					messageProducer = session.createProducer(eventItem.mqEvent.getDestination());

					messageProducer.send(textMessage, eventItem.mqEvent.getDeliveryMode(),
							eventItem.mqEvent.getPriority(), eventItem.mqEvent.getTimeToLive());
				} catch (JMSException ex) {
					logError(ex);
				} finally {
					if (messageProducer != null)
						try {
							messageProducer.close();
						} catch (JMSException ex) {
							logError(ex);
						}
				}
			}
		}

		/**
		 * Добавить событие в очередь.
		 * 
		 * @param eventItem событие.
		 */
		synchronized void addEvent(EventItem eventItem) {
			this.items.addLast(eventItem);
			// Wakes the session thread waiting on an empty queue.
			notify();
		}

		synchronized void sessionStop() {
			this.stop = true;
			notify();
		}
	}

	class EventItem {
		Event event = null;
		MQEvent mqEvent = null;

		public EventItem(Event event, MQEvent mqEvent) {
			this.event = event;
			this.mqEvent = mqEvent;
		}
	}
}
