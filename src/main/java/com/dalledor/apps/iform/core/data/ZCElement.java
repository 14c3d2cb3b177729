/*
 * Holds the columns of one ZCElement row in public fields. load() asks ZCDaoImpl for the element's
 * cursors, and ZCDaoImpl passes them to processData, which copies the row and closes both cursors.
 * processData also reads the element's JSON attribute list from ZCElementAttribute and turns it
 * into dynamicAttributesMap through AttributeValidator. getDisplayData formats a field value for
 * display using dataType. The option list is only held through its setter and getter; nothing here
 * loads it.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.AttributeValidator;
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;


/**
 * A form element (a ZCElement row). Dates are stored as epoch seconds.
 */
public class ZCElement {
    /**
     * Also used as ELEMENT_ID when processData reads the attribute row.
     */
    public long primaryKey;
    public int pageId;
    public String name;
    public String description;
    public int version;
    public Date createdDate;
    public String createdBy;
    public Date modifiedDate;
    public String modifiedBy;
    public String columnName;
    /**
     * getDisplayData formats dates by it (3 date only, 4 time only, anything else date and time);
     * ZCDataField treats type 50 as a lookup.
     */
    public int dataType;
    public int dataSize;
    public String widgetType;
    public String label;
    public String unitOfMeasurement;
    public int sortOrder;
    /**
     * ZCDataField uses it to build the ZCOptionList for selected-option values.
     */
    public long optionListId;
    public String defaultValue;
    public String lowValue;
    public String highValue;
    public boolean isRequired;
    public String conditionalValue;
    public String clientValidation;
    public boolean isDisabled;
    public String referenceId1;
    public String referenceId2;
    public String referenceId3;
    public String referenceId4;
    public String referenceId5;
    public String dynamicValue;
    public String attachmentLink;
    public boolean isReadOnly;
    public String validationMessage;
    public String smartTblSearch;
    public String smartTblSearchCol;
    /**
     * Comes from the flags cursor, not the main row, and stays false when that cursor is empty.
     */
    public boolean encrypt;
    /**
     * Comes from the flags cursor, not the main row, and stays false when that cursor is empty.
     */
    public boolean shouldHideTyping;
    public Bitmap labelIcon;
    public int keyboardType;
    public String dynamicLabel;
    /**
     * Built from AttributeValidator even when no attribute row exists; the validator then gets a
     * null list.
     */
    public Map<String, String> dynamicAttributesMap;
    /**
     * True only after processData finds a row.
     */
    public boolean loaded;
    /** Position in a sorted list of elements (ZCDaoImpl.getElementForPageByDataType). */
    public int internalIndex;
    /**
     * Null until setOptionList is called.
     */
    private ZCOptionList optionList;

    public ZCElement(long id) {
        primaryKey = id;
    }

    public void load() {
        new ZCDaoImpl().loadElement(this);
    }

