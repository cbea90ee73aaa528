/*
 * Holds one bank account of a legal entity: BIK, bank name, settlement and correspondent account
 * numbers and an identifier. toCustomerU calls fromJson for each element of the "banks" array;
 * otherwise the chained setters, which return this, fill it.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import java.util.Objects;

import org.json.JSONObject;

/** Информация о банке/счетах для юрл. лица */
public class CustomerBankInfo {

    private String bik;

    private String name;

    /** номер расчетного счета счет */
    private String accountR;

    /** номер корреспондентский счет */
    private String accountC;

    /** Идентификатор */
    private String uuid;


    public CustomerBankInfo() { }


    public String getBik() {
        return bik;
    }

    public String getName() {
        return name;
    }

    public String getAccountR() {
        return accountR;
    }

    public String getAccountC() {
        return accountC;
    }

    public String getUuid() {
        return uuid;
    }


    public CustomerBankInfo setBik(String bik) {
        this.bik = bik;
        return this;
    }

    public CustomerBankInfo setName(String name) {
        this.name = name;
        return this;
    }

    public CustomerBankInfo setAccountR(String accountR) {
        this.accountR = accountR;
        return this;
    }

    public CustomerBankInfo setAccountC(String accountC) {
        this.accountC = accountC;
        return this;
    }

    public CustomerBankInfo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }


    /**
     * Throws NullPointerException for null json. Reads the camel-case keys "accountR" and
     * "accountC" along with "bik", "name" and "uuid". An absent or JSON null value becomes ""
     * through optString, so no field is null after this call.
     */
    public static CustomerBankInfo fromJson(JSONObject json) {
        Objects.requireNonNull(json);

        return new CustomerBankInfo()
                .setBik(json.optString("bik"))
                .setName(json.optString("name"))
                .setAccountC(json.optString("accountC"))
                .setAccountR(json.optString("accountR"))
                .setUuid(json.optString("uuid"));
    }
}
