package ru.seltevo.bgbilling.kernel.event.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Date;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQDestination;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQEventService;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQServerService;

/**
 * A publishing rule set up through the services of the MQ settings screens sends the
 * server's PaymentEvent as JSON to a queue of an outside broker (an ActiveMQ broker with an AMQP port on
 * 127.0.0.1, reached by MQEventProcessor through its Qpid JMS client).
 */
public class MQPublishTest
	extends ServerTestBase
{
	private static BrokerService broker;
	private static String brokerUrl;
	private static Connection connection;
	private static Session session;

	@BeforeClass
	public static void startBroker()
		throws Exception
	{
		broker = new BrokerService();
		broker.setBrokerName( "mqpublish" );
		broker.setPersistent( false );
		broker.setUseJmx( false );
		// messages of the AMQP port are read here as JMS text messages
		broker.addConnector( "amqp://127.0.0.1:0?transport.transformer=jms" );
		broker.start();
		brokerUrl = "amqp://127.0.0.1:" + broker.getTransportConnectors().get( 0 ).getConnectUri().getPort();
		connection = new ActiveMQConnectionFactory( "vm://mqpublish?create=false" ).createConnection();
		connection.start();
		session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );
	}

	@AfterClass
	public static void stopBroker()
		throws Exception
	{
		if( connection != null )
			connection.close();
		if( broker != null )
			broker.stop();
	}

	/** The rules and servers of the tests go, also those of a failed run. */
	@After
	public void deleteRules()
		throws Exception
	{
		for( MQEvent rule : port( MQEventService.class ).searchMQEventList( null ).getList() )
			if( rule.getTitle().startsWith( "zz-test" ) )
				port( MQEventService.class ).deleteMQEvent( rule.getId() );
		for( MQServer server : port( MQServerService.class ).searchMQServerList( null ).getList() )
			if( server.getTitle().startsWith( "zz-test" ) )
				port( MQServerService.class ).deleteMQServer( server.getId() );
	}

	private static MQServer server( MQServer server, String url )
		throws Exception
	{
		server.setTitle( "zz-test" );
		server.setUrl( url );
		return port( MQServerService.class ).updateMQServer( server );
	}

	/** A rule for PaymentEvent; the title sorts after those of earlier runs, so this rule is the one in force. */
	private static MQEvent rule( int serverId, String queue )
		throws Exception
	{
		MQEvent event = new MQEvent();
		event.setTitle( "zz-test-" + System.currentTimeMillis() );
		event.setEvent( PaymentEvent.class.getName() );
		event.setMqServer( serverId );
		event.setDestination( new MQDestination( queue ) );
		return port( MQEventService.class ).updateMQEvent( event );
	}

	private static int pay( String sum )
		throws Exception
	{
		ContractCreateData data = new ContractCreateData();
		data.setTitle( "MQ-" + System.nanoTime() );
		data.setDateFrom( new Date() );
		int contractId = port( ContractService.class ).contractCreate( data );
		PaymentService service = port( PaymentService.class );
		int typeId = service.paymentTypeUpdate( PaymentType.builder().setId( -1 ).setTitle( "test" ).setType( 0 ).setEditable( true ).setParentId( 0 ).build() );
		service.paymentUpdate( Payment.builder().setId( -1 ).setContractId( contractId ).setTypeId( typeId ).setDate( new Date() )
			.setSum( new BigDecimal( sum ) ).setComment( "test" ).build(), null );
		return contractId;
	}

	private static JSONObject receive( MessageConsumer consumer, long timeout )
		throws Exception
	{
		TextMessage message = (TextMessage)consumer.receive( timeout );
		return message == null ? null : new JSONObject( message.getText() );
	}

	@Test
	public void paymentIsPublishedToTheQueueOfTheRuleUntilTheRuleIsDeleted()
		throws Exception
	{
		String queue = "billing.payment." + System.nanoTime();
		MessageConsumer consumer = session.createConsumer( session.createQueue( queue ) );
		MQServer server = server( new MQServer(), brokerUrl );
		MQEvent rule = rule( server.getId(), queue );

		int contractId = pay( "12.50" );
		JSONObject json = receive( consumer, 15_000 );
		assertNotNull( "no message in " + queue, json );
		assertEquals( contractId, json.getInt( "contractId" ) );
		assertEquals( 0, new BigDecimal( "12.50" ).compareTo( json.getJSONObject( "payment" ).getBigDecimal( "sum" ) ) );

		port( MQEventService.class ).deleteMQEvent( rule.getId() );
		port( MQServerService.class ).deleteMQServer( server.getId() );
		pay( "1" );
		assertNull( receive( consumer, 1500 ) );
	}

	@Test
	public void afterAnUnreachableBrokerTheCorrectedServerIsUsed()
		throws Exception
	{
		int closedPort;
		try( ServerSocket socket = new ServerSocket( 0 ) )
		{
			closedPort = socket.getLocalPort();
		}
		String queue = "billing.payment." + System.nanoTime();
		MessageConsumer consumer = session.createConsumer( session.createQueue( queue ) );
		MQServer server = server( new MQServer(), "amqp://127.0.0.1:" + closedPort );
		rule( server.getId(), queue );

		// the session to the broker fails (logged only); the corrected server replaces it
		pay( "5" );
		server( server, brokerUrl );
		int second = pay( "7" );
		JSONObject json = receive( consumer, 15_000 );
		assertNotNull( "no message in " + queue, json );
		assertEquals( second, json.getInt( "contractId" ) );
	}
}
