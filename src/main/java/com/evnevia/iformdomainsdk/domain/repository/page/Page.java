/*
 * Holds one page as Gson builds it from JSON, with getters for the server fields and setters only
 * for the two flags decided locally. Each @Expose field reads the snake_case key named in its
 * @SerializedName. Gson skips transient fields, so after parsing isSub and isLookup are false and
 * structureStatus keeps its initializer. getAttributesAsJsonString turns the dynamic attributes
 * back into a JSON string for storage.
 */
package com.evnevia.iformdomainsdk.domain.repository.page;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute;
import com.evnevia.iformdomainsdk.domain.repository.Localization;

import java.util.List;

/**
 * A page (form) as GET v70/profiles/self/pages returns it. isSub and isLookup are not in the JSON:
 * the sync step sets them. A downloaded page gets structure status 0, as the XML-RPC sync gives it.
 */
public class Page {
    @Expose @SerializedName("id") private long id;
    @Expose @SerializedName("name") private String name;
    @Expose @SerializedName("label") private String label;
    @Expose @SerializedName("description") private String description;
    /**
     * A missing version or sort_order key leaves 0, because Gson sets only the keys present in the
     * JSON.
     */
    @Expose @SerializedName("version") private int version;
    /**
     * Dates stay as raw strings here; TimeFormatter.parseServerDateString reads the server's
     * "yyyy-MM-dd HH:mm:ss" UTC form.
     */
    @Expose @SerializedName("created_date") private String createdDate;
    @Expose @SerializedName("created_by") private String createdBy;
    @Expose @SerializedName("modified_date") private String modifiedDate;
    @Expose @SerializedName("modified_by") private String modifiedBy;
    /**
     * Boxed Boolean: null when the key is absent, so callers must handle null as well as false.
     */
    @Expose @SerializedName("is_disabled") private Boolean isDisabled;
    /**
     * The five reference ids are plain strings and null when their keys are missing.
     */
    @Expose @SerializedName("reference_id_1") private String referenceId1;
    @Expose @SerializedName("reference_id_2") private String referenceId2;
    @Expose @SerializedName("reference_id_3") private String referenceId3;
    @Expose @SerializedName("reference_id_4") private String referenceId4;
    @Expose @SerializedName("reference_id_5") private String referenceId5;
    /**
     * The JSON key is icon, but the field and its getter call it iconLink.
     */
    @Expose @SerializedName("icon") private String iconLink;
    @Expose @SerializedName("sort_order") private int sortOrder;
    @Expose @SerializedName("page_javascript") private String pageJavascript;
    /**
     * The JSON key label_icons maps to the field labelIconsPrefix.
     */
    @Expose @SerializedName("label_icons") private String labelIconsPrefix;
    /**
     * Both lists are null if their keys are missing, and the getters return the same list instance
     * rather than a copy.
     */
    @Expose @SerializedName("localizations") private List<Localization> localizations;
    @Expose @SerializedName("dynamic_attributes") private List<DynamicAttribute> dynamicAttributes;
    private transient boolean isSub;
    private transient boolean isLookup;
    /**
     * The initializer sets 0, and there is no setter, so every Page keeps structure status 0.
     */
    private transient int structureStatus = 0;

    public long getId() { return id; }
    public String getName() { return name; }
    public String getLabel() { return label; }
    public String getDescription() { return description; }
    public int getVersion() { return version; }
    public String getCreatedDate() { return createdDate; }
    public String getCreatedBy() { return createdBy; }
    public String getModifiedDate() { return modifiedDate; }
    public String getModifiedBy() { return modifiedBy; }
    public Boolean getIsDisabled() { return isDisabled; }
    public String getReferenceId1() { return referenceId1; }
    public String getReferenceId2() { return referenceId2; }
    public String getReferenceId3() { return referenceId3; }
    public String getReferenceId4() { return referenceId4; }
    public String getReferenceId5() { return referenceId5; }
    public String getIconLink() { return iconLink; }
    public int getSortOrder() { return sortOrder; }
    public String getPageJavascript() { return pageJavascript; }
    public String getLabelIconsPrefix() { return labelIconsPrefix; }
    public List<Localization> getLocalizations() { return localizations; }
    public List<DynamicAttribute> getDynamicAttributes() { return dynamicAttributes; }
    /**
     * Both flags stay false until setSub or setLookup is called.
     */
    public boolean isSub() { return isSub; }
    public void setSub(boolean sub) { isSub = sub; }
    public boolean isLookup() { return isLookup; }
    public void setLookup(boolean lookup) { isLookup = lookup; }
    public int getStructureStatus() { return structureStatus; }

    /** The dynamic attributes as stored in ZCPageAttribute.ATTRIBUTES, like Element's. */
    public String getAttributesAsJsonString() {
        // Uses a new Gson on each call; a null list gives the string "null".
        return new Gson().toJson(dynamicAttributes);
    }
}
