/*
 * Builds a level-picking menu from a settings button, a play button, a sliding level panel and a
 * player-name field, then tracks it on the activity's dialog stack. The panel is an AnimatedFrame
 * with a hidden and a shown layout, and its toggle button flips between them and persists the
 * choice. Its horizontal scroller maps the scroll offset divided by the item size to a level index
 * and reports that index through onLevelPicked. Each edit of the name field is filtered and then
 * checked on a background thread that reports errors on the UI thread. remove() undoes the setup
 * and drops any loading overlay.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.BaseGameActivity;
import app.core.MenuStringIds;
import app.core.MenuDrawableIds;
import app.core.ExitPrompt;
import app.download.BitmapLoader;
import app.download.Prefs;
import app.render.MeshRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Abstract menu screen. Subclasses supply refresh(), createSettingsDialog() and onPlay(). Setup
 * puts the instance on the dialog stack, builds every view into root, and attaches root to the
 * activity's root layout.
 */
public abstract class LevelMenu implements BaseGameActivity.BackHandler {
	public  LevelSelector selector;

	/**
	 * Runs during setup after both buttons exist and before the level panel is built.
	 */
	public abstract void refresh();

	/**
	 * Called on every settings tap, and the returned dialog's root is added to this menu's root.
	 */
	public abstract SettingsDialog createSettingsDialog();

	public abstract void onPlay();

	public FrameLayout root;
	public EditText input;
	public PlayButton playButton;

	public SettingsButton settingsButton;
	/**
	 * The level drawn in green in the scroller, and the index reported once when the scroller is
	 * built.
	 */
	public int currentLevel;

	/**
	 * The most recent name check. A newer edit interrupts it before starting its own.
	 */
	public Thread loginThread;
	/**
	 * Replaced in the constructor by getLevelId(). The scroller builds level items for indexes 0
	 * through min(levelCount, getLevelCount()).
	 */
	public int levelCount = 1000 * 1000;
	/**
	 * Every MenuButton here gets selectedColor as its idle tint and unselectedColor as its pressed
	 * tint.
	 */
	public static int selectedColor = Color.parseColor("#99ff00ba");
	public static int unselectedColor = Color.parseColor("#99e4ff00");

	@Override
	public void handleBack() {
		new ExitPrompt();
	}

	public LevelMenu() {
		// Both fields are read before setup because the scroller built inside setup uses
		// currentLevel and levelCount.
		currentLevel = BaseGameActivity.getSelectedLevelId();
		levelCount = BaseGameActivity.getLevelId();
		setup();
	}

