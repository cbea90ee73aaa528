/*
 * Binds the contractSearch element to eighteen fields: mode and statusPeriod, then arg2 through
 * arg17. These mix strings, integer sets, a Page, a BigDecimal, a float, booleans and ints. JAXB
 * writes them in propOrder sequence and reads them by element name, so the argN names are the wire
 * contract and a caller sets each one by its number.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;
import java.util.Set;

import ru.seltevo.common.model.Page;

/**
 * Renaming an argN field means changing its XmlElement name, which is what clients send, and also
 * its propOrder entry, which must match the Java field name.
 */
@XmlRootElement(
    name = "contractSearch",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "contractSearch",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/",
    propOrder = {
        "mode", "statusPeriod", "arg2", "arg3", "arg4", "arg5",
        "arg6", "arg7", "arg8", "arg9", "arg10", "arg11",
        "arg12", "arg13", "arg14", "arg15", "arg16", "arg17"
    }
)
public class ContractSearch {

    // The int, boolean and float fields here are always written on output and default to 0, false
    // or 0.0 when absent on input, so a caller cannot signal "not given" through them.
    @XmlElement(name = "mode", namespace = "")
    private int mode;

    @XmlElement(name = "statusPeriod", namespace = "")
    private int statusPeriod;

    @XmlElement(name = "arg2", namespace = "")
    private String arg2;

    // The integer sets arg3, arg4 and arg13 each marshal as repeated elements under their own
    // name. Duplicates in the input collapse, and null or empty sets emit nothing.
    @XmlElement(name = "arg3", namespace = "")
    private Set<Integer> arg3;

    @XmlElement(name = "arg4", namespace = "")
    private Set<Integer> arg4;

    @XmlElement(name = "arg5", namespace = "")
    private String arg5;

    @XmlElement(name = "arg6", namespace = "")
    private String arg6;

    @XmlElement(name = "arg7", namespace = "")
    private String arg7;

    @XmlElement(name = "arg8", namespace = "")
    private String arg8;

    @XmlElement(name = "arg9", namespace = "")
    private boolean arg9;

    // arg10 is the only Page-typed field here, whereas in ContractList the Page field is named
    // page.
    @XmlElement(name = "arg10", namespace = "")
    private Page arg10;

    @XmlElement(name = "arg11", namespace = "")
    private int arg11;

    // BigDecimal maps to xs:decimal, which keeps the exact digits rather than a binary fraction.
    @XmlElement(name = "arg12", namespace = "")
    private BigDecimal arg12;

    @XmlElement(name = "arg13", namespace = "")
    private Set<Integer> arg13;

    // float maps to xs:float, so a value such as 0.1 is held only approximately.
    @XmlElement(name = "arg14", namespace = "")
    private float arg14;

    @XmlElement(name = "arg15", namespace = "")
    private boolean arg15;

    @XmlElement(name = "arg16", namespace = "")
    private boolean arg16;

    @XmlElement(name = "arg17", namespace = "")
    private int arg17;

    public int getMode() {
        return this.mode;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public int getStatusPeriod() {
        return this.statusPeriod;
    }

    public void setStatusPeriod(int value) {
        this.statusPeriod = value;
    }

    public String getArg2() {
        return this.arg2;
    }

    public void setArg2(String value) {
        this.arg2 = value;
    }

    public Set<Integer> getArg3() {
        return this.arg3;
    }

    public void setArg3(Set<Integer> value) {
        this.arg3 = value;
    }

    public Set<Integer> getArg4() {
        return this.arg4;
    }

    public void setArg4(Set<Integer> value) {
        this.arg4 = value;
    }

    public String getArg5() {
        return this.arg5;
    }

    public void setArg5(String value) {
        this.arg5 = value;
    }

    public String getArg6() {
        return this.arg6;
    }

    public void setArg6(String value) {
        this.arg6 = value;
    }

    public String getArg7() {
        return this.arg7;
    }

    public void setArg7(String value) {
        this.arg7 = value;
    }

    public String getArg8() {
        return this.arg8;
    }

    public void setArg8(String value) {
        this.arg8 = value;
    }

    public boolean isArg9() {
        return this.arg9;
    }

    public void setArg9(boolean value) {
        this.arg9 = value;
    }

    public Page getArg10() {
        return this.arg10;
    }

    public void setArg10(Page value) {
        this.arg10 = value;
    }

    public int getArg11() {
        return this.arg11;
    }

    public void setArg11(int value) {
        this.arg11 = value;
    }

    public BigDecimal getArg12() {
        return this.arg12;
    }

    public void setArg12(BigDecimal value) {
        this.arg12 = value;
    }

    public Set<Integer> getArg13() {
        return this.arg13;
    }

    public void setArg13(Set<Integer> value) {
        this.arg13 = value;
    }

    public float getArg14() {
        return this.arg14;
    }

    public void setArg14(float value) {
        this.arg14 = value;
    }

    public boolean isArg15() {
        return this.arg15;
    }

    public void setArg15(boolean value) {
        this.arg15 = value;
    }

    public boolean isArg16() {
        return this.arg16;
    }

    public void setArg16(boolean value) {
        this.arg16 = value;
    }

    public int getArg17() {
        return this.arg17;
    }

    public void setArg17(int value) {
        this.arg17 = value;
    }
}
