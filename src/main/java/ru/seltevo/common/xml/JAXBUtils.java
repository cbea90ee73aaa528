/*
 * Converts objects to and from XML with JAXB and caches a JAXBContext for each exact array of
 * classes. The marshal overloads build a context from the object's class, or a JAXBElement's
 * declared type, plus an optional extra class and the shared model types Id, IdTitle and Result.
 * They get a marshaller from ActionMarshallerStrategy and wrap beans that lack @XmlRootElement
 * before writing them. The unmarshal methods pick an element through XMLUtils.selectElement and
 * bind it. The nested XmlAdapter classes turn dates, amounts and periods into strings, and checked
 * JAXBException is rethrown as the unchecked DataBindingException.
 */
package ru.seltevo.common.xml;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.bind.JAXB;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.beans.Introspector;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;
import ru.seltevo.common.xml.strategy.ActionMarshallerStrategy;

/**
 * Полезные методы для работы с данными JAXB
 */
public class JAXBUtils {

    /**
     * Cache key built from the class array, compared element by element in order, so (A, B) and
     * (B, A) are different keys and get separate contexts. The array is stored as given, which for
     * getContext is the varargs array.
     */
    private static final class JAXBKey {
        final Class<?>[] type;

        public JAXBKey(Class<?>[] type) throws JAXBException {
            this.type = type;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(type);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;

            JAXBKey other = (JAXBKey) obj;
            if (!Arrays.equals(type, other.type))
                return false;

            return true;
        }
    }

    /**
     * Both keys and values are set to the SOFT reference type, so getContext has to treat any
     * miss, including an entry that was dropped, by building the context again.
     */
    private final static ConcurrentReferenceHashMap<JAXBKey, JAXBContext> JAXBCACHE_MAP = new ConcurrentReferenceHashMap<>(ConcurrentReferenceHashMap.ReferenceType.SOFT,
                    ConcurrentReferenceHashMap.ReferenceType.SOFT);

    /**
     * Возвращает JAXBContext для переданных типов (из кеша или созданный заново).
     * 
     * @param type
     *            типы для которых создаем контекст.
     * @return JAXBContext
     * @throws JAXBException
     *             ошибка JAXB
     */
    public static <T> JAXBContext getContext(Class<?>... type) throws JAXBException {
        JAXBKey key = new JAXBKey(type);

        // The check and the put are separate steps, so callers that miss at the same moment can
        // each create a context; whichever put runs last stays in the map.
        JAXBContext result = JAXBCACHE_MAP.get(key);
        if (result != null)
            return result;

        result = JAXBContext.newInstance(type);

        JAXBCACHE_MAP.put(key, result);
        return result;
    }

