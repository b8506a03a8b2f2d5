package app.overlay;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.view.View;

public class BlurredTextView extends AutoResizeTextView {
     private EmbossMaskFilter embossFilter = new EmbossMaskFilter(new float[]{0.5f, 0.8f, 1f}, 0.8f, 3, 1);
     private BlurMaskFilter blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
     private boolean blurEnabled = true;

    public BlurredTextView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (blurEnabled) {
            // draw a blurred gray copy first as a shadow
            int color = getPaint().getColor();
            getPaint().setColor(Color.GRAY);
            getPaint().setMaskFilter(blurFilter);
            super.onDraw(canvas);
            getPaint().setColor(color);
            getPaint().setMaskFilter(null);
        }
        super.onDraw(canvas);
    }
}
