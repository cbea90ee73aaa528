/*
 * Serves JSON-over-HTTP calls to the endpoint classes behind JaxWsHandler. handle strips the /json
 * prefix from the path to resolve a module key, then reads the body as a JSON tree with user,
 * method and params. It authenticates from the HTTP session or from the credentials in the body,
 * then finds the interface and implementation methods by name. fillArgs turns params into
 * reflective arguments, Holder wrappers for OUT/INOUT parameters, and a name-to-value map used for
 * action lookup, permission checks and logging. The call runs in a fresh ServerContext bound to
 * the thread, and its result plus any Holder outputs are written back as a JsonResponse through
 * one statically configured ObjectMapper.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.util.VersionUtil;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.google.common.annotations.VisibleForTesting;

import jakarta.jws.WebParam;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.ws.Holder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceInfo;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

public class JsonWsHandler
    extends JaxWsHandler
{
    private static final Logger log = LogManager.getLogger();

    public static final String URL_PREFIX = "/json";
    /**
     * Cached so handle can cut the prefix off the path info, e.g. "/json/x/y" leaves "/x/y" for
     * ModuleKey.getModuleKey.
     */
    private static final int URL_PREFIX_LENGTH = URL_PREFIX.length();

    /**
     * Day-only pattern with no time or offset, used by LocalDateSerializer and
     * LocalDateDeserializer.
     */
    private static final String SELTEVO_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Datetime pattern whose XXX part prints and requires a zone offset such as +03:00 or Z;
     * shared by SeltevoJsonDateFormat and the LocalDateTime serializer and deserializer.
     */
    @VisibleForTesting
    static final String SELTEVO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * Single mapper shared by every request, used both to read request trees and to write
     * responses, and configured once in the static block below before any use.
     */
    @VisibleForTesting
    static final ObjectMapper MAPPER;

    static
    {
        MAPPER = new ObjectMapper();

        // Unknown JSON properties are skipped instead of failing, so extra fields inside params
        // objects do not abort a call.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // java.util.Date values are read and written through SeltevoJsonDateFormat rather than
        // Jackson's default format.
        MAPPER.setDateFormat(new SeltevoJsonDateFormat());

        // All custom serializers and deserializers go into one module, each added by its own
        // toModule helper.
        SimpleModule module = new SimpleModule();
        JSONObjectSerializer.toModule(module);
        DataHandlerSerializer.toModule(module);
        LocalDateTimeSerializer.toModule(module);
        LocalDateTimeDeserializer.toModule(module);
        LocalDateSerializer.toModule(module);
        LocalDateDeserializer.toModule(module);
        MAPPER.registerModule(module);

        // Lets beans annotated only for JAXB serialize the same way in JSON: transient members are
        // dropped and attribute names are honoured.
        AnnotationIntrospector introspector = new AnnotationIntrospector()
        {
            @Override
            public Version version()
            {
                return VersionUtil.parseVersion("2.4.1", "com.fasterxml.jackson.module",
                    "jackson-module-seltevo-jaxb-annotations");
            }

            @Override
            public boolean hasIgnoreMarker(AnnotatedMember m)
            {
                // Members marked XmlTransient are ignored by Jackson in both directions.
                return m.getAnnotation(XmlTransient.class) != null;
            }

            @Override // not from JacksonAnnotationIntrospector
            public PropertyName findNameForSerialization(Annotated a)
            {
                // An explicit XmlAttribute name is used as the JSON name; a blank name or JAXB's
                // "##default" marker falls back to the Java property name.
                XmlAttribute pann = a.getAnnotation(XmlAttribute.class);
                if (pann != null)
                {
                    if (Utils.notBlankString(pann.name()) && !"##default".equals(pann.name()))
                    {
                        return new PropertyName(pann.name());
                    }
                    return PropertyName.USE_DEFAULT;
                }

                XmlElement el = a.getAnnotation(XmlElement.class);
                XmlElements els = a.getAnnotation(XmlElements.class);
                // XmlElement or XmlElements marks the member as a property with its default name;
                // the element's own name attribute is not consulted.
                if (el != null || els != null)
                {
                    return PropertyName.USE_DEFAULT;
                }
                // Null means no opinion, so other annotations or the default visibility rules
                // decide.
                return null;
            }

            @Override // not from JacksonAnnotationIntrospector
            public PropertyName findNameForDeserialization(Annotated a)
            {
                // Deserialization uses the same naming rules so property names read back exactly
                // as they were written.
                return findNameForSerialization(a);
            }
        };

        // Jackson's own annotations are the primary introspector; the JAXB-based one is consulted
        // when the primary yields nothing.
        MAPPER.setAnnotationIntrospector(AnnotationIntrospector.pair(new JacksonAnnotationIntrospector(), introspector));
    }

    /**
     * Envelope written for every handled request: status stays "ok" until a setError call, and
     * data holds the method result under "return" plus one entry per Holder output.
     */
    public static class JsonResponse
    {
        public static final String STATUS_OK = "ok";
        public static final String STATUS_ERROR = "error";

        private String status = STATUS_OK;

        private String exception;
        /**
         * Defaults give an ok response an empty message and null exception and tag.
         */
        private String message = "";
        private String tag = null;

        public String getStatus()
        {
            return this.status;
        }

        public void setError(String exception, String error)
        {
            this.status = STATUS_ERROR;
            this.exception = exception;
            this.message = error;
        }

        /**
         * Variant used for BGException causes so their tag reaches the client.
         */
        public void setError(String exception, String error, String tag)
        {
            this.status = STATUS_ERROR;
            this.exception = exception;
            this.message = error;
            this.tag = tag;
        }

        public String getMessage()
        {
            return this.message;
        }

        public String getTag()
        {
            return this.tag;
        }

        public String getException()
        {
            return this.exception;
        }

        /**
         * Serialized as the "data" object; the getter exposes the live map.
         */
        private Map<String, Object> data = new HashMap<>();

        public Map<String, Object> getData()
        {
            return data;
        }

        /**
         * Put before Holder outputs in handle, so a Holder parameter named "return" would replace
         * this value.
         */
        public void setDataReturn(Object data)
        {
            this.data.put("return", data);
        }

        public void setData(String key, Object data)
        {
            this.data.put(key, data);
        }
    }

    /**
     * Formats and parses java.util.Date for MAPPER using the offset pattern, with ISO-8601 parsing
     * as a fallback.
     */
    private static class SeltevoJsonDateFormat
        extends StdDateFormat
    {
        public SeltevoJsonDateFormat()
        {
            // Sets the JVM default zone so this format's zone matches the LocalDate and
            // LocalDateTime converters, which also use the system zone.
            setTimeZone(TimeZone.getDefault());
        }

        @Override
        protected Date parseAsISO8601(String dateStr, ParsePosition pos) throws ParseException
        {
            // A new SimpleDateFormat per call avoids sharing that non-thread-safe class across
            // requests; parse with a ParsePosition returns null on mismatch instead of throwing.
            // For example, a time part like "10:00:00.000Z" stops at '.' where the offset is
            // expected, so it falls back to StdDateFormat.
            Date result = new SimpleDateFormat(SELTEVO_DATETIME_FORMAT).parse(dateStr, pos);
            if (result == null)
            {
                try
                {
                    return super.parseAsISO8601(dateStr, pos);
                }
                catch (Exception ex)
                {
                    // Fallback failures are logged and yield null instead of propagating.
                    BGLogger.error(ex);
                    return null;
                }
            }
            return result;
        }

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
        {
            // Output uses the offset pattern in the new formatter's default (JVM) zone, not
            // StdDateFormat's own layout.
            return new SimpleDateFormat(SELTEVO_DATETIME_FORMAT).format(date, toAppendTo, fieldPosition);
        }

        @Override
        public StdDateFormat clone()
        {
            // Jackson clones date formats before use; returning a fresh instance keeps the custom
            // pattern, but settings changed on the original are not carried over.
            return new SeltevoJsonDateFormat();
        }
    }

    /**
     * Writes a JSONObject as an object with one "json" field holding its text, e.g. {"a":1}
     * becomes {"json":"{\"a\":1}"}.
     */
    private static class JSONObjectSerializer
        extends JsonSerializer<JSONObject>
    {
        @Override
        public void serialize(JSONObject value, JsonGenerator gen, SerializerProvider serializers) throws IOException
        {
            gen.writeStartObject();
            gen.writeStringField("json", value.toString());
            gen.writeEndObject();
        }

        private static void toModule(SimpleModule module)
        {
            module.addSerializer(JSONObject.class, new JSONObjectSerializer());
        }
    }

    private static class DataHandlerSerializer
        extends JsonSerializer<DataHandler>
    {
        @Override
        public void serialize(DataHandler value, JsonGenerator gen, SerializerProvider serializers) throws IOException
        {
            // Reads the whole stream into memory and writes it as one Base64 string.
            gen.writeString(Base64.getEncoder().encodeToString(IOUtils.toByteArray(value.getInputStream())));
        }

        private static void toModule(SimpleModule module)
        {
            module.addSerializer(DataHandler.class, new DataHandlerSerializer());
        }
    }

    private static class LocalDateSerializer
        extends JsonSerializer<LocalDate>
    {
        @Override
        public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException
        {
            // The date becomes the start of that day in the JVM zone and is printed with the day
            // pattern in the same zone, so the calendar day is unchanged.
            Date date = Date.from(value.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            gen.writeString(new SimpleDateFormat(SELTEVO_DATE_FORMAT).format(date));
        }

        private static void toModule(SimpleModule module)
        {
            module.addSerializer(LocalDate.class, new LocalDateSerializer());
        }
    }

    private static class LocalDateTimeSerializer
        extends JsonSerializer<LocalDateTime>
    {
        @Override
        public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException
        {
            // The local datetime is read as being in the JVM zone and printed with that zone's
            // offset.
            Date date = Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
            gen.writeString(new SimpleDateFormat(SELTEVO_DATETIME_FORMAT).format(date));
        }

        private static void toModule(SimpleModule module)
        {
            module.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer());
        }
    }

    private static class LocalDateDeserializer
        extends JsonDeserializer<LocalDate>
    {
        @Override
        public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException
        {
            ObjectCodec oc = p.getCodec();
            // The value must be a JSON string; any other node type, including JSON null, fails
            // this cast.
            TextNode node = (TextNode) oc.readTree(p);
            String dateString = node.textValue();
            Date date;
            try
            {
                date = new SimpleDateFormat(SELTEVO_DATE_FORMAT).parse(dateString);
            }
            catch (ParseException e)
            {
                throw new IOException("Invalid date value '" + dateString + "', expected " + SELTEVO_DATE_FORMAT, e);
            }
            // Converted back through the JVM zone, mirroring LocalDateSerializer.
            return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }

        private static void toModule(SimpleModule module)
        {
            module.addDeserializer(LocalDate.class, new LocalDateDeserializer());
        }
    }

    private static class LocalDateTimeDeserializer
        extends JsonDeserializer<LocalDateTime>
    {
        @Override
        public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException
        {
            ObjectCodec oc = p.getCodec();
            TextNode node = (TextNode) oc.readTree(p);
            String dateString = node.textValue();
            Date date;
            try
            {
                // The offset is required; the text becomes an instant and is then shifted into the
                // JVM zone, e.g. a time of 10:00:00+00:00 on a +03:00 JVM yields 13:00 local.
                date = new SimpleDateFormat(SELTEVO_DATETIME_FORMAT).parse(dateString);
            }
            catch (ParseException e)
            {
                throw new IOException("Invalid datetime value '" + dateString + "', expected " + SELTEVO_DATETIME_FORMAT, e);
            }
            return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        }

        private static void toModule(SimpleModule module)
        {
            module.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer());
        }
    }

    /**
     * Reads one string of whitespace-separated numbers into a set, e.g. "1 2 2" gives {1, 2};
     * duplicates collapse and order is lost.
     */
    public static class StringToIntegerSetDeserializer
        extends JsonDeserializer<Set<Integer>>
    {
        @Override
        public Set<Integer> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException
        {
            String value = p.readValueAs(String.class);
            // Splits on each single whitespace character, so consecutive spaces produce empty
            // tokens passed to Utils.parseInt.
            String[] values = value.split("\\s");
            Set<Integer> result = new HashSet<>(values.length);
            for(String val : values)
            {
                result.add(Utils.parseInt(val));
            }
            return result;
        }
    }

    /**
     * Builds a ContractAutopaymentMode from a JSON object selected by its "mode" field. A missing
     * or unknown mode name makes valueOf throw IllegalArgumentException, and any AutopaymentMode
     * constant not handled below yields null.
     */
    public static class ContractAutopaymentModeDeserializer
        extends JsonDeserializer<ContractAutopaymentMode>
    {
        @Override
        public ContractAutopaymentMode deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException
        {
            JSONObject jsonObject = p.readValueAs(JSONObject.class);

            ContractAutopaymentMode mode;
            switch(AutopaymentMode.valueOf(jsonObject.optString("mode")))
            {
                case AUTO:
                    // Absent amounts default to zero.
                    mode = new ContractAutopaymentMode
                        .ContractAutopaymentModeAuto()
                        .setDaySum(jsonObject.optBigDecimal("daySum", BigDecimal.ZERO))
                        .setDaySumMax(jsonObject.optBigDecimal("daySumMax", BigDecimal.ZERO))
                        .setWeekSum(jsonObject.optBigDecimal("weekSum", BigDecimal.ZERO))
                        .setWeekSumMax(jsonObject.optBigDecimal("weekSumMax", BigDecimal.ZERO))
                        .setMonthSum(jsonObject.optBigDecimal("monthSum", BigDecimal.ZERO))
                        .setMonthSumMax(jsonObject.optBigDecimal("monthSumMax", BigDecimal.ZERO));
                    break;
                // WEEK and MONTH share the periodic class, differing only in the mode passed in; a
                // missing day defaults to 1 and missing sums to zero.
                case WEEK:
                    mode = new ContractAutopaymentMode
                        .ContractAutopaymentModePeriodic(AutopaymentMode.WEEK)
                        .setDay(jsonObject.optInt("day", 1))
                        .setSum(jsonObject.optBigDecimal("sum", BigDecimal.ZERO))
                        .setSumMin(jsonObject.optBigDecimal("sumMin", BigDecimal.ZERO))
                        .setSumMax(jsonObject.optBigDecimal("sumMax", BigDecimal.ZERO));
                    break;
                case MONTH:
                    mode = new ContractAutopaymentMode
                        .ContractAutopaymentModePeriodic(AutopaymentMode.MONTH)
                        .setDay(jsonObject.optInt("day", 1))
                        .setSum(jsonObject.optBigDecimal("sum", BigDecimal.ZERO))
                        .setSumMin(jsonObject.optBigDecimal("sumMin", BigDecimal.ZERO))
                        .setSumMax(jsonObject.optBigDecimal("sumMax", BigDecimal.ZERO));
                    break;
                default:
                    mode = null;
            }
            return mode;
        }
    }

    /**
     * Holds fillArgs output: args is the positional array for the reflective call, namedArgs maps
     * parameter names to converted values for action lookup, permission checks and logging, and
     * returnArgs maps OUT/INOUT names to the Holders read back after the call.
     */
    protected static final class Args
    {
        private final Object[] args;
        private final Map<String, Object> namedArgs;
        private final Map<String, Holder<Object>> returnArgs;

        private Args(Object[] args, Map<String, Object> namedArgs, Map<String, Holder<Object>> returnArgs)
        {
            this.args = args;
            this.namedArgs = namedArgs;
            this.returnArgs = returnArgs;
        }
    }

    public JsonWsHandler(final ServletContext servletContext) throws BGException
    {
        super(servletContext);
    }

    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response)
    {
        // A path that maps to no module key returns false and leaves the request unhandled.
        final ModuleKey moduleKey = ModuleKey.getModuleKey(request.getPathInfo().substring(URL_PREFIX_LENGTH));
        if (moduleKey != null)
        {
            try
            {
                // The whole body is read into memory and decoded as UTF-8 before parsing.
                final String requestBody = new String(Utils.readByBlock(request.getInputStream()), "UTF-8");
                JsonNode root = MAPPER.readTree(requestBody);

                // Created before authentication so every failure below is reported inside it.
                JsonResponse jsonResponse = new JsonResponse();

                Subject subject;
                Integer userId;
                try
                {
                    long time = System.currentTimeMillis();

                    // getSession(false) never creates a session; without one, each call must carry
                    // credentials and login stores nothing.
                    HttpSession httpSession = request.getSession(false);
                    subject = httpSession != null ? (Subject) httpSession.getAttribute("subject") : null;
                    userId = httpSession != null ? (Integer) httpSession.getAttribute("user_id") : null;

                    if (subject == null)
                    {
                        String user = "";
                        String pswd = "";

                        JsonNode userNode = root.get("user");
                        if (userNode == null)
                            throw new LoginException("Не передан элемент user");

                        // The password is read and then overwritten with asterisks in the tree, so
                        // the later logRequest call records the masked value.
                        user = MAPPER.convertValue(userNode.get("user"), String.class);
                        pswd = MAPPER.convertValue(userNode.get("pswd"), String.class);
                        ((ObjectNode) userNode).put("pswd", "********");

                        if (Utils.isBlankString(user) || Utils.isBlankString(pswd))
                            throw new LoginException("Не переданы атрибуты 'user' либо 'pswd'");

                        // A successful login with an existing session stores the subject there, so
                        // later calls in that session skip this block.
                        subject = login(user, pswd, httpSession);
                        userId = UserLoginModule.getUser(subject).getId();
                    }

                    // The method name is taken from the top-level "method" field; a blank name is
                    // rejected.
                    final String method = root.get("method").asText();
                    if (Utils.isBlankString(method))
                        throw new BGException("Поле 'method' не определено");

                    Class<?> implementorClass = findEndpointClass(moduleKey);
                    if (implementorClass == null)
                    {
                        throw new BGException("Не найден сервис: " + moduleKey.module + ":" + moduleKey.service);
                    }

                    Method mIface = null;
                    Method mImpl = null;
                    try
                    {
                        // The interface method is found by name alone and then mapped to the
                        // implementation's method; any failure here is wrapped with the method and
                        // class names.
                        mIface = getMethodByName(findInterfaceClass(moduleKey.service, implementorClass), method);
                        mImpl = getMethodImpl(implementorClass, mIface);
                    }
                    catch (Exception e)
                    {
                        throw new BGException("unknown error process method " + method + " from json-ws-impl " + implementorClass, e);
                    }

                    final JsonNode params = root.get("params");
                    // Arguments are built before the permission check because the check and
                    // FindAction need the named values.
                    Args args = fillArgs(params, root, mIface, mImpl);

                    // The contract id comes from "cid" or else "contractId" in params, with
                    // conversion errors ignored and 0 as the last default; e.g.
                    // {"contractId":"15"} leaves cid null and then converts to 15.
                    Integer contractId = null;
                    try
                    {
                        contractId = MAPPER.convertValue(params.get("cid"), Integer.class);
                    }
                    catch (Exception ignore)
                    {
                    }
                    try
                    {
                        if (contractId == null)
                            contractId = MAPPER.convertValue(params.get("contractId"), Integer.class);
                    }
                    catch (Exception ignore)
                    {
                    }
                    if (contractId == null)
                        contractId = 0;

                    // FindAction.find takes the module id as a one-element string array.
                    String[] midRef = {String.valueOf(moduleKey.moduleId)};
                    ModuleAction moduleAction = FindAction.find(midRef, moduleKey.service, method, args.namedArgs);

                    // Checks are skipped when authorization is disabled or for user id 1.
                    if (requestCheckAuthorization && userId != 1)
                    {
                        permissionChecker
                            .checkActionAllow(userId,
                                String.valueOf(moduleKey.moduleId),
                                moduleAction, moduleKey.service, method, contractId,
                                args.namedArgs);
                    }

                    // The logged tree carries the masked password set above.
                    logRequest(request, userId, contractId, midRef, moduleAction, moduleKey.service, method, root);

                    ServiceInfo<?> helper = ServiceInfo.getServiceHelper(implementorClass);

                    // The caller's thread context is saved and restored in finally, so the worker
                    // thread does not keep this request's context.
                    final ThreadContext parent = ThreadContext.get();
                    ServerContext ctx = null;
                    try
                    {
                        // Each call gets its own ServerContext for this module and user; it is
                        // destroyed in finally only if it was constructed.
                        ctx = new ServerContext(setup, moduleKey.moduleId, userId);
                        ctx.init();
                        ThreadContext.set(ctx);

                        // A new implementation instance is created per request through its
                        // no-argument constructor.
                        Object result = helper.invoke(ctx, setup, implementorClass.getDeclaredConstructor()
                            .newInstance(), mImpl, args.args, moduleKey.moduleId, userId);

                        // в методы возможно передавались Holder, которые обновились при вызове
                        jsonResponse.setDataReturn(result);
                        // After the call each Holder holds whatever the method set, and it is
                        // returned under its parameter name.
                        for (Map.Entry<String, Holder<Object>> me : args.returnArgs.entrySet())
                        {
                            jsonResponse.setData(me.getKey(), me.getValue().value);
                        }

                        log.debug("executing {}.{}; time => {} ms.", implementorClass.getName(), mImpl.getName(),
                            System.currentTimeMillis() - time);
                    }
                    finally
                    {
                        if (ctx != null)
                        {
                            ctx.destroy();
                        }
                        ThreadContext.set(parent);
                    }
                }
                catch (InvocationTargetException e)
                {
                    // The invoked method's own exception is unwrapped so the client sees its class
                    // and message; BGMessageException causes are not logged as errors.
                    Throwable cause = e.getCause();
                    if (cause instanceof BGException)
                    {
                        jsonResponse.setError(cause.getClass().getName(), cause.getMessage(),
                            ((BGException) cause).getTag());
                    }
                    else
                        jsonResponse.setError(cause.getClass().getName(), cause.getMessage());

                    if (!(cause instanceof BGMessageException))
                    {
                        log.error("error executing", e);
                    }
                }
                catch (Throwable e)
                {
                    // Any other failure, such as login, lookup, argument parsing or the permission
                    // check, is reported with its class name and message.
                    jsonResponse.setError(e.getClass().getName(), e.getMessage());
                    log.error("error executing", e);
                }
                finally
                {
                    // Written in finally so the client gets the envelope on success and on error;
                    // an IOException while writing goes to the outer catch.
                    MAPPER.writeValue(response.getOutputStream(), jsonResponse);
                }
            }
            catch (IOException e)
            {
                log.error(e.getMessage(), e);
            }

            // True whenever the path matched a module key, even if the response could not be
            // written.
            return true;
        }

        return false;
    }

    /**
     * Авторизуется пользователя по логину и паролю
     */
    private Subject login(String userName, String userPswd, HttpSession session) throws LoginException
    {
        Subject subject = UserLoginModule.auth(loginContextName, userName, userPswd);
        User user = UserLoginModule.getUser(subject);
        // Storing the user id and subject lets handle read both from the session on later
        // requests.
        if (session != null)
        {
            session.setAttribute("user_id", user.getId());
            session.setAttribute("subject", subject);
        }
        return subject;
    }

    /**
     * Takes parameter types from the implementation method but names and annotations from the
     * interface method, indexing both by the same position, so both must declare the same
     * parameters in the same order.
     */
    protected Args fillArgs(JsonNode params, JsonNode root, Method mIface, Method mImpl)
    {
        final Type[] parameterTypes = mImpl.getGenericParameterTypes();
        final int paramListLength = parameterTypes.length;
        final Object[] args = new Object[paramListLength];
        Map<String, Object> map = new HashMap<String, Object>(paramListLength);
        Map<String, Holder<Object>> returnMap = new HashMap<String, Holder<Object>>();

        final Parameter[] parameters = mIface.getParameters();
        final Annotation[][] paramsAnnotations = mIface.getParameterAnnotations();

        for (int i = 0; i < paramListLength; i++)
        {
            WebParam wp = null;
            Type type = parameterTypes[i];
            String paramName = null;
            Annotation[] paramAnnotations = paramsAnnotations[i];
            // A single annotation is taken to be WebParam and supplies the name; otherwise the
            // reflective parameter name is used, which is argN unless the classes were compiled
            // with parameter names.
            if (paramAnnotations.length == 1)
            {
                wp = (WebParam) paramAnnotations[0];
                paramName = wp.name();
            }
            else
            {
                paramName = parameters[i].getName();
            }

            try
            {
                JsonNode paramValue = params.get(paramName);

                // OUT/INOUT parameters always get a Holder, even when absent from params, in which
                // case its value is the null conversion. The class comes from the Holder's type
                // argument, using the raw type for generics, e.g. Holder<List<X>> converts to
                // List.
                if (wp != null && (wp.mode() == WebParam.Mode.INOUT || wp.mode() == WebParam.Mode.OUT))
                {
                    // для Holder параметров создается специальный Holder
                    // заполненный исходными данными, и возвращаются изменения
                    Object t = ((ParameterizedType) type).getActualTypeArguments()[0];
                    Class<?> clazz = null;
                    if (t instanceof ParameterizedType)
                        clazz = (Class<?>) ((ParameterizedType) t).getRawType();
                    else
                        clazz = ((Class<?>) t);

                    Object value = MAPPER.convertValue(paramValue, clazz);
                    Holder<Object> holder = new Holder<Object>(value);
                    args[i] = holder;
                    // Holder parameters go only into returnArgs, not into the named map.
                    returnMap.put(paramName, holder);
                }
                else if (paramValue != null)
                {
                    Object o = null;

                    if (type instanceof ParameterizedType)
                    {
                        ParameterizedType pType = (ParameterizedType) type;
                        Class<?> rawType = (Class<?>) pType.getRawType();

                        // A Class parameter takes the JSON text as a class name and loads it with
                        // Class.forName.
                        if ("java.lang.Class".equals(rawType.getName()))
                        {
                            // для java.lang.Class не используется ParameterizedType
                            // поэтому используется ее имя для получения реального объекта класса
                            args[i] = Class.forName((paramValue.asText()));
                        }
                        else
                        {
                            Type[] genericTypes = pType.getActualTypeArguments();
                            int size = genericTypes.length;
                            Class<?>[] genericTypeArgClasses = new Class<?>[size];

                            for (int c = 0; c < size; c++)
                            {
                                // Each type argument is cast to Class, so nested generics such as
                                // Map<String, List<Integer>> fail here and are wrapped below.
                                genericTypeArgClasses[c] = (Class<?>) genericTypes[c];
                            }

                            o = MAPPER.getTypeFactory().constructParametricType(rawType, genericTypeArgClasses);
                        }
                    }
                    else
                    {
                        Class<?> clazz = (Class<?>) type;

                        if (clazz.isArray())
                        {
                            // Arrays are converted through their component type.
                            o = MAPPER.getTypeFactory().constructArrayType(clazz.getComponentType());
                        }
                        else
                        {
                            o = MAPPER.getTypeFactory().constructType(clazz);
                        }
                    }

                    // Skips conversion when the Class branch already filled the slot.
                    if (args[i] == null) // not processed
                    {
                        args[i] = MAPPER.convertValue(paramValue, (JavaType) o);
                    }

                    map.put(paramName, args[i]);
                }

                String defaultSuffix = "";
                // Missing boolean, int and long parameters get false, 0 and 0L because a
                // reflective call cannot pass null for a primitive; e.g. an absent int "limit"
                // becomes 0 and is logged with "(default)". Other types stay null.
                if (args[i] == null)
                {
                    String typeName = type.getTypeName();
                    if ("boolean".equals(typeName))
                    {
                        args[i] = false;
                    }
                    else if ("int".equals(typeName))
                    {
                        args[i] = 0;
                    }
                    else if ("long".equals(typeName))
                    {
                        args[i] = 0L;
                    }
                    if (args[i] != null)
                        defaultSuffix = " (default)";
                }

                log.debug("{} [{}] => {}{} ({})", paramName, i, args[i], defaultSuffix, type.getTypeName());
            }
            catch (Exception e)
            {
                // Any failure is wrapped with the parameter name and index, and handle reports it
                // through its general error branch.
                throw new RuntimeException("Error of parsing arg '" + paramName + "' [" + i + "] for method " + mIface
                    .getName() + " : " + e.getMessage(), e);
            }
        }
        // The named map holds only parameters present in params; Holder and defaulted parameters
        // are left out.
        return new Args(args, map, returnMap);
    }
}
