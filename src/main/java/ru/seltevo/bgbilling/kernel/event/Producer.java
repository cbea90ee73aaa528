/*
 * Sends the messages of one event class to a JMS queue or topic. Delivery mode, priority and
 * time-to-live come from the class's EventType annotation, or from defaults when it has none. For
 * a queue it also creates a temporary reply queue and listens on it. The request methods put an
 * Answer or AsyncAnswer into the shared requestMap under a correlation ID and then send; onMessage
 * removes the matching entry and completes it. A reply that carries the "bg:ex" property becomes
 * an EventProcessorException. hasConsumers checks, for an embedded ActiveMQ broker only, whether
 * the destination has any receiver.
 */
package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.JAXBException;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;

import ru.seltevo.bgbilling.kernel.event.common.Event;

public final class Producer extends MessageAdapter implements MessageListener
{
	private final MessageProducer producer;
	private final ConcurrentMap<String, Object> requestMap;
	protected final TemporaryQueue replyQueue;
	private final MessageConsumer replyMc;

	protected final int deliveryMode;
	protected final int priority;
	protected final long timeToLive;
	protected final boolean autoAcknowledge;
	
	public Producer(Session session, ConcurrentMap<String, Object> requestMap, ConcurrentMap<String, Message> responseMap, Class<? extends Event> clazz, String name, boolean topic) throws JMSException, JAXBException
	{
		super(session, clazz);
        
		EventType annotation = clazz.getAnnotation(EventType.class);

        if (annotation != null)
        {
            deliveryMode = annotation.deliveryMode();
            priority = annotation.priority();
            timeToLive = annotation.timeToLive();
            autoAcknowledge = annotation.autoAcknowledge();
        }
        else
        {
            // Without the annotation: persistent delivery, default priority, no expiry (0) and
            // auto-acknowledge.
            deliveryMode = javax.jms.DeliveryMode.PERSISTENT;
            priority = javax.jms.Message.DEFAULT_PRIORITY;
            timeToLive = 0;
            autoAcknowledge = true;
        }

        producer = session.createProducer(topic ? session.createTopic(name) : session.createQueue(name));
		this.requestMap = requestMap;
		
		if (!topic)
		{
			// Only queues get a reply listener; replies for a topic destination are not received
			// here.
			this.replyQueue = session.createTemporaryQueue();
			this.replyMc = session.createConsumer(replyQueue);
			replyMc.setMessageListener(this);
		}
		else
		{
			replyQueue = null;
			replyMc = null;
		}
		
		// These become the producer's defaults, which the plain producer.send(message) in
		// request(correlationId, message) relies on.
		producer.setDeliveryMode(deliveryMode);
		producer.setPriority(priority);
		producer.setTimeToLive(timeToLive);
	}

    @Override
	public void onMessage(Message message)
    {
    	try
		{
    		final String correlationId = message.getJMSCorrelationID();
			// remove means each correlation ID is completed at most once. A reply that arrives
			// after a timeout or a cancel finds no entry and only logs the warning below.
			final Object requestSync = requestMap.remove(correlationId);

			// A blocking Answer receives the raw message; request checks the error property and
			// parses the message itself.
			if (requestSync instanceof Answer)
			{
				((Answer) requestSync).set(message);
			}
			else if (requestSync instanceof AsyncAnswer)
			{
			    // A non-null "bg:ex" marks a failure in the remote listener; its value is joined
			    // with "bg:ex.message" using ": ".
			    String err = message.getStringProperty("bg:ex");
                if (err != null)
                {
                    err = err + ": " + message.getStringProperty("bg:ex.message");
                    getLogger().error("Exception occured in event listener - "+ err);
                    ((AsyncAnswer) requestSync).setException(new EventProcessorException(err));
                }
                else
                {
                    try
                    {
                        ((AsyncAnswer) requestSync).set(parseMessage(message));
                    }
                    catch (Exception e)
                    {
                        ((AsyncAnswer) requestSync).setException(e);
                        // The future is already completed, so the exception is rethrown only for
                        // the outer catch to log.
                        throw e;
                    }
                }
			}
            else
            {
                getLogger().warn("Null request on queue event response!");
            }
		}
    	catch (Exception e)
		{
			// Exceptions are logged here; an async answer whose reply failed to parse has already
			// been completed with the exception above.
			logError(e);
		}
    }

    public void close() throws JMSException
    {
    	// The reply consumer is closed before its temporary queue is deleted, because JMS refuses
    	// to delete a temporary queue that still has an active consumer.
    	producer.close();
        if (replyMc != null)
            replyMc.close();
        if (replyQueue != null)
        	replyQueue.delete();
    }

    public void send(final javax.jms.Message message) throws JMSException
    {
    	producer.send(message, deliveryMode, priority, timeToLive);
    }

    public void send(final javax.jms.Message message, long timeToLive) throws JMSException
    {
        producer.send(message, deliveryMode, priority, timeToLive);
    }

    public void send(final javax.jms.Message message, int priority, long timeToLive) throws JMSException
    {
        producer.send(message, deliveryMode, priority, timeToLive);
    }

