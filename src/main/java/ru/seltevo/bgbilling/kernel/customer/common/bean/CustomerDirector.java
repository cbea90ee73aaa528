/*
 * Holds a legal entity's director: position, full name and the basis the director acts on, filled
 * by fromJson from the "director" JSON object or by chained setters.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import java.util.Objects;

import org.json.JSONObject;

/** Сведения о руководителе юрл. лица */
public class CustomerDirector {
    /** Должность */
    private String post;
    /** ФИО */
    private String fio;
    /** Действует на основании */
    private String acts;

    public CustomerDirector() {
    }

    public String getPost() {
        return post;
    }

    public String getFio() {
        return fio;
    }

    public String getActs() {
        return acts;
    }

    public CustomerDirector setPost(String post) {
        this.post = post;
        return this;
    }

    public CustomerDirector setFio(String fio) {
        this.fio = fio;
        return this;
    }

    public CustomerDirector setActs(String acts) {
        this.acts = acts;
        return this;
    }

    /**
     * Throws NullPointerException for null json. The keys "post", "fio" and "acts" fill the
     * matching fields, and a missing key becomes "" through optString.
     */
    public static CustomerDirector fromJson(JSONObject json) {
        Objects.requireNonNull(json);

        return new CustomerDirector()
                .setPost(json.optString("post"))
                .setFio(json.optString("fio"))
                .setActs(json.optString("acts"));
    }
}
