package ru.seltevo.bgbilling.kernel.dynamic.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlRootElement(name = "updateExcludeCompilationResources", namespace = "http://service.common.dynamic.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateExcludeCompilationResources", namespace = "http://service.common.dynamic.kernel.bgbilling.seltevo.ru/")
public class UpdateExcludeCompilationResources {

    @XmlElement(name = "resources", namespace = "")
    private List<String> resources;

    /**
     * 
     * @return
     *     returns List<String>
     */
    public List<String> getResources() {
        return this.resources;
    }

    /**
     * 
     * @param resources
     *     the value for the resources property
     */
    public void setResources(List<String> resources) {
        this.resources = resources;
    }

}
