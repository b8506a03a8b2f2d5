package app.overlay;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;

public class BlurredTextView extends AutoResizeTextView {
     private EmbossMaskFilter embossFilter = new EmbossMaskFilter(new float[]{0.5f, 0.8f, 1f}, 0.8f, 3, 1);
     private BlurMaskFilter blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
     // The parent's onDraw sets the paint colour to the text colour, so the gray goes in as a filter.
     private PorterDuffColorFilter grayFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
     private boolean blurEnabled = true;

    public BlurredTextView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (blurEnabled) {
            // draw a blurred gray copy first as a shadow
            getPaint().setColorFilter(grayFilter);
            getPaint().setMaskFilter(blurFilter);
            super.onDraw(canvas);
            getPaint().setColorFilter(null);
            getPaint().setMaskFilter(null);
        }
        super.onDraw(canvas);
    }
}
