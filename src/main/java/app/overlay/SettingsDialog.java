package app.overlay;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.BaseGameActivity;
import app.core.DrawableIds;
import app.core.StringIds;
import app.download.BitmapLoader;

/**
 * Abstract full-screen settings dialog. It is a translucent black layer that consumes every touch,
 * with a square panel image centred on it. A padded scrolling vertical list sits inside the panel,
 * along with a fixed dismiss button. Panel size and margins are fixed when the object is created,
 * using the shorter screen side. show() builds the views in the order root, banner, list and
 * pushes the dialog onto the shared stack. The add* helpers use content and listLayout, so they
 * only work after show(). show() does not attach root to any parent. remove() detaches root only
 * if it has one, then pops the dialog.
 */
public abstract class SettingsDialog implements BaseGameActivity.BackHandler {
    /**
     * ARGB colour: black at alpha 0xdd, that is 221 of 255, about 87% opaque.
     */
    private int backgroundColor = Color.parseColor("#dd000000");
    /**
     * Set by the instance initializer below, before any subclass constructor body runs.
     */
    protected int panelWidth, panelHeight;
    private int marginTop, marginLeft;
    public FrameLayout root;
    private FrameLayout content;
    /**
     * Volume rows and other entries are stacked vertically here, inside the scroll view.
     */
    protected LinearLayout listLayout;

    /**
     * Sized from the panel. For a 1000 px panel the arguments are 500, 150, 840 and 250, where 250
     * + 500 + 250 centres a half-width button.
     */
    class DismissButton extends MenuButton {
        public DismissButton() {
            super(
                    new LayoutRect(
                            (int)(0.5f* panelWidth),
                            (int)(0.15f* panelHeight),
                            (int)(0.84f*panelHeight),
                            (int)(0.25f*panelWidth)),
                    DrawableIds.dismissButtonNormal, DrawableIds.dismissButtonPressed,
                    BaseGameActivity.getInstance().getString(StringIds.dismissButtonText),
                    null, Color.WHITE,
                    BaseGameActivity.getInstance(),
                    LevelMenu.selectedColor, LevelMenu.unselectedColor
            );
        }

        @Override
        public void onTap() {
            SettingsDialog.this.remove();

        }
    }

    {
        panelWidth = Math.min(BaseGameActivity.getScreenWidth(), BaseGameActivity.getScreenHeight());
        panelHeight = panelWidth;

        marginTop = (BaseGameActivity.getScreenHeight() - panelHeight)/2;
        marginLeft = (BaseGameActivity.getScreenWidth() - panelWidth)/2;
    }

