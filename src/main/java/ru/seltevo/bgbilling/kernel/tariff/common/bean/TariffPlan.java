/*
 * Serializable tariff plan bean on top of IdTitle, holding a comment, config text, description,
 * contract filters, web title and usage flags. The annotation links it to TariffService and
 * TariffPlanModifiedEvent. config is kept non-null by its initial value and by both setters, and
 * getConfigPreferences parses it lazily into a cached Preferences. Builder fills one fresh
 * instance field by field, and build hands that instance over and drops its own reference.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.tariff.common.event.TariffPlanModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.IdTitle;

@DirectoryItem(serviceClass = TariffService.class,
eventClass = TariffPlanModifiedEvent.class)
public class TariffPlan
    extends IdTitle
    implements Serializable
{
    private String comment;
    /**
     * Never null: it starts as "", and both setConfig and Builder.setConfig turn null into "".
     */
    private String config = "";
    /**
     * Parsed from config on the first call to getConfigPreferences and reused afterwards;
     * setConfig does not clear it.
     */
    private Preferences configMap;
    private String description;
    /**
     * Starts as an empty list. The setters store the given list reference as is, and the getter
     * returns the same list, so callers share it.
     */
    protected List<Integer> filterContractLabel = new ArrayList<>();
    protected int filterFace;
    protected String filterMask;
    private String titleWeb = null;
    protected boolean used;
    /**
     * Defaults to true, so a plan shows its title in the web cabinet unless this is turned off.
     */
    protected boolean useTitleInWeb = true;

    public String getComment()
    {
        return comment;
    }

    public String getConfig()
    {
        return config;
    }

    public Preferences getConfigPreferences()
    {
        if(configMap == null)
        {
            // The current config text is parsed with "\n" given as the separator, and the result
            // is kept for later calls.
            configMap = new Preferences(config, "\n");
        }
        return configMap;
    }

    public String getDescription()
    {
        return description;
    }

    public List<Integer> getFilterContractLabelIds()
    {
        return filterContractLabel;
    }

    public int getFilterFace()
    {
        return filterFace;
    }

    public String getFilterMask()
    {
        return filterMask;
    }

    public String getTitleWeb()
    {
        return titleWeb;
    }

    public boolean isUsed()
    {
        return used;
    }

    public boolean isUseTitleInWeb()
    {
        return useTitleInWeb;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setConfig(String config)
    {
        // Mapping null to "" keeps getConfig and the Preferences parsing free of null.
        this.config = config == null ? "" : config;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setFilterContractLabelIds(List<Integer> filterContractLabel)
    {
        this.filterContractLabel = filterContractLabel;
    }

    public void setFilterFace(int filterFace)
    {
        this.filterFace = filterFace;
    }

    public void setFilterMask(String filterMask)
    {
        this.filterMask = filterMask;
    }

    public void setTitleWeb(String titleWeb)
    {
        this.titleWeb = titleWeb;
    }

    public void setUsed(boolean used)
    {
        this.used = used;
    }

    /**
     * Отображать ли название в личном кабинете пользователя.
     * @param useTitleInWeb флаг отображения названия
     */
    public void setUseTitleInWeb(boolean useTitleInWeb)
    {
        this.useTitleInWeb = useTitleInWeb;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * Exactly one plan is created per builder, when the builder itself is constructed.
         */
        private TariffPlan tariffPlan = new TariffPlan();

        /**
         * Private, so builders are only obtained through TariffPlan.builder().
         */
        private Builder()
        {
        }

        public Builder setId(int id)
        {
            tariffPlan.id = id;
            return this;
        }

        public Builder setTitle(String title)
        {
            tariffPlan.title = title;
            return this;
        }

        public Builder setComment(String comment)
        {
            tariffPlan.comment = comment;
            return this;
        }

        public Builder setConfig(String config)
        {
            // Applies the same null-to-"" rule as TariffPlan.setConfig.
            tariffPlan.config = config == null ? "" : config;
            return this;
        }

        public Builder setDescription(String description)
        {
            tariffPlan.description = description;
            return this;
        }

        public Builder setFilterContractLabelIds(List<Integer> filterContractLabel)
        {
            // Unlike the field default, null is accepted here and replaces the empty list.
            tariffPlan.filterContractLabel = filterContractLabel;
            return this;
        }

        public Builder setFilterFace(int filterFace)
        {
            tariffPlan.filterFace = filterFace;
            return this;
        }

        public Builder setFilterMask(String filterMask)
        {
            tariffPlan.filterMask = filterMask;
            return this;
        }

        public Builder setTitleWeb(String titleWeb)
        {
            tariffPlan.titleWeb = titleWeb;
            return this;
        }

        public Builder setUsed(boolean used)
        {
            tariffPlan.used = used;
            return this;
        }

        /**
         * Отображать ли название в личном кабинете пользователя.
         * @param useTitleInWeb флаг отображения названия
         * @return билдер
         */
        public Builder setUseTitleInWeb(boolean useTitleInWeb)
        {
            tariffPlan.useTitleInWeb = useTitleInWeb;
            return this;
        }

        public TariffPlan build()
        {
            // The instance is returned first, and only then does finally clear the field. After
            // build, each setter on this builder throws NullPointerException, and a second build
            // returns null.
            try
            {
                return tariffPlan;
            }
            finally
            {
                tariffPlan = null;
            }
        }
    }
}
