package app.overlay;

import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

  public interface OnResizeListener
  {}

  static void resizeTo(AutoResizeTextView textView, int width, int height) {
    textView.resizeText(width, height);
  }

  private float originalTextSize, maxTextSize = 0.0f, minTextSize = 1f;
  private boolean needsResize = false;
  private float spacingMult = 1.0f, spacingAdd = 0.0f;
  private boolean addEllipsis = true;
  private int textHeight = 0, textWidth = 0;

  public AutoResizeTextView(Context context) {
    super(context);

    initDefaults();
    // setTextSize(float) uses scaled units; the override stores the resulting pixel size in
    // originalTextSize.
    setTextSize(300);

    getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        // The listener removes itself so this resize runs only once, on the first draw, when the
        // view has real dimensions.
        getViewTreeObserver().removeOnPreDrawListener(this);
        resizeTo(AutoResizeTextView.this, getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(),
            getHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop());
        return true;
      }
    });
  }

  private int getLayoutHeight(CharSequence source, TextPaint paint, int width, float textSize) {
    String s = source.toString();
    s = s.replace("<font  color='red'>", "");
    s = s.replace("</font>", "");
    // A copy is measured so the view's own paint keeps its size.
    TextPaint paintCopy = new TextPaint(paint);
    paintCopy.setTextSize(textSize);
    StaticLayout layout = new StaticLayout(s,paintCopy,width,Layout.Alignment.ALIGN_NORMAL,spacingMult,spacingAdd,true);
    textHeight = layout.getHeight();
    return layout.getHeight();
  }

  private int getMaxLineWidth(int textSize)
  {
    Paint paint =  this.getPaint();
    textWidth = 0;
    String[] s = this.getText().toString().split(System.getProperty("line.separator"));
    for(String ss:s)
    {
      // This sets the size on the view's own paint, not a copy.
      paint.setTextSize(textSize);
      textWidth = (int)Math.max(paint.measureText(ss), textWidth);
    }
    return textWidth;
  }

  /**
   * Resize the text size with specified width and height
   *
   * @param width
   * @param height
   */
  private void resizeText(int width, int height) {
    CharSequence text = getText();
    // Do not resize if the view does not have dimensions or there is no text
    if (text == null || text.length() == 0 || height <= 0 || width <= 0
        || originalTextSize == 0) {
      return;
    }

    // Get the text view's paint object
    TextPaint textPaint = getPaint();

    // Store the current text size
    float oldTextSize = textPaint.getTextSize();

    // If there is a max text size set, use the lesser of that and the default text size
    float targetTextSize = maxTextSize > 0 ? Math.min(originalTextSize, maxTextSize)
                                           : originalTextSize;
    // Sizes are whole pixels from here on, e.g. 31.7 becomes 31.
    int targetTextIntSize = (int) (targetTextSize);

    // Get the required text height
    int textHeight = getLayoutHeight(text, textPaint, width, targetTextIntSize);
    int textWidth = getMaxLineWidth(targetTextIntSize);
    // Until we either fit within our text view or we had reached our min text size, incrementally
    // try smaller sizes
    while ( ((textHeight > height) || (textWidth > width)) && targetTextIntSize > minTextSize) {
      textWidth = getMaxLineWidth(targetTextIntSize);

      // Step size depends on how far off the height is. With height 200: textHeight 900 halves the
      // size, 250 steps down by 2, and 210 steps down by 1.
      if (textHeight/3 > height) {
        targetTextIntSize = (int) Math.max(targetTextIntSize / 2, minTextSize);
      }
      else if (textHeight * 0.9 > height) {
        targetTextIntSize = (int) Math.max(targetTextIntSize - 2, minTextSize);
      } else {
        targetTextIntSize = (int) Math.max(targetTextIntSize - 1, minTextSize);
      }
      textHeight = getLayoutHeight(text, textPaint, width, targetTextIntSize);
    }

    // If we had reached our minimum text size and still don't fit, append an ellipsis
    if (addEllipsis && (targetTextIntSize == minTextSize) && (textHeight > height)) {
      // Draw using a static layout
      TextPaint paint = new TextPaint(textPaint);
      StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, spacingMult,
          spacingAdd, false);
      // Check that we have a least one line of rendered text
      if (layout.getLineCount() > 0) {
        // Since the line at the specific vertical position would be cut off,
        // we must trim up to the previous line and add an ellipsis
        int lastLine = layout.getLineForVertical(height) - 1;
        if (lastLine < 0) {
          // setText re-enters resizeText through onTextChanged.
          setText("");
        } else {
          int start = layout.getLineStart(lastLine);
          int end = layout.getLineEnd(lastLine);
          float lineWidth = layout.getLineWidth(lastLine);
          float ellipseWidth = textPaint.measureText("...");
          // Drops one character at a time from the end of that line until the line plus "..." fits
          // the width.
          while (width < lineWidth + ellipseWidth) {
            lineWidth = textPaint.measureText((text.subSequence(start, --end + 1)).toString());
          }
          setText(text.subSequence(0, end) + "...");
        }
      }
    }

    // Apply the computed size and the stored line spacing; the parent's setTextSize leaves
    // originalTextSize as it is, so the next fit starts from it again
    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextIntSize);
    setLineSpacing(spacingAdd, spacingMult);

    // Reset force resize flag
    needsResize = false;
  }

  // Set the default maximum text size and refresh the view
  private void initDefaults() {
    maxTextSize = 300;

    requestLayout();
    invalidate();
  }

  /**
   * Returns the flag which indicates whether the ellipsis should be added or not.
   *
   * @return true if ellipsis will be added
   */
  public boolean getAddEllipsis() {
    return addEllipsis;
  }

  /**
   * Returns the maximum size (in pixels) of the text.
   *
   * @return The maximum size allowed for text in the view.
   */
  public float getMaxTextSize() {
    return maxTextSize;
  }

  /**
   * Returns the minimum size (in pixels) of the text.
   *
   * @return The minimum size allowed for text in the view.
   */
  public float getMinTextSize() {
    return minTextSize;
  }
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (changed || needsResize) {
      // Compound padding is subtracted so the text is fitted to the content area only.
      int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
      int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
      resizeText(widthLimit, heightLimit);
    }
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (w != oldw || h != oldh) {
      // Only sets the flag; the resize happens in the next onLayout.
      needsResize = true;
    }
  }

  @Override
  protected void onTextChanged(final CharSequence text, final int start, final int before,
                               final int after) {
    // Before layout the size is 0, so resizeText returns without changes. Like onLayout, it fits
    // the text to the content area.
    resizeText(getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(),
        getHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop());
  }

  /**
   * If set to true, adds "..." to the end of the text when the text still does not fit
   * the view at the minimum text size.
   *
   * @param addEllipsis Whether to add the ellipsis or not
   */
  public void setAddEllipsis(boolean addEllipsis) {
    this.addEllipsis = addEllipsis;
  }

  @Override
  public void setLineSpacing(float add, float mult) {
    super.setLineSpacing(add, mult);
    // Kept so measurement layouts use the same spacing as the displayed text.
    spacingMult = mult;
    spacingAdd = add;
  }

  /**
   * Set the lower text size limit and invalidate the view
   *
   * @param minTextSize
   */
  public void setMinTextSize(float minTextSize) {
    this.minTextSize = minTextSize;
    requestLayout();
    invalidate();
  }

  /**
   * Accepts a resize listener; the listener is ignored.
   *
   */
  public void setOnResizeListener(OnResizeListener listener) {
  }

  @Override
  public void setTextSize(float size) {
    super.setTextSize(size);
    originalTextSize = getTextSize();
  }

  @Override
  public void setTextSize(int unit, float size) {
    super.setTextSize(unit, size);
    originalTextSize = getTextSize();
  }

}