    /**
     * Fills the element from a ZCElement row and from the row's IS_ENCRYPT/IS_HIDE_TYPING cursor,
     * then closes both cursors.
     */
    public void processData(Cursor cursor, Cursor flags) {
        try {
            // With no row, no field is set and loaded stays false; the finally block still closes
            // both cursors.
            if (cursor.moveToFirst()) {
                pageId = cursor.getInt(cursor.getColumnIndex("PAGE_ID"));
                name = string(cursor, "NAME");
                description = string(cursor, "DESCRIPTION");
                version = cursor.getInt(cursor.getColumnIndex("VERSION"));
                // Read as a double so fractional seconds keep their milliseconds; for example
                // 12.345 gives 12345 ms.
                createdDate = new Date((long) (cursor.getDouble(cursor.getColumnIndex("CREATED_DATE")) * 1000));
                createdBy = string(cursor, "CREATED_BY");
                modifiedDate = new Date((long) (cursor.getDouble(cursor.getColumnIndex("MODIFIED_DATE")) * 1000));
                modifiedBy = string(cursor, "MODIFIED_BY");
                columnName = string(cursor, "COLUMN_NAME");
                dataType = cursor.getInt(cursor.getColumnIndex("DATA_TYPE"));
                dataSize = cursor.getInt(cursor.getColumnIndex("DATA_SIZE"));
                widgetType = string(cursor, "WIDGET_TYPE");
                label = string(cursor, "LABEL");
                unitOfMeasurement = string(cursor, "UNIT_OF_MEASUREMENT");
                sortOrder = cursor.getInt(cursor.getColumnIndex("SORT_ORDER"));
                optionListId = cursor.getLong(cursor.getColumnIndex("OPTION_LIST_ID"));
                defaultValue = string(cursor, "DEFAULT_VALUE");
                lowValue = string(cursor, "LOW_VALUE");
                highValue = string(cursor, "HIGH_VALUE");
                // Only exactly 1 counts as true; 0 or any other value gives false.
                isRequired = cursor.getInt(cursor.getColumnIndex("IS_REQUIRED")) == 1;
                conditionalValue = string(cursor, "CONDITION_VALUE");
                clientValidation = string(cursor, "CLIENT_VALIDATION");
                isDisabled = cursor.getInt(cursor.getColumnIndex("IS_DISABLED")) == 1;
                referenceId1 = string(cursor, "REFERENCE_ID_1");
                referenceId2 = string(cursor, "REFERENCE_ID_2");
                referenceId3 = string(cursor, "REFERENCE_ID_3");
                referenceId4 = string(cursor, "REFERENCE_ID_4");
                referenceId5 = string(cursor, "REFERENCE_ID_5");
                dynamicValue = string(cursor, "DYNAMIC_VALUE");
                attachmentLink = string(cursor, "ATTACHMENT_LINK");
                isReadOnly = cursor.getInt(cursor.getColumnIndex("IS_READONLY")) == 1;
                validationMessage = string(cursor, "VALIDATION_MESSAGE");
                smartTblSearch = string(cursor, "SMART_TBL_SEARCH");
                smartTblSearchCol = string(cursor, "SMART_TBL_SEARCH_COL");
                byte[] icon = cursor.getBlob(cursor.getColumnIndex("LABEL_ICON"));
                // A NULL blob gives no icon; bytes that cannot be decoded also give null from
                // decodeByteArray.
                labelIcon = icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
                keyboardType = cursor.getInt(cursor.getColumnIndex("KEYBOARD_TYPE"));
                dynamicLabel = string(cursor, "DYNAMIC_LABEL");
                // Column 0 is read as the encrypt flag and column 1 as the hide-typing flag.
                if (flags.moveToFirst()) {
                    encrypt = flags.getInt(0) == 1;
                    shouldHideTyping = flags.getInt(1) == 1;
                }
                // The query uses pageId, so it must come after pageId is read above.
                // Try-with-resources closes this cursor.
                try (Cursor attributes = EMApplication.getDatabase().query("ZCElementAttribute", new String[]{"ATTRIBUTES"},
                        "PAGE_ID=? AND ELEMENT_ID=?", new String[]{String.valueOf(pageId), String.valueOf(primaryKey)},
                        null, null, null)) {
                    // Only the first attribute row is read; without one, the list is null.
                    List<DynamicAttribute> list = attributes.moveToFirst() ? new Gson().fromJson(attributes.getString(0),
                            new TypeToken<List<DynamicAttribute>>() {}.getType()) : null;
                    dynamicAttributesMap = new AttributeValidator(list).validateAttributes();
                }
                loaded = true;
            }
        } finally {
            // Both cursors are closed even when reading or JSON parsing throws.
            cursor.close();
            flags.close();
        }
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public int getDataType() {
        return dataType;
    }

    public long getOptionListId() {
        return optionListId;
    }

    public ZCOptionList getOptionList() {
        return optionList;
    }

    public void setOptionList(ZCOptionList optionList) {
        this.optionList = optionList;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Both null and empty labels count as having no dynamic label.
     */
    public boolean hasDynamicLabel() {
        return !TextUtils.isEmpty(dynamicLabel);
    }

    public String getDynamicLabel() {
        return dynamicLabel;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public boolean shouldHideTyping() {
        return shouldHideTyping;
    }

    public Map<String, String> getDynamicAttributesMap() {
        return dynamicAttributesMap;
    }

    /**
     * The text shown for a value of this element: dates by the element's type, selected options
     * joined with commas, whole numbers without a fraction; masked with '*' when typing is hidden.
     */
    public String getDisplayData(Object value, boolean hideTyping, Map<String, String> attributes) {
        // Null shows as an empty string, whatever hideTyping is.
        if (value == null) {
            return "";
        }
        String text;
        if (value instanceof Date) {
            // Locale.US keeps the digits and separators the same on every device locale.
            String pattern = dataType == 3 ? "yyyy-MM-dd" : dataType == 4 ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
            text = new SimpleDateFormat(pattern, Locale.US).format((Date) value);
        } else if (value instanceof Map) {
            // Option maps built by ZCDataField keep sort-order order, so {"A":true,"B":true} shows
            // as "A,B".
            text = TextUtils.join(",", ((Map<?, ?>) value).keySet());
        } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            text = String.valueOf(((Double) value).longValue());
        } else {
            text = value.toString();
        }
        // The regex dot matches any character except line terminators, so "abc" becomes "***" and
        // newlines stay.
        return hideTyping ? text.replaceAll(".", "*") : text;
    }
}
