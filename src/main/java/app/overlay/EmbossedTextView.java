/*
 * Auto-resizing text view that switches itself to a software layer when constructed and otherwise
 * draws exactly as its parent does.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.view.View;

public class EmbossedTextView extends AutoResizeTextView {
     private EmbossMaskFilter embossFilter = new EmbossMaskFilter(new float[]{0.5f, 0.8f, 1f}, 0.8f, 3, 1);
     private boolean embossEnabled = true;

    public EmbossedTextView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
