/*
 * Holds a customer's phone, mobile and e-mail entries as three lists of name and value items,
 * filled by fromJson from the "contact" JSON object. The lists start empty, so getters return null
 * only if a setter was given null. Setters store the given list itself and return this for
 * chaining.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerContact
{
    private List<CustomerContactItem> phoneList = new ArrayList<>();
    private List<CustomerContactItem> mobileList = new ArrayList<>();
    private List<CustomerContactItem> emailList = new ArrayList<>();

    public CustomerContact()
    {
    }

    public List<CustomerContactItem> getPhoneList()
    {
        return phoneList;
    }

    public List<CustomerContactItem> getMobileList()
    {
        return mobileList;
    }

    public List<CustomerContactItem> getEmailList()
    {
        return emailList;
    }

    public CustomerContact setPhoneList(List<CustomerContactItem> phoneList)
    {
        this.phoneList = phoneList;
        return this;
    }

    public CustomerContact setMobileList(List<CustomerContactItem> mobileList)
    {
        this.mobileList = mobileList;
        return this;
    }

    public CustomerContact setEmailList(List<CustomerContactItem> emailList)
    {
        this.emailList = emailList;
        return this;
    }

    /**
     * Null json throws NullPointerException. A missing or non-array "phone", "mobile" or "email"
     * gives an empty list. For example, {"phone":[{"name":"work","value":"123"}]} yields one phone
     * item and empty mobile and e-mail lists.
     */
    public static CustomerContact fromJson(JSONObject json)
    {
        Objects.requireNonNull(json);
        JSONArray phone = Optional.ofNullable(json.optJSONArray("phone")).orElse(new JSONArray());
        JSONArray mobile = Optional.ofNullable(json.optJSONArray("mobile")).orElse(new JSONArray());
        JSONArray email = Optional.ofNullable(json.optJSONArray("email")).orElse(new JSONArray());

        return new CustomerContact()
                .setPhoneList(toCustomerContactItemList(phone))
                .setMobileList(toCustomerContactItemList(mobile))
                .setEmailList(toCustomerContactItemList(email));
    }

    /**
     * Keeps array order. getJSONObject throws JSONException when an element is not an object, and
     * an absent "name" or "value" becomes "".
     */
    private static List<CustomerContactItem> toCustomerContactItemList(JSONArray array)
    {
        List<CustomerContactItem> contactItems = new ArrayList<>();
        for (int index = 0; index < array.length(); index++)
        {
            JSONObject j = array.getJSONObject(index);
            contactItems.add(new CustomerContactItem().setName(j.optString("name")).setValue(j.optString("value")));
        }
        return contactItems;
    }
}