    /**
     * false - у очереди встроенного брокера нет ни одного получателя, и запрос без тайм-аута ждал бы
     * ответа вечно; для внешнего брокера получатели не проверяются.
     */
    boolean hasConsumers() throws JMSException
    {
        // брокер шины - тот, к которому подключена сессия (в процессе могут работать и другие брокеры)
        BrokerService broker = session instanceof ActiveMQSession ? BrokerRegistry.getInstance().lookup(((ActiveMQSession)session).getConnection().getBrokerName()) : null;
        // With no embedded broker found under the session's broker name, or a destination that is
        // not an ActiveMQ one, the answer is true.
        if (broker == null || !(producer.getDestination() instanceof ActiveMQDestination))
            return true;
        try
        {
            // A destination the region broker has not created yet counts as having no consumers.
            org.apache.activemq.broker.region.Destination destination = broker.getRegionBroker().getDestinationMap().get((ActiveMQDestination)producer.getDestination());
            return destination != null && !destination.getConsumers().isEmpty();
        }
        catch (Exception e)
        {
            // Any failure while inspecting the broker also gives true.
            return true;
        }
    }

    /**
     * Waits with no time limit until onMessage completes the Answer.
     */
    public Object request(final String correlationId, final javax.jms.Message message) throws JMSException, InterruptedException, JAXBException, EventProcessorException
    {
        final Answer result = new Answer(correlationId);
        // The entry is registered before sending, so an immediate reply still finds it.
        requestMap.put(correlationId, result);
    	producer.send(message);

        String err;
        javax.jms.Message response;
        try
        {
        	response = result.get();
        }
        catch(ExecutionException e)
        {
        	// ExecutionException wraps a failure stored in the Answer.
        	throw new EventProcessorException(e);
        }
        err = response.getStringProperty("bg:ex");
        if (err != null)
        {
            err = err + ": " + response.getStringProperty("bg:ex.message");
            getLogger().error("Exception occured in event listener - "+ err);
            throw new EventProcessorException(err);
        }
        return parseMessage(response);
    }

    public Object request(final String correlationId, final javax.jms.Message message, long timeout) throws JMSException, JAXBException, InterruptedException, EventProcessorException
    {
        final Answer result = new Answer(correlationId);
        requestMap.put(correlationId, result);
        // The message time-to-live is half the wait; for example, a timeout of 10000 ms gives a
        // message that expires after 5000 ms. A timeout below 2 ms gives a TTL of 0, which JMS
        // treats as no expiry.
        producer.send(message, deliveryMode, priority, timeout / 2);

        String err;
        javax.jms.Message response;
        try
        {
            response = result.get(timeout, TimeUnit.MILLISECONDS);
        }
        catch (ExecutionException e)
        {
        	throw new EventProcessorException(e);
        }
        catch (TimeoutException e)
        {
        	response = null;
            // The two-argument remove drops the entry only if it still maps to this Answer, so
            // another request registered under the same ID keeps its entry.
            requestMap.remove(correlationId, result);
        }

        if (response != null)
        {
            err = response.getStringProperty("bg:ex");
            if (err != null)
            {
                err = err + ": " + response.getStringProperty("bg:ex.message") + " [message =  "+ message.toString() + "]";
                getLogger().error("Exception occured in event listener - "+ err);
                throw new EventProcessorException(err);
            }
            return parseMessage(response);
        }
        else
        {
            // A timeout is reported as a null result, not as an exception.
            return null;
        }
    }

    /**
     * FutureTask needs a task for its constructor. The answers are completed through set and
     * setException, and running this task would throw UnsupportedOperationException.
     */
    private static final Callable<?> callable = new Callable<Object>()
    {
        public Object call() throws Exception
        {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * The set and setException overrides let the enclosing class complete the future, since
     * FutureTask declares both methods protected in another package.
     */
    final class Answer extends FutureTask<Message>
    {
        final String correlationId;

        public Answer(String correlationId)
        {
        	super((Callable<Message>) callable);
            this.correlationId = correlationId;
        }

        @Override
        protected void setException(Throwable t)
        {
            super.setException(t);
        }

        @Override
        protected void set(Message v)
        {
            super.set(v);
        }

		@Override
		public boolean cancel(boolean mayInterruptIfRunning)
		{
			// Cancelling also removes the pending entry, so a later reply only triggers the
			// warning.
			requestMap.remove(correlationId);
			return super.cancel(mayInterruptIfRunning);
		}
    }

    final class AsyncAnswer<Q> extends FutureTask<Q>
    {
        final String correlationId;

        @SuppressWarnings("unchecked")
		public AsyncAnswer(String correlationId)
        {
        	super((Callable<Q>) callable);
            this.correlationId = correlationId;
        }

        @Override
        protected void setException(Throwable t)
        {
            super.setException(t);
        }

        @Override
        protected void set(Q v)
        {
            super.set(v);
        }

		@Override
		public boolean cancel(boolean mayInterruptIfRunning)
		{
			requestMap.remove(correlationId);
			return super.cancel(mayInterruptIfRunning);
		}
    }

    /**
     * Returns without waiting. The timeout only sets the message TTL to timeout / 2; it neither
     * bounds the caller's wait nor removes the map entry.
     */
    public <Q extends Event> Future<Q> requestAsync(final String correlationId, final javax.jms.Message message, long timeout) throws JMSException, JAXBException, InterruptedException, EventProcessorException
    {
        final AsyncAnswer<Q> result = new AsyncAnswer<Q>(correlationId);
        requestMap.put(correlationId, result);
        producer.send(message, deliveryMode, priority, timeout / 2);
        return result;
    }
}