    private void buildRoot() {
        root = new FrameLayout(BaseGameActivity.getInstance());
        root.setBackgroundColor(backgroundColor);
        // swallow all touches so nothing underneath the dialog reacts
        root.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning true consumes the event, so it never reaches views behind the
                        // dialog.
                        return true;
                    }
                }
        );
    }

    /**
     * Must run after buildRoot, since content is added to root at the panel's offset.
     */
    private void buildBanner() {
        content = new FrameLayout(BaseGameActivity.getInstance());
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(panelWidth, panelHeight);
        clp.gravity = Gravity.TOP | Gravity.LEFT;
        clp.topMargin = marginTop;
        clp.leftMargin = marginLeft;
        root.addView(content, clp);

        ImageView imageView = new ImageView(BaseGameActivity.getInstance());
        // The bitmap is requested at no more than 512 px per side. FIT_XY then stretches it to the
        // full panel.
        imageView.setImageBitmap(BitmapLoader.load(BaseGameActivity.getInstance(), DrawableIds.panelImage, Math.min(512, panelWidth), Math.min(512, panelHeight), 0));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        content.addView(imageView);
    }

    private void buildScrollList() {
        ScrollView sv = new ScrollView(BaseGameActivity.getInstance());
        sv.setBackgroundResource(DrawableIds.listBackground);

        sv.setPadding(
                (int)(panelWidth * 0.02f),
                (int)(panelHeight * 0.02f),
                (int)(panelWidth * 0.02f),
                (int)(panelHeight * 0.02f));
        // For a 1000 px panel the list is 900x700 at (50, 150), leaving the bottom 15% of the
        // panel free.
        FrameLayout.LayoutParams svlp = new FrameLayout.LayoutParams((int)(panelWidth*0.9f), (int)(panelHeight*0.7f));
        svlp.gravity = Gravity.TOP | Gravity.LEFT;
        svlp.topMargin = (int)(panelHeight*0.15f);
        svlp.leftMargin = (int)(panelWidth*0.05f);
        content.addView(sv, svlp);
        listLayout = new LinearLayout(BaseGameActivity.getInstance());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        sv.addView(listLayout);

        // Added to content rather than to the list, so the button stays put while the list
        // scrolls.
        DismissButton dismissButton = new DismissButton();
        content.addView(dismissButton.view, dismissButton.params);
    }

    @Override
    public void handleBack() {
        remove();
    }

    /**
     * Needs show() first because the label goes into content. It is centred across the top
     * quarter-to-three-quarters of the panel and is 12% of the panel high.
     */
    public void addVersionLabel() {
        TextView tv = new BlurredTextView(BaseGameActivity.getInstance());
        tv.setTextColor(Color.YELLOW);
        String versionName;
        try {
            versionName = BaseGameActivity.getInstance().getString(StringIds.versionLabel) + ":  " +
                    BaseGameActivity.getInstance().getApplicationContext().getPackageManager()
                            .getPackageInfo(BaseGameActivity.getInstance().getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the label shows nothing at all, not even its prefix.
            versionName = "";
        }
        tv.setText(versionName);
        tv.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams((int)(panelWidth*0.5f), (int)(panelHeight*0.12f));
        tlp.gravity = Gravity.TOP | Gravity.LEFT;
        tlp.topMargin = 0;
        tlp.leftMargin = (int)(panelWidth*0.25f);
        content.addView(tv, tlp);
    }

    /**
     * Adds a row of panelHeight/6 with a label in the left third and a half-width slider starting
     * at one third, vertically centred. Needs show() first for listLayout.
     */
    public void addMusicVolumeRow() {
        FrameLayout row = new FrameLayout(BaseGameActivity.getInstance());
        row.setBackgroundResource(DrawableIds.rowBackground);
        listLayout.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, panelHeight/6);
        SeekBar seekBar = new SeekBar(BaseGameActivity.getInstance());
        seekBar.setMax(100);
        // The volume scales by 100 and truncates, so 0.755 starts the slider at 75. The listener
        // is set afterwards, so this initial value does not write the volume back.
        seekBar.setProgress((int)(BaseGameActivity.getSoundManager().getMusicVolume()*100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void  onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applied on every change while dragging, mapping 0..100 to 0.0..1.0.
                BaseGameActivity.getSoundManager().setMusicVolume((float)progress/100);
            }
            @Override public void  onStopTrackingTouch(SeekBar seekBar) {
                // Integer bucket for the log. Progress 67 gives 67*10/100 = 6, logged as "6/10".
                int progress = seekBar.getProgress()*10/seekBar.getMax();
                BaseGameActivity.getErrorHandler().logEvent("Settings", "Music vol="+progress+"/10");
            }
        });
        FrameLayout.LayoutParams squeezeSlp = new FrameLayout.LayoutParams(panelWidth / 2, FrameLayout.LayoutParams.WRAP_CONTENT);
        squeezeSlp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        squeezeSlp.leftMargin = panelWidth/3;
        row.addView(seekBar, squeezeSlp);
        AutoResizeTextView tv = new AutoResizeTextView(BaseGameActivity.getInstance());
        tv.setText(StringIds.musicVolumeLabel);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 3, 0, 3);
        row.addView(tv, panelWidth/3, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Same layout and mapping as the music row, but drives the overall volume and logs "All vol".
     */
    public void addAllVolumeRow() {
        FrameLayout row = new FrameLayout(BaseGameActivity.getInstance());
        row.setBackgroundResource(DrawableIds.rowBackground);
        listLayout.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, panelHeight/6);
        SeekBar seekBar = new SeekBar(BaseGameActivity.getInstance());
        seekBar.setMax(100);
        seekBar.setProgress((int)(BaseGameActivity.getSoundManager().getVolume()*100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void  onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BaseGameActivity.getSoundManager().setVolume((float)progress/100);
            }
            @Override public void  onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress()*10/seekBar.getMax();
                BaseGameActivity.getErrorHandler().logEvent("Settings", "All vol="+progress+"/10");
            }
        });
        FrameLayout.LayoutParams squeezeSlp = new FrameLayout.LayoutParams(panelWidth / 2, FrameLayout.LayoutParams.WRAP_CONTENT);
        squeezeSlp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        squeezeSlp.leftMargin = panelWidth/3;
        row.addView(seekBar, squeezeSlp);
        AutoResizeTextView tv = new AutoResizeTextView(BaseGameActivity.getInstance());
        tv.setText(StringIds.allVolumeLabel);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 3, 0, 3);
        row.addView(tv, panelWidth/3, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Order matters: buildBanner adds to root, and buildScrollList adds to the content that
     * buildBanner creates.
     */
    public void show() {
        buildRoot();
        buildBanner();
        buildScrollList();

        BaseGameActivity.getDialogStack().add(this);
    }

    @Override
    public void remove() {
        // Requires show() to have run, since root is read without a check. getParent is null if
        // root was never attached.
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
            root.removeAllViews();
        }

        // Popped from the stack even when root had no parent.
        BaseGameActivity.getDialogStack().remove(this);
    }
}
