/*
 * Holds an id and a title for a contract card, together with an encoded copy of the title that
 * setTitle recomputes, and gives the title to GUI code through getGuiTitle.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Optional;

import ru.seltevo.common.io.Base64;
import ru.seltevo.common.model.GuiTitlable;

public class ContractCard implements GuiTitlable {

    private String id;
    private String title;
    private String titleEncode;


    @XmlAttribute
    public String getId() {
        return id;
    }
    public ContractCard setId(String id) {
        this.id = id;
        return this;
    }


    @XmlAttribute
    public String getTitle() {
        return title;
    }
    public ContractCard setTitle(String title) {
        this.title = title;
        // A null title leaves titleEncode null; any other title goes through Base64.encodeUTF8 and
        // then Base64.encodeWeb.
        this.titleEncode = Optional.ofNullable(title).map(tit -> Base64.encodeWeb(Base64.encodeUTF8(tit))).orElse(null);
        return this;
    }


	@XmlAttribute
    public String getTitleEncode() {
        return titleEncode;
    }
    /**
     * Sets only the encoded form and leaves title unchanged; a later setTitle overwrites this
     * value.
     */
    public ContractCard setTitleEncode(String titleEncode) {
        this.titleEncode = titleEncode;
        return this;
    }


    @Override
    public String getGuiTitle() {
    	return this.getTitle();
    }
}
