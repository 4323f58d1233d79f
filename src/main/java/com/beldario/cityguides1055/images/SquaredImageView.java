/*
 * Image view that always lays out as a square: after the normal measure pass, the measured width
 * is reused as the height.
 */
package com.beldario.cityguides1055.images;

import android.content.Context;
import android.widget.ImageView;

/**
 * Квадратная картинка
 */
final class SquaredImageView extends ImageView {
    // region Constructor

    public SquaredImageView(Context context) {
        super(context);
    }

    // endregion

    /**
     * Вычислить размеры
     * @param widthMeasureSpec Сколько ширина
     * @param heightMeasureSpec Сколько высота
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Super must run first so getMeasuredWidth returns this pass's width; the height from the
        // spec is discarded, e.g. a 320-pixel width gives 320x320.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