	/**
	 * The order matters. LevelSelector reads playButton.layouts[0] and settingsButton.layouts[0] to
	 * size itself, so both buttons must exist before addSelector() runs.
	 */
	private void setup() {

		Log.d("TMP", "menu");
		// Other dialogs are dismissed first, so this menu is then pushed onto an emptied stack.
		BaseGameActivity.dismissDialogs();
		BaseGameActivity.getDialogStack().add(this);
		root = new FrameLayout(BaseGameActivity.getInstance());
		addPlayButton();
		addSettingsButton();
		refresh();
		addSelector();
		// The player-name field; each change is filtered and checked by inputWatcher.
		input = new EditText(BaseGameActivity.getInstance());
		input.addTextChangedListener(inputWatcher);
		root.addView(input, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		BaseGameActivity.refreshScore();
		BaseGameActivity.getErrorHandler().logMessage("menu");
		// The overlay stays until cancelLoading or remove dismisses it.
		if (!MeshRenderer.isLoaded()) {
			showLoading();
		}
		// root is attached only after every child view has been added.
		BaseGameActivity.getRootLayout().addView(root);

	}

	public void addSelector() {
		selector = new LevelSelector();
		// selector.params already hold the layout applied in the selector's constructor.
		root.addView(selector.container, selector.params);
	}

	public void addSettingsButton() {
		settingsButton = new SettingsButton();
		root.addView(settingsButton.container);
	}

	public void addPlayButton() {
		playButton = new PlayButton();
		root.addView(playButton.container);
	}

	/**
	 * Null while no overlay is shown. It is set inside synchronized(this) and cleared by dismiss
	 * on the UI thread.
	 */
	LoadingOverlay loadingOverlay;

	public void showLoading() {
		// The first check skips posting when an overlay exists. The second, under the lock, covers
		// runnables that were queued twice.
		if (loadingOverlay != null)
			return;
		BaseGameActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				synchronized (LevelMenu.this) {
					if (loadingOverlay != null)
						return;
					loadingOverlay = new LoadingOverlay();

				}

			}

		});

	}

	public void hideKeyboard() {
		// Does nothing before the name field exists.
		if (input != null) {
			InputMethodManager imm = ((InputMethodManager) BaseGameActivity
					.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}

	/**
	 * Sliding panel holding the level scroller and a toggle button below it. layouts[0] is the
	 * hidden position and layouts[1] is the shown one.
	 */
	public class LevelSelector extends AnimatedFrame {

		public FrameLayout container;

		public LevelScroller scroller;
		public ModeToggleButton actionButton;

		public LevelSelector() {
			super(new FrameLayout(BaseGameActivity.getInstance()));
			container = view;
			int x;
			int y;
			int width;
			int height;
			// In portrait the panel gets the full width and the gap above the play button. In
			// landscape four settings-button widths are kept free.
			if (BaseGameActivity.getScreenHeight() > BaseGameActivity
					.getScreenWidth()) {
				width = BaseGameActivity.getScreenWidth();
				height = LevelMenu.this.playButton.layouts[0].topMargin
						- LevelMenu.this.settingsButton.layouts[0].height;
			} else {
				width = BaseGameActivity.getScreenWidth() - settingsButton.layouts[0].width * 4;
				height = LevelMenu.this.playButton.layouts[0].topMargin;
			}
			// The item size is the smaller of 90% of the height left over after the toggle row and
			// a fifth of the width over 5.5. Example: width 1100, height 400, settings height 150
			// gives min(225, 200) = 200, so scrollerWidth is 1100, frameHeight 240 and panelHeight
			// 390.
			int itemSize = (int) (Math.min(
					(height - LevelMenu.this.settingsButton.layouts[0].height)* 0.9F,
					width / 5.5F));
			int scrollerWidth = (int) (itemSize * 5.5F);
			int frameHeight = (int) (itemSize * 1.2F);
			int switchWidth = LevelMenu.this.settingsButton.layouts[0].width * 2;
			// panelHeight is the scroller frame plus the toggle-button row below it.
			int panelHeight = LevelMenu.this.settingsButton.layouts[0].height
					+ frameHeight;

			int marginTop;
			if (BaseGameActivity.getScreenHeight() > BaseGameActivity
					.getScreenWidth()) {
				// In portrait the panel is centred in the gap that starts below the
				// settings-button row. In landscape it is centred above the play button.
				marginTop = LevelMenu.this.settingsButton.layouts[0].height
						+ (height - panelHeight) / 2;

			} else {
				marginTop = (height - panelHeight) / 2;
			}
			// Centres the panel horizontally. With the example above, 1100 on an 1100-wide screen
			// gives 0.
			int marginLeft = (BaseGameActivity.getScreenWidth() - scrollerWidth) / 2;

			LayoutRect shownLayout = new LayoutRect(scrollerWidth, panelHeight,
					marginTop, marginLeft);

			layouts=new LayoutRect[2];
			
			layouts[1]=shownLayout;

			// Same size as shownLayout, but -frameHeight takes the place of marginTop. The
			// scroller frame then sits above the top edge, and only the toggle row below it stays
			// on screen.
			LayoutRect hiddenLayout = new LayoutRect(scrollerWidth, panelHeight,
					-frameHeight, marginLeft);

			// Index 0 is hidden and 1 is shown, which matches the 0/1 value stored under
			// "levelsTarget".
			layouts[0]=hiddenLayout;

			
			// Each animation step moves a dimension by 1/30 of the panel height. For example,
			// panelHeight 300 gives step 10, so the 240-pixel top-margin swing takes 24 steps.
			step=panelHeight/30;

			// The stored value indexes layouts directly, so it must be 0 or 1.
			currentIndex = Prefs.getInt("levelsTarget",BaseGameActivity.getInstance());

			// Starts at the persisted position without animating.
			applyLayout(layouts[currentIndex]);

			ImageView img = new ImageView(BaseGameActivity.getInstance());
			// The decoded bitmap is capped at 500x100, and FIT_XY stretches it to scrollerWidth x
			// frameHeight.
			img.setImageBitmap(BitmapLoader.load(
					BaseGameActivity.getInstance(), MenuDrawableIds.selectorBackground,Math.min(scrollerWidth,500), Math.min(
							panelHeight,100), 0));
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			container.addView(img, scrollerWidth, frameHeight);

			// With itemSize 200 the scroller is 1000x200 at left 50 and top 20, which centres it
			// in the 1100x240 frame.
			scroller = new LevelScroller(itemSize * 5, itemSize,
					(int) (itemSize * 0.25F), itemSize / 10);
			// The toggle button sits just below the frame (top = frameHeight) and is centred
			// horizontally.
			actionButton = new ModeToggleButton(new LayoutRect(switchWidth,
					LevelMenu.this.settingsButton.layouts[0].height,
					frameHeight, (scrollerWidth - switchWidth) / 2),
					MenuDrawableIds.smallButton, MenuDrawableIds.smallButtonFrame,
					BaseGameActivity.getInstance().getString(MenuStringIds.levelsTargetLabel));
			container.addView(actionButton.view, actionButton.params);

			BaseGameActivity.getUpdatables().add(LevelSelector.this);

		}

		public void onTargetChanged() {
		}

		/**
		 * The viewport is five items wide, and a leading blank two items wide comes first. At
		 * scrollX = i * itemSize, item i therefore sits in the middle slot.
		 */
		public class LevelScroller extends HorizontalScrollView {

			private LinearLayout itemsContainer;
			public float itemSize;
			/**
			 * Every ItemBase adds itself here in creation order. Level items come first, so a list
			 * index equals a level index.
			 */
			List items = new ArrayList();

			private int itemWidth;

			LevelScroller(int itemWidth, int itemHeight, int marginLeft,
					int marginTop) {
				super(BaseGameActivity.getInstance());
				itemSize = itemHeight;
				this.itemWidth = itemWidth;
				container.addView(this);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						itemWidth, itemHeight);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.leftMargin = marginLeft;
				params.topMargin = marginTop;
				super.setLayoutParams(params);
				itemsContainer = new LinearLayout(
						BaseGameActivity.getInstance());
				// WRAP_CONTENT width lets the row grow past the viewport so it can scroll.
				addView(itemsContainer, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
				TextView blank = new TextView(BaseGameActivity.getInstance());
				itemsContainer.addView(blank,
						new LinearLayout.LayoutParams((int) (2 * itemSize), (int) itemSize));

				int i = 0;
				// The bound is inclusive. Example: levelCount 3 with more levels available builds
				// items for indexes 0 to 3.
				for (; i <= Math.min(levelCount, BaseGameActivity
						.getInstance().getLevelCount()); i++) {
					new LevelItem(i);
				}
				// Two trailing slots let the last item scroll into the middle slot. Each is a
				// locked tile when a level exists beyond levelCount, otherwise a blank.
				for (i = 0; i < 2; i++) {
					if (levelCount + i < BaseGameActivity.getInstance()
							.getLevelCount()) {
						new SpacerItem();
					} else {
						itemsContainer
								.addView(
										new TextView(
												BaseGameActivity.getInstance()),
										new LinearLayout.LayoutParams((int) itemSize,
												(int) itemSize));
					}
				}

				// Before layout the content has no width, so this scroll can be clamped to 0. The
				// global-layout listener repeats it.
				scrollTo((int) (BaseGameActivity.getSelectedLevelId() * itemSize), 0);
				// Reports currentLevel, not the selected id used for the scroll offset.
				BaseGameActivity.getInstance().onLevelPicked(currentLevel);

				ViewTreeObserver vto = LevelScroller.this.getViewTreeObserver();
				vto
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							public void onGlobalLayout() {
								// The listener removes itself so the scroll and alpha refresh
								// happen only after the first layout.
								LevelScroller.this
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
								scrollTo((int) (BaseGameActivity
										.getSelectedLevelId() * itemSize), 0);
								refreshAlphas(LevelScroller.this);
							}

						});

			}

			/**
			 * Called as the view scrolls. It reports the truncated index every time, even if it is
			 * unchanged. Example: itemSize 200 and scrollX 450 report 2.
			 */
			@Override
			public void onOverScrolled(int scrollX, int scrollY,
					boolean clampedX, boolean clampedY) {
				super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
				applyAlphas();

				BaseGameActivity.getInstance().onLevelPicked((int)(scrollX/itemSize));
			}

			/**
			 * onTick receives the milliseconds remaining, so the position moves from the start
			 * toward targetX over 300 ms in 30 ms ticks. Example: from 0 to 600 with 150 ms left
			 * gives 300.
			 */
			public void smoothScrollTo(int x) {

				final int targetX = x;
				final int distance = targetX - getScrollX();
				new CountDownTimer(300, 30) {

					// Only labels log lines, to tell overlapping timers apart.
					int seed = new Random().nextInt();

					public void onTick(long progress) {
						int position = (int) (targetX
								- distance * (progress * 1.0F / 300.0F));
						scrollTo(position, 0);
						Log.d("TMP", "timer:" + seed + "  scrollTo:" + position);
						refreshAlphas(LevelScroller.this);

					}

					// Snaps exactly onto the target. It reports only when the index differs from
					// getCurrentScreen().levelId.
					public void onFinish() {
						scrollTo(targetX, 0);
						if(BaseGameActivity.getCurrentScreen().levelId!=(int)(getScrollX() / itemSize)) {
							BaseGameActivity.getInstance().onLevelPicked(
									(int) (getScrollX() / itemSize));
						}
						
						refreshAlphas(LevelScroller.this);
					}

				}.start();

			}

			// Items fade out with their distance from the current scroll position.
			private void applyAlphas() {
				// alpha = 1 - |scrollX / itemSize - i| / 3. Example: scrollX 300 and itemSize 200
				// give 1.5, so item 0 gets 0.5 and item 3 gets 0.5. Spacers are in items too, so
				// they fade the same way.
				for (int i = 0; i < items.size(); i++) {
					((ItemBase) items.get(i)).view
							.setAlpha(1 - Math
									.max(0, (Math.abs((getScrollX() * 1F)
											/ itemSize - i)) / 3));
				}
			}

			static void refreshAlphas(LevelScroller scroller) {
				scroller.applyAlphas();
			}

			static LinearLayout getContainer(LevelScroller scroller) {
				return scroller.itemsContainer;
			}

			/**
			 * A numbered tile (index + 1). The current level is green, and the others are coloured
			 * by score relative to bonus count.
			 */
			class LevelItem extends ItemBase {

				int index;

				public LevelItem(int index) {
					this.index = index;

					EmbossedTextView label = new EmbossedTextView(
							BaseGameActivity.getInstance());
					view = label;

					label.setText((index + 1) + "");
					int clr = Color.GREEN;
					if (index != currentLevel) {

						int bonuses=Prefs.getInt(
								"bonusesCount_" + index,BaseGameActivity.getInstance());
						int score=Prefs.getInt(
								"level_" + index,BaseGameActivity.getInstance());
						
						if(bonuses!=0) {
							// coeff = score / bonuses * 3. At 2 or below the tile is full red, and
							// at 3 or above it is full green. Example: score 5, bonuses 6 gives
							// 2.5, red and green both 128, so "#ff808000". With bonuses 0 the tile
							// stays green.
							float coeff=(float)score*1F/(float)bonuses*3F;
							
							float redmax=3F;
							float greenmin=2F;
							
							
							String red=Integer.toHexString(Math.max(0, Math.min(255, (int)((redmax-coeff)*256F))));
							// Pads to two hex digits, so 10 becomes "0a".
							if(red.length()<2) {
								red="0"+red;
							}
							if(red.length()>2) {
								red="ff";
							}
							String green=Integer.toHexString(Math.min(255, Math.max(0,(int)((coeff-greenmin)*256F))));
							if(green.length()<2) {
								green="0"+green;
							}
							if(green.length()>2) {
								green="ff";
							}
							
							// Opaque ARGB with red and green from above and no blue.
							String value = "#ff" +red+ green+"00";
							Log.d("TMP",value);
							clr = Color.parseColor(value);
							
						}

					}

					label.setTextColor(clr);

					label.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							(int) itemSize, (int) itemSize);
					label.setBackgroundResource(MenuDrawableIds.levelItemBackground);
					getContainer(LevelScroller.this).addView(label,
							params);

					// A tap scrolls instantly, not through smoothScrollTo, then reports the tapped
					// index.
					label.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							scrollTo((int) (LevelItem.this.index * itemSize), 0);

							BaseGameActivity.getInstance().onLevelPicked(
									LevelItem.this.index);
							refreshAlphas(LevelScroller.this);
						}

					});
				}
			}

			/**
			 * Locked-level tile. It follows the level items in items, so alpha indexes continue
			 * past them.
			 */
			class SpacerItem extends ItemBase {

				public SpacerItem() {
					ImageView lockIcon = new ImageView(
							BaseGameActivity.getInstance());
					view = lockIcon;
					lockIcon.setBackgroundResource(MenuDrawableIds.levelItemBackground);
					lockIcon.setImageResource(MenuDrawableIds.lockedLevelIcon);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							(int) itemSize, (int) itemSize);
					getContainer(LevelScroller.this).addView(lockIcon,
							params);
				}
			}

			/**
			 * The constructor registers the item before the subclass sets view. That works because
			 * applyAlphas reads view only later.
			 */
			abstract class ItemBase {

				View view;

				public ItemBase() {
					items.add(ItemBase.this);
				}
			}
		}

		public class ModeToggleButton extends MenuButton {

			public ModeToggleButton(LayoutRect layout, int imageId,
					int frameId, String label) {
				super(layout, imageId, frameId, label, null,
						Color.WHITE, BaseGameActivity.getInstance(),selectedColor,unselectedColor);
			}

			public void onTap() {
				// Only the index flips (0 to 1 and back) and is persisted, so the next menu starts
				// there. The panel reaches the new target only through animateStep.
				LevelSelector.this.currentIndex = (LevelSelector.this.currentIndex + 1) % 2;
				Prefs.putInt("levelsTarget",BaseGameActivity.getInstance(),LevelSelector.this.currentIndex);

				LevelSelector.this.onTargetChanged();
			}

		}
	}

	/**
	 * Square tile at the top-left corner, a sixth of the shorter screen side. Example: 1080x1920
	 * gives 180. It has an icon and no label.
	 */
	public class SettingsButton extends MenuButton {

		public SettingsButton() {
			super(new LayoutRect( Math.min(
							BaseGameActivity.getScreenWidth(),
							BaseGameActivity.getScreenHeight()) / 6,Math.min(
							BaseGameActivity.getScreenWidth(),
							BaseGameActivity.getScreenHeight()) / 6, 0, 0), MenuDrawableIds.smallButton,
					MenuDrawableIds.smallButtonFrame, null, MenuDrawableIds.settingsIcon, 0,
					BaseGameActivity.getInstance(),selectedColor,unselectedColor);

		}

		public void onTap() {
			SettingsDialog dialog = createSettingsDialog();
			root.addView(dialog.root);
		}

	}

	/**
	 * Height is 14% of screen height, width three times that, and top margin 34% of height,
	 * centred horizontally. Example: 1080x1920 gives 804x268 at top 652, left (int)(1080 - 806.4)
	 * / 2 = 136.
	 */
	public class PlayButton extends MenuButton {

		public PlayButton() {
			super(new LayoutRect(
							(int) (BaseGameActivity.getScreenHeight() * 0.14F) * 3,
							(int) (BaseGameActivity.getScreenHeight() * 0.14F),
							(int) (BaseGameActivity.getScreenHeight() * 0.34F),
							(int) ((BaseGameActivity.getScreenWidth() - 0.14F
									* BaseGameActivity.getScreenHeight() * 3F))/ 2),
					MenuDrawableIds.playButton, MenuDrawableIds.playButtonFrame,
					BaseGameActivity.getInstance().getString(MenuStringIds.playLabel),
					null, Color.WHITE, BaseGameActivity.getInstance(),selectedColor,unselectedColor);

		}

		public void onTap() {
			onPlay();

		}

	}

	/**
	 * Hides root with INVISIBLE, which keeps its layout, and covers the screen with a dimmed layer
	 * holding centred text and a spinner.
	 */
	class LoadingOverlay {
		RelativeLayout overlay;

		public LoadingOverlay() {
			if (loadingOverlay != null) {
				Log.d("Loading", "skip");
				return;
			}
			Log.d("Loading", "add");

			root.setVisibility(View.INVISIBLE);
			overlay = new RelativeLayout(BaseGameActivity.getInstance());
			overlay.setBackgroundColor(Color.parseColor("#99000000"));
			// Returning true consumes every touch so nothing under the overlay reacts.
			overlay.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}

			});
			BaseGameActivity.getRootLayout().addView(overlay, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			LinearLayout linearLayout = new LinearLayout(
					BaseGameActivity.getInstance());
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			overlay.addView(linearLayout, params);
			TextView textView = new EmbossedTextView(
					BaseGameActivity.getInstance());
			textView.setText(BaseGameActivity.getInstance().getString(
					MenuStringIds.loadingText));
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			linearLayout.addView(textView,
					BaseGameActivity.getScreenWidth(),BaseGameActivity.getScreenHeight()/10);
			linearLayout.addView(new ProgressBar(
					BaseGameActivity.getInstance()),BaseGameActivity.getScreenHeight()/10,BaseGameActivity.getScreenHeight()/10);
		}

		void dismiss() {
			// Runs on the UI thread. Clearing the field lets a later showLoading create a new
			// overlay, and root becomes visible again.
			BaseGameActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					Log.d("Loading", "remove");
					BaseGameActivity.getRootLayout().removeView(overlay);
					loadingOverlay = null;

					root.setVisibility(View.VISIBLE);
				}
			});

		}

	}

	/**
	 * Each edit is filtered first, and the filtered text is what checkLogin receives.
	 */
	TextWatcher inputWatcher = new TextWatcher() {

		// Characters not in this set are removed by filter.
		String allowedChars = "abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
				"0123456789\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0168\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";

		// Removes each disallowed character and steps i back so the character shifted into its
		// place is checked. Example: "a!b" becomes "ab". When something was removed, the field is
		// rewritten later on the UI thread, but the filtered text is returned at once.
		private String filter(final String text) {
			int i = 0;
			boolean filtered = false;
			String newText=text;
			
			for (; i < newText.length(); i++) {
				String chr = newText.substring(i, i + 1);
				if (allowedChars.contains(chr))
					continue;
				else {
					newText = newText.substring(0, i) + newText.substring(i + 1);
					filtered = true;
					i--;
				}

			}

			if (filtered) {
				final String finalText = newText;
				BaseGameActivity.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						if (input != null) {
							// The watcher is detached during setText so the rewrite does not call
							// afterTextChanged again. The cursor then moves to the end.
							input.removeTextChangedListener(inputWatcher);

							input.setText(finalText);

							input.addTextChangedListener(LevelMenu.this.inputWatcher);
							input.setSelection(finalText.length());
						}
					}

				});
			
			}

			
			return newText;

		}

		// Interrupting the previous thread makes its sleep throw, so that check stops. A name over
		// two characters sets "login_<name>", goes to the login client, and after one second is
		// taken if the flag is still set, otherwise stored as "login". A shorter name shows the
		// too-short error after one second.
		private void checkLogin(final String text) {
			if (loginThread != null) {
				loginThread.interrupt();
			}
			loginThread = new Thread(new Runnable() {
				public void run() {
					try {
						String login = text;

						if (login.length() > 2) {
							Prefs.putBoolean("login_" + login,
									BaseGameActivity.getInstance(), true);
							BaseGameActivity.getLoginClient()
									.setPlayerName(login);

							TimeUnit.SECONDS.sleep(1);
							if (Prefs.getBoolean(
									"login_" + login,
									BaseGameActivity.getInstance())) {
								BaseGameActivity.getInstance().runOnUiThread(
										new Runnable() {

											public void run() {
												// The name-taken error appears only while
												// "server_online" is set.
												if (Prefs
														.getBoolean(
																"server_online",
																BaseGameActivity
																		.getInstance())) {
													input
															.setError(BaseGameActivity
																	.getInstance()
																	.getString(
																			MenuStringIds.nameTakenError));
												}
											}

										});

							} else {
								Prefs.putString("login",
										BaseGameActivity.getInstance(), login);
							}
						} else {
							TimeUnit.SECONDS.sleep(1);
							BaseGameActivity.getInstance().runOnUiThread(
									new Runnable() {

										public void run() {
											if (input != null) {

												input
														.setError(BaseGameActivity
																.getInstance()
																.getString(
																		MenuStringIds.nameTooShortError));
											}
										}

									});

						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

			});
			loginThread.start();

		}

		public void afterTextChanged(Editable value) {
			String text = value.toString();

			checkLogin(filter(text));

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	public void cancelLoading() {
		// Shares the lock with showLoading's check. dismiss clears the field later on the UI
		// thread.
		synchronized (this) {
			if (loadingOverlay != null) {
				loadingOverlay.dismiss();
			}
		}
	}

	@Override
	public void remove() {
		BaseGameActivity.getRootLayout().removeView(root);
		BaseGameActivity.getDialogStack().remove(this);
		root.setOnTouchListener(null);
		BaseGameActivity.getUpdatables().remove(selector);
		BaseGameActivity.getUpdatables().remove(null);

		BaseGameActivity.getInstance().ui = null;
		if (loadingOverlay != null) {
			loadingOverlay.dismiss();
		}
	}

}
