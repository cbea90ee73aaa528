/*
 * Holds one network access server's fixed settings and the state that RADIUS handling reads from
 * it: address, identifier, vendor code, secret, attribute sets, realm attributes, its script and a
 * map of live connections. The constructor derives everything from the module setup and the
 * per-server ParameterMap, letting per-server entries replace setup entries for attribute sets and
 * realms and reading each option key with a default. The start, stop, update and set connection
 * methods throw UnsupportedOperationException here, so a subclass must override them; packet
 * forwarding goes through a RadiusFanout built in the constructor and shut down by destroy.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Поставщик услуг сети.
 *
 * @param <C> тип соединения
 * @param <S> настройки
 * @param <P> процессор обработки
 */
public class Nas < C extends NasConnection<?>, S extends Preferences, P extends RadiusProcessor<C, ?, ?> >
	extends BGLogger implements Idable
{

	/** Полные настройки */
	protected final S setup;

	/**
	 * Typed processor kept for subclasses.
	 */
	protected final P processor;

	private final int id;
	private final InetAddress nasIPAddress;
	private final String nasIdentifier;
	/** Код производителя ПО. */
	private final int vendorCode;

	/** Дополнительные параметры. */
	private final ParameterMap conf;

	/** Секретный ключ для авторизации на нас.*/
	private final byte[] secret;

	/**
	 * Built in the constructor from the script text passed in, titled with this server's toString.
	 */
	private final NasScript script;

	/**
	 * Keyed by attribute set number; setup entries come first and per-server entries with the same
	 * key replace them.
	 */
	private final Map<Integer, RadiusAttributeSet> attributeSetMap;

	/**
	 * Keyed by realm, filled the same way as the attribute set map.
	 */
	private final Map<String, RadiusAttributeSet> realmAttributeMap;

	/** Соединения с Nas. */
	protected final ConcurrentMap<Object, C> connections;

	/** Подключаемые услуги. */
	protected final Set<Integer> activateServices = new HashSet<>();
	
	/**
	 * Kept for subclasses; not read in this class.
	 */
	protected final NasConnectionInspector inspector;
	
	/**
	 *  Рассылка Radius пакетов.
	 */
	protected final RadiusFanout fanout;
	
	/**
	 * True only when add.mppe.enc.types.and.policy is exactly 1, which is also the default.
	 */
	private final boolean mppeAddTypesAndPolicy;

	/**
	 * Default realm radius.example and default qop auth when conf has no value.
	 */
	private final String digestRealm;
	private final String digestQop;

	public final static int RESPONSE_SEND_MODE_SYNC = 0;
	public final static int RESPONSE_SEND_MODE_ASYNC_UPDATE = 1;
	public final static int RESPONSE_SEND_MODE_ASYNC_ALL = 2;
	/**
	 * One of the three RESPONSE_SEND_MODE constants by intent; defaults to 0, the synchronous
	 * mode.
	 */
	private final int responseSendMode;
	
	/**
	 * Any positive radius.messageAuthenticator.validate turns validation on; the default is 1.
	 */
	private final boolean checkMessageAuthenticator;

	public Nas(S setup, int moduleId, P processor, int id, Nas<C,S,P> oldNas, InetAddress nasIPAddress, String nasIdentifier, int vendorCode,
			ParameterMap conf, byte[] secret, ConcurrentMap<Object, C> connections, String script,
			NasConnectionInspector inspector)
	{
		this.setup = setup;
		this.processor = processor;
		this.id = id;
		this.nasIPAddress = nasIPAddress;
		this.nasIdentifier = nasIdentifier;
		this.vendorCode = vendorCode;
		this.conf = conf;
		this.secret = secret;
		this.connections = connections;
		this.inspector = inspector;
		Script scr = new Script();
		// toString reads nasIdentifier and nasIPAddress, so those fields must be assigned before
		// this line to get a real title.
		scr.setTitle( toString() );
		scr.setScript(script);
		this.script = new NasScript( scr, this );
		this.attributeSetMap = RadiusAttributeSet.newRadiusAttributeSetMap(setup, "attrset.", "attributes");
		// putAll runs after the setup map is built, so per-server definitions win on equal keys.
		this.attributeSetMap.putAll(RadiusAttributeSet.newRadiusAttributeSetMap(conf, "attrset.", "attributes"));
		this.realmAttributeMap = RadiusAttributeSet.newRadiusAttributeRealmMap(setup, "realm.", "");
		this.realmAttributeMap.putAll(RadiusAttributeSet.newRadiusAttributeRealmMap(conf, "realm.", ""));

		{
			// Услуги
			String services = conf.get("card.activate.serviceIds", conf.get("card.activate.service", null));
			if(services != null) {
				final StringTokenizer st = new StringTokenizer(services, ";");
				while( st.hasMoreTokens() ) {
					final String service = st.nextToken();
					this.activateServices.add(Utils.parseInt(service, 0));
				}
			}
		}
		this.mppeAddTypesAndPolicy = conf.getInt("add.mppe.enc.types.and.policy", 1) == 1;
		
		getLogger().debug("activate services: " + this.activateServices);
		// Gets the same conf, so forwarding targets are configured per server.
		this.fanout = new RadiusFanout(this, conf);
		this.digestQop = conf.get("radius.digest5090.qop", "auth");
		this.digestRealm = conf.get("radius.digest5090.realm", "radius.example");
		this.responseSendMode = conf.getInt("radius.response.sendMode", 0);
		this.checkMessageAuthenticator = conf.getInt("radius.messageAuthenticator.validate", 1) > 0;
	}

	@Override
	public int getId() {
		return id;
	}

	public InetAddress getNasIPAddress() {
		return nasIPAddress;
	}

	public String getNasIdentifier() {
		return nasIdentifier;
	}

	public int getVendorCode() {
		return vendorCode;
	}

	public ParameterMap getConf() {
		return conf;
	}

	public byte[] getSecret() {
		return secret;
	}

	public NasScript getScript() {
		return script;
	}

	public Map<Integer, RadiusAttributeSet> getAttributeSetMap() {
		return attributeSetMap;
	}

	public Map<String, RadiusAttributeSet> getRealmAttributeMap() {
		return realmAttributeMap;
	}

	@Override
	public String toString() {
		String result = "Nas id: " + nasIdentifier + "; ip: "
				+ (nasIPAddress != null ? nasIPAddress.getHostAddress() : "null");
		return result;
	}

	/**
	 * Возвращает признак что карту можно активировать на нас.
	 */
	public boolean canActivateCard( Card card ) {
		// Parsed as (id non-zero and listed) or 0 listed: with {5} only cards with id 5 match,
		// while a 0 in the set lets every card match.
		return card.getServiceActivateId() != 0 && this.activateServices.contains(card.getServiceActivateId()) || this.activateServices.contains(0);
	}

	public boolean isMppeAddTypesAndPolicy() {
		return mppeAddTypesAndPolicy;
	}

	public Iterable<C> connections() {
		// Returns the map's values view, so it reflects connections added or removed later.
		return connections.values();
	}

	public int connectionCount() {
		return connections.size();
	}

	public String getDigestRealm() {
		return digestRealm;
	}

	public String getDigestQop() {
		return digestQop;
	}

	public int getResponseSendMode() {
		return responseSendMode;
	}

	/**
	 * Старт/стоп/апдейт соединения.
	 */
	public C setConnection( C nasCon, RadiusPacket request, Connection con, Connection conSlave ) {
		// Base version has no connection handling; subclasses supply it.
		throw new UnsupportedOperationException();
	}

	public C startConnection( RadiusListenerWorker<?> req, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet, Date time) {
		throw new UnsupportedOperationException();
	}

	public C stopConnection( RadiusListenerWorker<?> req, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet) {
		throw new UnsupportedOperationException();
	}

	public C updateConnection( RadiusListenerWorker<?> req, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet ) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Пересылает пакет в целевые RADIUS сервера.
	 */
	public void fanoutPacket(final RadiusListenerWorker<?> req, final RadiusPacket packet) {
		// Sends through the fanout created in the constructor; after destroy the fanout is shut
		// down.
		this.fanout.fanout(req, packet, 0);
	}

	public void destroy() {
		this.fanout.shutdown();
	}

	public boolean isCheckMessageAuthenticator() {
		return checkMessageAuthenticator;
	}
}
