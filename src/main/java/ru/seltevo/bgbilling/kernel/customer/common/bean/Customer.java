/*
 * Wraps a billing customer record whose details are stored as JSON text in data, and turns that
 * text into typed views. toCustomerF builds a natural-person bean, and toCustomerU builds a
 * legal-entity bean with director, bank list and contacts. JAXB sees id, customerType and
 * contractCount as XML attributes and data as an element. Nested enums name the customer types,
 * the identity-document fields and the slash paths used as value keys, and static lists group
 * those keys. Instances come from the setters or from a single-use Builder.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.common.Utils;

public class Customer
{
    private int id = 0;
    /**
     * Defaults to FIZ_CUSTOMER, so a Customer created without a type reports the natural-person
     * type.
     */
    private CustomerType customerType = CustomerType.FIZ_CUSTOMER;
    /**
     * JSON text with a top-level "customer" object. Both conversion methods parse it again on
     * every call, so a later setData is reflected in the next conversion.
     */
    private String data;
    private int contractCount;

    /**
     * U_VALUES, U_BANK_VALUES and U_DIRECTOR_VALUES group legal-entity keys, F_VALUES
     * natural-person keys and CONTACT_VALUES contact keys. INN is in both U_VALUES and F_VALUES,
     * and OGRNIP and OKPO are in none. Arrays.asList gives fixed-size lists, so add or remove on
     * them throws UnsupportedOperationException.
     */
    public static final List<Keys> U_VALUES = Arrays.asList(Keys.NAME, Keys.INN, Keys.KPP, Keys.OGRN, Keys.U_ADDRESS, Keys.P_ADDRESS);
    public static final List<Keys> U_BANK_VALUES = Arrays.asList(Keys.BANK_ACCOUNT, Keys.BANK_BIK);
    public static final List<Keys> U_DIRECTOR_VALUES = Arrays.asList(Keys.DIRECTOR_POSITION, Keys.DIRECTOR_NAME, Keys.DIRECTOR_REASON);
    public static final List<Keys> F_VALUES = Arrays.asList(Keys.FIRST_NAME, Keys.LAST_NAME, Keys.MIDDLE_NAME, Keys.INN, Keys.GENDER, Keys.BIRTHDAY);
    public static final List<Keys> CONTACT_VALUES = Arrays.asList(Keys.PHONE, Keys.MOBILE, Keys.EMAIL);

    @XmlAttribute
    public int getId()
    {
        return id;
    }

    @XmlAttribute
    public CustomerType getCustomerType()
    {
        return customerType;
    }

    @XmlElement
    public String getData()
    {
        return data;
    }

    @XmlAttribute
    public int getContractCount()
    {
        return contractCount;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setCustomerType(CustomerType customerType)
    {
        this.customerType = customerType;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public void setContractCount(int contractCount)
    {
        this.contractCount = contractCount;
    }

    public CustomerF toCustomerF()
    {
        // Throws JSONException if data is not JSON object text. A missing or non-object
        // "customer", "fio" or "contact" is replaced by an empty object, so optString returns ""
        // instead of failing. For example, {"customer":{"inn":"7700"}} gives INN "7700", empty
        // names, gender and birthday, and a contact with three empty lists.
        JSONObject json = new JSONObject(this.data);
        JSONObject jsonCustomer = Optional.ofNullable(json.optJSONObject("customer")).orElse(new JSONObject());
        JSONObject fioCustomer = Optional.ofNullable(jsonCustomer.optJSONObject("fio")).orElse(new JSONObject());
        JSONObject contactCustomer = Optional.ofNullable(jsonCustomer.optJSONObject("contact")).orElse(new JSONObject());

        return new CustomerF()
                .setNameFirst(fioCustomer.optString("first"))
                .setNameLast(fioCustomer.optString("last"))
                .setNameMiddle(fioCustomer.optString("middle"))
                .setInn(jsonCustomer.optString("inn"))
                .setGender(jsonCustomer.optString("gender"))
                .setBirthday(jsonCustomer.optString("birthday"))
                .setContact(CustomerContact.fromJson(contactCustomer));
    }

    public CustomerU toCustomerU()
    {
        // Parses data the same way as toCustomerF. A missing "director" yields a director with
        // empty strings, and a missing or non-array "banks" yields an empty bank list.
        JSONObject json = new JSONObject(this.data);
        JSONObject jsonCustomer = Optional.ofNullable(json.optJSONObject("customer")).orElse(new JSONObject());
        JSONObject directorCustomer = Optional.ofNullable(jsonCustomer.optJSONObject("director")).orElse(new JSONObject());
        JSONObject contactCustomer = Optional.ofNullable(jsonCustomer.optJSONObject("contact")).orElse(new JSONObject());
        JSONArray jsonBanks = Optional.ofNullable(jsonCustomer.optJSONArray("banks")).orElse(new JSONArray());

        List<CustomerBankInfo> bankInfos = new ArrayList<>();
        // Each bank element is cast to JSONObject, so an entry such as a bare string throws
        // ClassCastException. The array order is kept in bankInfos.
        for (int index = 0; index < jsonBanks.length(); index++)
        {
            bankInfos.add(CustomerBankInfo.fromJson((JSONObject) jsonBanks.get(index)));
        }
        // Addresses are read from "address" and "post_address", the same names that end the
        // U_ADDRESS and P_ADDRESS key paths.
        return new CustomerU()
                .setName(jsonCustomer.optString("name"))
                .setInn(jsonCustomer.optString("inn"))
                .setKpp(jsonCustomer.optString("kpp"))
                .setOgrn(jsonCustomer.optString("ogrn"))
                .setAddress(jsonCustomer.optString("address"))
                .setPostAddress(jsonCustomer.optString("post_address"))
                .setDirector(CustomerDirector.fromJson(directorCustomer))
                .setBanks(bankInfos)
                .setContact(CustomerContact.fromJson(contactCustomer));
    }

    /**
     * Returns the constant whose key path equals key. Only CustomerFizDocument is searched; any
     * other class, a blank key as judged by Utils.isBlankString, a null class or no match returns
     * null. For example, define("/customer/document/passport_rf/series",
     * CustomerFizDocument.class) returns PASSPORT_RF_SERIAL. The cast to T holds because
     * isAssignableFrom checked the class first.
     */
    public static <T> T define(String key, Class<T> enumWithKey)
    {
        if (Utils.isBlankString(key) || enumWithKey == null)
        {
            return null;
        }

        if (CustomerFizDocument.class.isAssignableFrom(enumWithKey))
        {
            for (CustomerFizDocument document : CustomerFizDocument.values())
            {
                if (document.key.equals(key))
                {
                    return (T) document;
                }
            }
        }
        return null;
    }

    /**
     * Maps the codes "u" and "f" to the legal and natural person types, each with a Russian label.
     */
    public enum CustomerType
    {
        JUR_CUSTOMER("u", "юр. лицо"),
        FIZ_CUSTOMER("f", "физ. лицо");

        private String type;
        private String title;

        CustomerType(String type, String title)
        {
            this.type = type;
            this.title = title;
        }

        public String getType()
        {
            return type;
        }

        public String getTitle()
        {
            return title;
        }

        /**
         * Scans the constants in declaration order. defineType("u") returns JUR_CUSTOMER, while an
         * unknown code or null returns null because equals never matches.
         */
        public static CustomerType defineType(String type)
        {
            return Stream.of(values())
                    .filter(item -> item.getType().equals(type))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * type is "list", "text" or "date". key is a path under /customer/document, and a "list"
     * entry's path prefixes the fields after it: for example, PASSPORT_RF heads its series,
     * number, code, issued, date and address. All keys are distinct, so define finds at most one
     * match.
     */
    public enum CustomerFizDocument
    {
        DOCUMENT_TYPE("list", "/customer/document/type", "Документ"),
        PASSPORT_RF("list", "/customer/document/passport_rf", "Паспорт РФ"),
        PASSPORT_RF_SERIAL("text", "/customer/document/passport_rf/series", "Серия"),
        PASSPORT_RF_NUMBER("text", "/customer/document/passport_rf/number", "Номер"),
        PASSPORT_RF_CODE("text", "/customer/document/passport_rf/code", "Код"),
        PASSPORT_RF_WHO_GIVE("text", "/customer/document/passport_rf/issued", "Выдан"),
        PASSPORT_RF_WHEN_GIVE("date", "/customer/document/passport_rf/date", "Дата выдачи"),
        PASSPORT_RF_ADDRESS("text", "/customer/document/passport_rf/address", "Адрес"),
        PASSPORT_FOREIGN("list", "/customer/document/passport_foreign", "Заграничный паспорт"),
        PASSPORT_FOREIGN_COUNTRY("text", "/customer/document/passport_foreign/country", "Страна"),
        PASSPORT_FOREIGN_NUMBER("text", "/customer/document/passport_foreign/number", "Номер"),
        PASSPORT_FOREIGN_WHO_GIVE("text", "/customer/document/passport_foreign/issued", "Выдан"),
        PASSPORT_FOREIGN_WHEN_GIVE("date", "/customer/document/passport_foreign/date", "Дата выдачи"),
        PASSPORT_FOREIGN_WHEN_EXPIRE("date", "/customer/document/passport_foreign/expire", "Действует до"),
        RESIDENCE_PERMIT("list", "/customer/document/residence_permit", "Вид на жительство"),
        RESIDENCE_PERMIT_NUMBER("text", "/customer/document/residence_permit/number", "Номер"),
        RESIDENCE_PERMIT_WHO_GIVE("text", "/customer/document/residence_permit/issued", "Выдан"),
        RESIDENCE_PERMIT_WHEN_GIVE("date", "/customer/document/residence_permit/date", "Дата выдачи"),
        RESIDENCE_PERMIT_WHEN_EXPIRE("date", "/customer/document/residence_permit/expire", "Действует до"),
        IDENT_CARD("list", "/customer/document/ident_card", "Паспорт иностранца"),
        IDENT_CARD_SERIAL("text", "/customer/document/ident_card/serial", "Серия"),
        IDENT_CARD_NUMBER("text", "/customer/document/ident_card/number", "Номер"),
        IDENT_CARD_WHO_GIVE("text", "/customer/document/ident_card/issued", "Выдан"),
        IDENT_CARD_WHEN_GIVE("date", "/customer/document/ident_card/date", "Дата выдачи");


        private String type;
        private String key;
        private String description;

        CustomerFizDocument(String type, String key, String description)
        {
            this.type = type;
            this.key = key;
            this.description = description;
        }

        public String type()
        {
            return this.type;
        }

        public String key()
        {
            return this.key;
        }

        public String description()
        {
            return this.description;
        }
    }

    /**
     * Each constant pairs a slash path with a Russian label. For instance, FIRST_NAME's
     * "/customer/fio/first" follows the same customer, fio, first nesting that toCustomerF reads.
     */
    public enum Keys
    {
        INN("/customer/inn", "ИНН"),
        NAME("/customer/name", "Наименование"),
        KPP("/customer/kpp", "КПП"),
        OGRN("/customer/ogrn", "ОГРН"),
        OGRNIP("/customer/ogrnip", "ОГРНИП"),
        OKPO("/customer/okpo", "ОКПО"),
        U_ADDRESS("/customer/address", "Юридический адрес"),
        P_ADDRESS("/customer/post_address", "Почтовый адрес"),

        FIRST_NAME("/customer/fio/first", "Имя"),
        LAST_NAME("/customer/fio/last", "Фамилия"),
        MIDDLE_NAME("/customer/fio/middle", "Отчество"),
        GENDER("/customer/gender", "Пол"),
        BIRTHDAY("/customer/birthday", "Дата рождения"),

        BANK_ACCOUNT("/customer/bank/account", "Р/с"),
        BANK_BIK("/customer/bank/bik", "БИК"),

        DIRECTOR_POSITION("/customer/director/post", "Должность"),
        DIRECTOR_NAME("/customer/director/fio", "ФИО"),
        DIRECTOR_REASON("/customer/director/acts", "Действует на основании"),

        MOBILE("/customer/contact/mobile", "Мобильный номер"),
        PHONE("/customer/contact/phone", "Стационарный номер"),
        EMAIL("/customer/contact/email", "E-mail");


        private String key;
        private String description;

        Keys(String key, String description)
        {
            this.key = key;
            this.description = description;
        }

        public String key()
        {
            return this.key;
        }

        public String description()
        {
            return this.description;
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Writes straight into the private fields of one Customer. build hands over that instance and
     * nulls the reference in finally, so the builder works once: a second build returns null, and
     * a setter called afterwards throws NullPointerException.
     */
    public static class Builder
    {
        private Customer customer;

        private Builder()
        {
            this.customer = new Customer();
        }

        public Builder setId(int id)
        {
            this.customer.id = id;
            return this;
        }

        public Builder setCustomerType(CustomerType customerType)
        {
            this.customer.customerType = customerType;
            return this;
        }

        public Builder setData(String data)
        {
            this.customer.data = data;
            return this;
        }

        public Builder setContractCount(int contractCount)
        {
            this.customer.contractCount = contractCount;
            return this;
        }

        public Customer build()
        {
            try
            {
                return customer;
            }
            finally
            {
                customer = null;
            }
        }
    }
}