    /**
     * Picks the classes for the context. A JAXBElement contributes its declared type, because the
     * wrapper class is not a bound type itself. clazz adds the payload type of a generic Result
     * that cannot be read from the object. For example, marshal(resultOfFoo, Foo.class, node) asks
     * for (Result, Foo, Id, IdTitle, Result), and that is its own cache key.
     */
    private static Marshaller newMarshaller(Object jaxbObject, Class<?> clazz) {
        try {
            JAXBContext context;
            if (jaxbObject instanceof JAXBElement) {
                if (clazz != null) {
                    context = getContext(((JAXBElement<?>) jaxbObject).getDeclaredType(), clazz, Id.class,
                                    IdTitle.class, Result.class);
                } else {
                    context = getContext(((JAXBElement<?>) jaxbObject).getDeclaredType(), Id.class, IdTitle.class,
                                    Result.class);
                }
            } else {
                if (clazz != null) {
                    context = getContext(jaxbObject.getClass(), clazz, Id.class, IdTitle.class, Result.class);
                } else {
                    context = getContext(jaxbObject.getClass(), Id.class, IdTitle.class, Result.class);
                }
            }

            return new ActionMarshallerStrategy().newMarshaller(context);
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
    }

    private static Object jaxbWrap(final Object jaxbObject) {
        if (!(jaxbObject instanceof JAXBElement)) {
            Class<?> clazz = jaxbObject.getClass();
            XmlRootElement r = clazz.getAnnotation(XmlRootElement.class);
            if (r == null) {
                // Бины без XmlRootElement оборачиваем в JAXBElement
                return new JAXBElement(new QName(Introspector.decapitalize(clazz.getSimpleName())), (Class) clazz, jaxbObject);
            }
        }
        return jaxbObject;
    }

    /**
     * Маршалинг объекта
     * 
     * @param jaxbObject
     *            JAXB annotated класс
     * @param result
     *            результат преобразования
     */
    public static void marshal(final Object jaxbObject, final javax.xml.transform.Result result) {
        try {
            // The context is built from the unwrapped object before jaxbWrap runs, so it holds the
            // bean class itself and not JAXBElement.
            Marshaller marshaller = newMarshaller(jaxbObject, null);
            marshaller.marshal(jaxbWrap(jaxbObject), result);
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
    }

    /**
     * Маршалинг объекта
     * 
     * @param jaxbObject
     *            JAXB annotated класс
     * @param node
     *            элемент DOM в который будет записан маршаленный объект
     */
    public static void marshal(final Object jaxbObject, final Node node) {
        try {
            Marshaller marshaller = newMarshaller(jaxbObject, null);
            marshaller.marshal(jaxbWrap(jaxbObject), node);
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
    }

    /**
     * Маршалинг объекта
     * 
     * @param jaxbObject
     *            JAXB annotated класс
     * @param clazz
     *            тип данных объекта
     * @param node
     *            элемент DOM в который будет записан маршаленный объект
     */
    public static <T> void marshal(final Result<T> jaxbObject, final Class<T> clazz, final Node node) {
        try {
            // The clazz argument joins the context so that the content of the Result, typed only
            // as T, can be bound.
            Marshaller marshaller = newMarshaller(jaxbObject, clazz);
            marshaller.marshal(jaxbWrap(jaxbObject), node);
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
    }

    /**
     * Получение jaxb объекта заданного типа.
     * 
     * @param node
     *            содержимое тега из которого необходимо получить данные
     * @param expression
     *            XPath выражение за которым находится jaxb данные
     * @param clazz
     *            тип ожидаемого результата
     * @return данные извлеченные из XML документа
     * @throws Exception
     *             ошибка выборки элемента или маршалинга
     */
    public static <T> T unmarshal(Node node, String expression, Class<T> clazz) throws Exception {
        // Goes through the JAXB facade and not getContext, so the soft cache above is not used on
        // this path.
        return JAXB.unmarshal(new DOMSource(XMLUtils.selectElement(node, expression)), clazz);
    }

    /**
     * Получение {@link Result} с данными заданного типа.
     * 
     * @param doc
     *            документ, из элемента /data/*[namespace-uri()='http://common.seltevo.ru' and
     *            local-name()='result'] которого необходимо получить данные
     * @param clazz
     *            тип ожидаемого результата
     * @return данные извлеченные из XML документа
     * @throws DataBindingException
     *             ошибка маршалинга
     */
    public static <T> Result<T> unmarshalResult(Document doc, Class<T> clazz) throws Exception {
        try {
            // clazz joins the context so the payload inside Result can be bound. unmarshal with a
            // declared type returns a JAXBElement whether or not the root is annotated. The cast
            // to Result<T> is unchecked, so the payload is never compared with clazz.
            JAXBElement<Result> item = JAXBUtils
                            .getContext(Result.class, Id.class, IdTitle.class, clazz)
                            .createUnmarshaller()
                            .unmarshal(new DOMSource(XMLUtils.selectElement(doc,
                                            "/data/*[namespace-uri()='http://common.seltevo.ru' and local-name()='result']")),
                                            Result.class);
            return (Result<T>) item.getValue();
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
    }

    /**
     * Класс для отображения даты со временем в формате xml schema
     *
     */
    public static class DateTimeAdapter extends XmlAdapter<String, Date> {

        @Override
        public String marshal(Date v) throws Exception {
            if (v != null) {
                // A default GregorianCalendar takes the JVM default time zone, which fixes the
                // offset written into the xsd:dateTime text.
                GregorianCalendar c = new GregorianCalendar();
                c.setTime(v);
                return DatatypeConverter.printDateTime(c);
            }
            return null;
        }

        @Override
        public Date unmarshal(String v) throws Exception {
            // The text carries its own offset if it has one, and getTime turns it into an absolute
            // instant.
            return DatatypeConverter.parseDateTime(v).getTime();
        }

    }

    public static class SummaAdapter extends XmlAdapter<String, BigDecimal> {

        @Override
        public String marshal(BigDecimal v) throws Exception {
            if (v != null) {
                // Written with two fraction digits by way of Utils.formatBigDecimal. Reading keeps
                // whatever scale the text has, so "10.50" comes back with scale 2.
                return Utils.formatBigDecimal(v, 2);
            }
            return null;
        }

        @Override
        public BigDecimal unmarshal(String v) throws Exception {
            return new BigDecimal(v);
        }
    }

    /**
     * Класс для отображения даты в формате xml schema
     *
     */
    public static class DateAdapter extends XmlAdapter<String, Date> {
        @Override
        public String marshal(Date v) throws Exception {
            if (v != null) {
                // The year, month and day passed to the constructor are replaced by setTime; only
                // the calendar's default time zone affects which date gets printed.
                GregorianCalendar c = new GregorianCalendar(0, 0, 0);
                c.setTime(v);
                return DatatypeConverter.printDate(c);
            }
            return null;
        }

        @Override
        public Date unmarshal(String v) throws Exception {
            return DatatypeConverter.parseDate(v).getTime();
        }
    }

    /**
     * Класс для отображения даты в формате xml schema
     *
     */
    public static class LocalDateAdapter extends XmlAdapter<String, LocalDate> {

        @Override
        public String marshal(LocalDate v) throws Exception {
            if (v != null) {
                // LocalDate.toString and LocalDate.parse both use the ISO year-month-day form, so
                // the text round-trips with no time zone.
                return v.toString();
            }
            return null;
        }

        @Override
        public LocalDate unmarshal(String v) throws Exception {
            return LocalDate.parse(v);
        }
    }

    /**
     * Класс для отображения периода в формате xml schema
     *
     */
    public static class PeriodAdapter extends XmlAdapter<String, Period> {

        /**
         * Format is "from|to", and either side may be empty. A null Period becomes null, and an
         * empty one becomes "|".
         */
        private static final String delim = "|";

        @Override
        public String marshal(Period v) throws Exception {

            if (v != null) {
                StringBuilder builder = new StringBuilder();
                Calendar c = v.getDateFromCalendar();
                if (c != null) {
                    builder.append(DatatypeConverter.printDate(c));
                }
                builder.append(delim);
                c = v.getDateToCalendar();
                if (c != null) {
                    builder.append(DatatypeConverter.printDate(c));
                }
                return builder.toString();
            }
            return null;
        }

        @Override
        public Period unmarshal(String v) throws Exception {
            Period period = new Period();
            // indexOf greater than 0 needs at least one character before the bar. Worked cases:
            // "D1|D2" sets both dates, "|D2" sets only dateTo and "D1|" sets only dateFrom. "D1"
            // with no bar gives indexOf -1, so the first test fails, -1+1=0 differs from the
            // length, and substring(0) reads the whole text as dateTo. "" sets nothing, and null
            // gives an empty Period.
            if (v != null && v.indexOf(delim) > 0) {
                period.setDateFrom(DatatypeConverter.parseDate(v.substring(0, v.indexOf(delim))).getTime());
            }
            if (v != null && v.indexOf(delim) + 1 != v.length()) {
                period.setDateTo(DatatypeConverter.parseDate(v.substring(v.indexOf(delim) + 1)).getTime());
            }
            return period;
        }
    }

    /**
     * Класс для отображения периода с временем в формате xml schema
     *
     */
    public static class PeriodWithTimeAdapter extends XmlAdapter<String, PeriodWithTime> {

        private static final String delim = "|";

        @Override
        public String marshal(PeriodWithTime periodWithTime) throws Exception {
            if (periodWithTime != null) {
                StringBuilder builder = new StringBuilder();
                // Same layout as PeriodAdapter, but each side is an xsd:dateTime taken from a
                // LocalDateTime through TimeUtils. The parsing rules below treat an empty side, a
                // missing bar and null in the same way.
                Calendar c = TimeUtils.convertLocalDateTimeToCalendar(periodWithTime.getLocalDateTimeFrom());
                if (c != null) {
                    builder.append(DatatypeConverter.printDateTime(c));
                }
                builder.append(delim);
                c = TimeUtils.convertLocalDateTimeToCalendar(periodWithTime.getLocalDateTimeTo());
                if (c != null) {
                    builder.append(DatatypeConverter.printDateTime(c));
                }
                return builder.toString();
            }
            return null;
        }

        @Override
        public PeriodWithTime unmarshal(String v) throws Exception {
            PeriodWithTime period = new PeriodWithTime();
            if (v != null && v.indexOf(delim) > 0) {
                period.setLocalDateTimeFrom(TimeUtils
                                .convertDateToLocalDateTime(DatatypeConverter
                                                .parseDateTime(v.substring(0, v.indexOf(delim)))
                                                .getTime()));
            }
            if (v != null && v.indexOf(delim) + 1 != v.length()) {
                period.setLocalDateTimeTo(TimeUtils
                                .convertDateToLocalDateTime(DatatypeConverter
                                                .parseDateTime(v.substring(v.indexOf(delim) + 1))
                                                .getTime()));
            }
            return period;
        }
    }

}
