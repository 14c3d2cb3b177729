/*
 * Abstract base for a list row view that shows one form element. Once inflated, it styles the
 * element_label text with the shared company colors and default font, and shows the right_arrow
 * image only when the row is not read-only. setElementAndDataObject builds the label text from an
 * element and its data object. setController records whether the controller's record has a server
 * id. The read-only flag may be set before or after inflation, because setReadOnly and
 * onFinishInflate both apply it to the arrow.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.util.ZCFont;
import com.dalledor.apps.iform.core.util.ZLog;

public abstract class ZCListViewItem extends RelativeLayout {
    protected Context mContext;

    protected TextView mElementLabelTextView;

    private ImageView mRightArrowImageView;

    protected ZCElement mElement;

    protected String mElementLabel;

    private ZCFormula zcFormula;

    protected Object mDataObject;

    private boolean mIsReadOnly;

    protected PageEditController mController;
    
    boolean isAssigned;

    public ZCListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        // Sets the shared ZCFont context before onFinishInflate asks ZCFont for its default size
        // and typeface.
        ZCFont.setContext(context);

        zcFormula = ZCFormula.getInstance();
    }

    protected boolean isReadOnly() {
        return mIsReadOnly;
    }

    /* (non-Javadoc)
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // When rendered by the layout editor, the company info and font lookups are skipped and
        // the views stay as inflated.
        if (isInEditMode()) return;

        View v;

        v = this.findViewById(R.id.element_label);

        if (v != null && v instanceof TextView) {

            mElementLabelTextView = (TextView) v;
            ZCCompanyInfo info = ZCCompanyInfo.getSharedCompanyInfo();

            // If either color call throws IllegalArgumentException, the error is only logged and
            // the size and typeface below are still applied; a failure in the first call also
            // skips the shadow.
            try {
                mElementLabelTextView.setTextColor(info.getTextColorInt());
                mElementLabelTextView.setShadowLayer(2, 2, 2, info.getTextHighlightColorInt());
            } catch (IllegalArgumentException e) {
                ZLog.e("EM2", "Error parsing color string" + e.toString());
            }

            mElementLabelTextView.setTextSize(ZCFont.defaultFontSize());
            mElementLabelTextView.setTypeface(ZCFont.defaultFontType());
        }

        v = this.findViewById(R.id.right_arrow);
        if (v != null) {
            mRightArrowImageView = (ImageView) v;
            mRightArrowImageView.setVisibility(mIsReadOnly ? View.GONE : View.VISIBLE);
        }
    }

    public void setController(PageEditController controller) {
        mController = controller;
        // True only when the controller's data record has a server id above zero, so an id of 0 or
        // below gives false. The controller and its data record must not be null.
        isAssigned = controller.getDataRecord().getServerId() > 0;
    }

    /**
     * The label is built in steps: the static label, which a non-empty dynamic label result
     * replaces; then " *" if the element is required; then a colon, a newline and the data object
     * if the element is read-only and the data is not null. For example, label Qty, required,
     * read-only and data 5 give "Qty *:" with "5" on the next line. This checks the element's own
     * read-only flag, not the one set by setReadOnly.
     */
    public void setElementAndDataObject(ZCElement element, Object dataObject) {
        if (zcFormula == null) {
            zcFormula = ZCFormula.getInstance();
        }

        mElement = element;
        mDataObject = dataObject;
        mElementLabel = mElement.getLabel();

        if (mElement.hasDynamicLabel()) {
            Object evaluatedLabel = null;
            try {
                evaluatedLabel = zcFormula.eval(mElement.getDynamicLabel());
            } catch (ZCFormulaException e) { //in case of element error with dynamic label, catch exception to prevent a crash
                e.printStackTrace();
            }
            // An exception, a null result or an empty string keeps the static label.
            if (evaluatedLabel != null && evaluatedLabel.toString().length() > 0)
                mElementLabel = evaluatedLabel.toString();
        }

        if (mElement.isRequired()) {
            mElementLabel += " *";
        }

        if (mElement.isReadOnly() && mDataObject != null) {
            mElementLabel += ":" + '\n' + mDataObject;
        }

        // If this runs before onFinishInflate has found the label view, the text is kept only in
        // mElementLabel, because onFinishInflate does not apply it later.
        if (mElementLabelTextView != null) {
            mElementLabelTextView.setText(mElementLabel);
        }
    }

    /**
     * Before inflation only the flag is stored, and onFinishInflate then hides or shows the arrow
     * from it.
     */
    public void setReadOnly(boolean readOnly) {
        mIsReadOnly = readOnly;
        if (mRightArrowImageView != null) {
            mRightArrowImageView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        }
    }

}
