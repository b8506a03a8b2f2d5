/*
 * Builds a difficulty picker inside a settings dialog: five rows, each an icon and a label, placed
 * at fixed positions in a FrameLayout next to a title. When the menu is built, it reads the
 * current choice from MainMenu's difficulty field and marks that row by swapping its icon bitmap.
 * Tapping a row's icon or label writes the row index back to MainMenu, shows the row's text in
 * MainActivity.messageView, stores it under the "sloznost" pref and logs an event. The row index
 * and the difficulty value are the same number throughout.
 */
package app.dorverex.princess_dragon_cave;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.core.BaseGameActivity;
import app.core.MenuDrawableIds;
import app.download.BitmapLoader;
import app.download.Prefs;
import app.overlay.AutoResizeTextView;
import app.overlay.SettingsDialog;
import java.util.ArrayList;
import res.ImageRes;
import res.StringRes;

class DifficultyScreen extends SettingsDialog
{
	public DifficultyScreen()
	{
		super();
		BaseGameActivity.getErrorHandler().logMessage("Settings");
	}

	class DifficultyMenu
	{
		final ArrayList items = new ArrayList();
		/**
		 * One twelfth of the panel height, truncated, used as both row height and icon size; a
		 * panelHeight of 600 gives 50-pixel cells.
		 */
		final int cellSize = panelHeight/12;
		final Bitmap selectedBitmap;
		final Bitmap normalBitmap;
		final FrameLayout container;

		public DifficultyMenu()
		{
			// Loaded once and shared by every row; LevelItem reads them, so both must be assigned
			// before the first row is created.
			selectedBitmap = BitmapLoader.load(BaseGameActivity.getInstance(), ImageRes.DIFFICULTY_SELECTED, cellSize, cellSize, 0);
			normalBitmap = BitmapLoader.load(BaseGameActivity.getInstance(), ImageRes.DIFFICULTY_NORMAL, cellSize, cellSize, 0);

			container = new FrameLayout(BaseGameActivity.getInstance());
			container.setBackgroundResource(MenuDrawableIds.menuBackground);

			// Order matters: list index equals the difficulty value stored in MainMenu and prefs,
			// and each row's position is taken from the list size before it is added.
			items.add(new LevelItem(BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_1)));
			items.add(new LevelItem(BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_2)));
			items.add(new LevelItem(BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_3)));
			items.add(new LevelItem(BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_4)));
			items.add(new LevelItem(BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_5)));
			
			final AutoResizeTextView title = new AutoResizeTextView(BaseGameActivity.getInstance());
			title.setText(StringRes.DIFFICULTY_TITLE);
			title.setTextColor(Color.WHITE);
			title.setGravity(Gravity.CENTER);
			title.setPadding(0, 3, 0, 3);
			// Sized to the left third of the panel and the full height of all rows (cellSize times
			// 5), so it sits beside the icons, which start at panelWidth / 3.
			container.addView(title, panelWidth / 3, cellSize * items.size());
			listLayout.addView(container);

			// Mark the currently stored difficulty as selected
			try
			{
				// difficulty is used directly as a list index, so it must lie in 0 to 4; if a
				// reference on this path is null, the trace is printed and no row is marked.
				final LevelItem selectedItem = (LevelItem) items.get(((MainMenu) BaseGameActivity.getInstance().ui).difficulty);

				for(Object o : items)
					((LevelItem) o).setSelected(selectedItem);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}

			int i = 0;

			while(i < items.size())
			{
				// Each row gets one listener holding its index, shared by icon and label, so
				// tapping either selects the row.
				final ItemClickListener l = new ItemClickListener(i);
				final LevelItem item = (LevelItem) items.get(i);

				item.icon.setOnClickListener(l);
				item.label.setOnClickListener(l);

				i++;
			}
		}

		class ItemClickListener implements View.OnClickListener
		{
			final int position;

			public ItemClickListener(final int position)
			{
				this.position = position;
			}

			@Override
			public void onClick(View v)
			{
				final LevelItem selectedItem = (LevelItem) items.get(position);
				int sloznost = ((MainMenu) BaseGameActivity.getInstance().ui).difficulty = position;
				String sloz="";
				// Maps the index back to the string each row was built with, so the message
				// matches the tapped label; any other value leaves it empty.
				switch (sloznost)
				{					
					case 0:
						sloz = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_1);
						break;
					case 1:
						sloz = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_2);
						break;
					case 2:
						sloz = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_3);
						break;
					case 3:
						sloz = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_4);
						break;
					case 4:
						sloz = BaseGameActivity.getInstance().getString(StringRes.DIFFICULTY_5);
						break;
				}
				MainActivity.messageView.setText(sloz);
				Prefs.putInt("sloznost",BaseGameActivity.getInstance(),sloznost);

				// Passing the chosen row to every item leaves one selected icon.
				for(Object o : items)
					((LevelItem) o).setSelected(selectedItem);

				BaseGameActivity.getErrorHandler().logEvent("Settings", "Difficult "+sloznost+" selectedLevel");
			}
		}

		class LevelItem
		{
			final ImageView icon;
			final AutoResizeTextView label;

			public LevelItem(String text)
			{
				icon = new ImageView(BaseGameActivity.getInstance());

				icon.setImageBitmap(normalBitmap);

				FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(cellSize, cellSize);	

				iconLp.gravity = 0x33;
				iconLp.leftMargin = panelWidth / 3;
				// Rows are stacked by the number of items added so far
				iconLp.topMargin = items.size() * cellSize;

				container.addView(icon, iconLp);
				
				label = new AutoResizeTextView(BaseGameActivity.getInstance());

				label.setText(text);
				label.setTextColor(Color.WHITE);
				label.setGravity(Gravity.CENTER);
				label.setPadding(0, 3, 0, 3);
				// The integer division happens before the 0.8 factor: with panelWidth 900 and
				// cellSize 50, 900 * 2 / 3 = 600, times 0.8 is 480.0, minus 50 gives 430.
				FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams((int) (panelWidth * 2 / 3 * 0.8 - cellSize), cellSize);	
				labelLp.gravity = 0x35;

				labelLp.topMargin = items.size() * cellSize;

				container.addView(label, labelLp);
			}

			void setSelected(LevelItem i)
			{
				// Shows the selected bitmap only when i is this very row, otherwise the normal
				// one.
				this.icon.setImageBitmap(i == this ? selectedBitmap : normalBitmap);
			}	
		}	
	}
}
