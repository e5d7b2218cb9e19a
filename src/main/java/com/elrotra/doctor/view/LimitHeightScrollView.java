/*
 * Provides a ScrollView whose height is capped by the maxHeight layout attribute: it grows with
 * its content up to that limit and scrolls beyond it. The constructors read the attribute once,
 * and onMeasure applies it.
 */
package com.elrotra.doctor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.elrotra.doctor.R;

public class LimitHeightScrollView extends ScrollView {

    /**
     * 最大高度
     */
    private int maxHeight;


    public LimitHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(context, attrs);
    }

    public LimitHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttrs(context, attrs);
    }

    /**
     * 获取自定义属性
     */
    private void getAttrs(Context context, AttributeSet attrs) {
        TypedArray tArray = context.obtainStyledAttributes(attrs,R.styleable.LimitHeightScrollView);
        // The default of -1 marks "no limit set" for onMeasure.
        maxHeight = tArray.getDimensionPixelOffset(R.styleable.LimitHeightScrollView_maxHeight,-1);
        // TypedArray must be recycled after use so the framework can reuse it.
        tArray.recycle();

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //重新计算控件的宽高
        if(maxHeight != -1) {
            //根据所需最大高度，自定义MeasureSpec，使用AT_MOST模式
            try {
                // AT_MOST lets the view be shorter than maxHeight but never taller; the parent's
                // height spec is replaced, so its own limit is ignored here. With maxHeight 300 px
                // and content 500 px, the view measures 300 and scrolls.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                        MeasureSpec.AT_MOST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
