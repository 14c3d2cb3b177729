package com.dalledor.apps.iform.core.widget;

import com.dalledor.apps.iform.core.data.ZCDataRecord;

/**
 * Controls the editing of one form page: it holds the record whose fields the page's rows edit.
 */
public class PageEditController {
    private final ZCDataRecord mDataRecord;

    public PageEditController(ZCDataRecord dataRecord) {
        mDataRecord = dataRecord;
    }

    public ZCDataRecord getDataRecord() {
        return mDataRecord;
    }
}
