package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The Users page. Two states: a grid of the local players plus an "Add user"
 * face (at most eight), and one player's own page: name, the twelve-emoji
 * grid, the photo picker, the player id and player removal.
 *
 * <p>The name field is held statically so that other actions on the page can
 * commit what was typed first. The reference is cleared whenever the page is
 * built.
 */
final class UsersUi {
	private UsersUi() {
	}

	/** The starting user's name for one user, otherwise the user count and who starts. */
	static String summary(Activity a) {
		// Users.list must hold at least one user, because the first user's name is the fallback
		// when no uid matches the default.
		List<Users.User> users = Users.list(a);
		String active = Users.defaultUid(a);
		String starter = users.get(0).name;
		// The loop does not break, so if two users shared a uid the last one would win.
		for (Users.User user : users) {
			if (user.uid.equals(active)) {
				starter = user.name;
			}
		}
		// A single user gets just the name; otherwise the count and the starter's name, e.g. three
		// users starting with the default user.
		return users.size() == 1 ? starter : Tx.s(R.string.settings_n_users_games_start_with,
						users.size(), starter);
	}

	/** The saved photo path for one user — named by uid, never the name. */
	private static java.io.File photoFile(Activity a, String uid) {
		return new java.io.File(new java.io.File(a.getFilesDir(), "users"), uid + ".png");
	}

	/** @return the saved square photo, or {@code null} when there is none. */
	static Bitmap photo(Activity a, String uid) {
		// Cache lookup and disk read share one lock, so two callers never decode the same file at
		// once.
		synchronized (PHOTOS) {
			if (PHOTOS.containsKey(uid)) {
				return PHOTOS.get(uid);
			}
			java.io.File file = photoFile(a, uid);
			Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
			// Storing null means a missing photo is not looked up on disk again until removePhoto
			// or setPhoto changes the entry.
			PHOTOS.put(uid, bitmap); // cached on both outcomes
			return bitmap;
		}
	}

	static void removePhoto(Activity a, String uid) {
		// The delete result is ignored; dropping the cache entry afterwards makes the next photo()
		// read the disk again.
		photoFile(a, uid).delete();
		synchronized (PHOTOS) {
			PHOTOS.remove(uid);
		}
	}

	/**
	 * Reads a picked image and saves it as a square 256-pixel PNG.
	 * Bounds first, then a power-of-two sample, so a large photo
	 * never has to be decoded whole just to make a 256-pixel face.
	 */
	static boolean setPhoto(Activity a, String uid, Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// The stream is opened twice because the bounds pass consumes the first one.
			try (java.io.InputStream input = a.getContentResolver().openInputStream(uri)) {
				BitmapFactory.decodeStream(input, null, bounds);
			}
			// A stream the decoder cannot read leaves outWidth at -1, so the pick fails without a
			// second decode.
			if (bounds.outWidth <= 0) {
				return false;
			}
			int sample = 1;
			// The sample doubles while the shortest side would still be at least 512 after
			// halving. For example, 4000x3000 gives sample 4 (3000/8 = 375 stops it), and the
			// decode comes out near 1000x750.
			while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 512) {
				sample *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap decoded;
			try (java.io.InputStream input = a.getContentResolver().openInputStream(uri)) {
				decoded = BitmapFactory.decodeStream(input, null, options);
			}
			if (decoded == null) {
				return false;
			}
			// Centre-crop to a square, then scale to the snapshot size.
			int side = Math.min(decoded.getWidth(), decoded.getHeight());
			// Centre offsets, e.g. 1000x750 gives side 750 and a crop at x 125, y 0.
			Bitmap cropped = Bitmap.createBitmap(decoded, (decoded.getWidth() - side) / 2,
					(decoded.getHeight() - side) / 2, side, side);
			Bitmap scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true);
			java.io.File file = photoFile(a, uid);
			// The users directory may not exist before the first photo is saved.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			synchronized (PHOTOS) {
				// The cache is updated only after the file is written, so the cached face matches
				// what is on disk.
				PHOTOS.put(uid, scaled);
			}
			return true;
		} catch (java.io.IOException | RuntimeException ex) {
			return false; // a bad pick must not take the settings page down
		}
	}

	/**
	 * Clips the view to a circle. The provider reads the live bounds each
	 * time, so the view needs no rebuild when it resizes.
	 */
	private static void roundClip(View view) {
		view.setOutlineProvider(new android.view.ViewOutlineProvider() {
			@Override
			public void getOutline(View v, android.graphics.Outline out) {
				out.setOval(0, 0, v.getWidth(), v.getHeight());
			}
		});
		view.setClipToOutline(true);
	}

	/** Gives the top-bar user button the default user's photo, or their emoji on its colour. */
	static void styleButton(Activity a, TextView button) {
		String uid = Users.defaultUid(a);
		Bitmap photo = photo(a, uid);
		int avatar = Users.avatar(a, uid);
		if (photo != null) {
			// Clearing the text keeps the emoji from drawing over the photo.
			button.setText("");
			button.setBackground(new BitmapDrawable(a.getResources(), photo));
		} else {
			button.setText(EMOJI[avatar]);
			// A 999dp radius is larger than half of any face, so the shape comes out round.
			button.setBackground(Ui.round(COLOR[avatar], Ui.dp(a, 999), 0, 0));
		}
		roundClip(button);
	}

	/** The foreground of a face: a ring when selected or focused, a dark fill when pressed. */
	private static Drawable ring(Activity a) {
		android.graphics.drawable.StateListDrawable states =
				new android.graphics.drawable.StateListDrawable();
		android.graphics.drawable.GradientDrawable ringed = Ui.round(Color.TRANSPARENT, Ui.dp(a, 999),
				Ui.col(a, R.color.bn_banana_deep), Ui.dp(a, 4));
		// StateListDrawable uses the first matching state, so a selected face that is pressed
		// keeps its ring rather than the dark fill.
		states.addState(new int[]{android.R.attr.state_selected}, ringed);
		states.addState(new int[]{android.R.attr.state_focused}, ringed);
		states.addState(new int[]{android.R.attr.state_pressed},
				Ui.round(0x22000000, Ui.dp(a, 999), 0, 0));
		return states;
	}

	/**
	 * One player face: the user's photo if there is one, otherwise the emoji
	 * on its colour. Shared by the player grid and the icon grid.
	 */
	private static FrameLayout face(Activity a, String uid, int avatar, int sizeDp, boolean current) {
		FrameLayout holder = new FrameLayout(a);
		int size = Ui.dp(a, sizeDp);
		int margin = Ui.dp(a, 5);
		FrameLayout.LayoutParams faceParams = new FrameLayout.LayoutParams(
				size - margin * 2, size - margin * 2, android.view.Gravity.CENTER);
		// A null uid, as the icon grid passes, always gives the emoji face.
		Bitmap photo = uid == null ? null : photo(a, uid);
		if (photo != null) {
			ImageView image = new ImageView(a);
			image.setImageBitmap(photo);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			roundClip(image);
			holder.addView(image, faceParams);
		} else {
			TextView faceView = new TextView(a);
			faceView.setText(EMOJI[avatar]);
			// The emoji scales with the face, e.g. 96dp gives 43.2sp.
			faceView.setTextSize(sizeDp * 0.45f);
			faceView.setGravity(android.view.Gravity.CENTER);
			faceView.setIncludeFontPadding(false);
			faceView.setBackground(Ui.round(COLOR[avatar], Ui.dp(a, 999), 0, 0));
			holder.addView(faceView, faceParams);
		}
		holder.setForeground(ring(a));
		holder.setSelected(current);
		holder.setFocusable(true);
		holder.setClickable(true);
		// The ring foreground is the focus indicator, so the system highlight would draw a second
		// one.
		holder.setDefaultFocusHighlightEnabled(false);
		return holder;
	}

	/**
	 * Builds the page: the own page of the user {@code editUid} names, or the
	 * player grid when it names none.
	 */
	static void build(MainActivity a, LinearLayout body, String editUid) {
		// This must run before the field reference is cleared, or text typed on the previous page
		// would be lost.
		commitName(a); // leaving a field must never drop what was typed in it
		nameField = null;
		nameUid = null;
		List<Users.User> users = Users.list(a);
		Users.User editing = null;
		for (Users.User user : users) {
			if (user.uid.equals(editUid)) {
				editing = user;
			}
		}
		if (editing != null) {
			player(a, body, editing);
			return;
		}
		players(a, body, users);
	}

	/** The player grid: every user, the current one ringed, plus "Add user". */
	private static void players(MainActivity a, LinearLayout body, List<Users.User> users) {
		body.addView(Ui.header(a, Ui.back(a, (View v) -> a.showUsers(false)),
				Tx.s(R.string.common_users), null));
		LinearLayout holder = Ui.card(a);
		Ui.add(body, holder, 10);
		String current = Users.defaultUid(a);
		GridLayout grid = new GridLayout(a);
		boolean wide = a.getResources().getConfiguration().screenWidthDp >= 600;
		// 600dp or wider gets five columns, narrower screens three.
		grid.setColumnCount(wide ? 5 : 3);
		for (Users.User user : users) {
			boolean isCurrent = user.uid.equals(current);
			LinearLayout cell = new LinearLayout(a);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			// The face and its edit pencil share one frame, the pencil in the corner.
			FrameLayout facePerch = new FrameLayout(a);
			FrameLayout faceView = face(a, user.uid, Users.avatar(a, user.uid), 96, isCurrent);
			faceView.setContentDescription(user.name);
			faceView.setOnClickListener((View v) -> {
				// Tapping a face makes that user the default; the pencil opens their own page
				// instead.
				Users.setDefault(a, user.uid);
				a.userChanged();
				a.rebuildUsers();
			});
			facePerch.addView(faceView, new FrameLayout.LayoutParams(Ui.dp(a, 96), Ui.dp(a, 96)));
			ImageView pencil = new ImageView(a);
			pencil.setImageDrawable(Ui.icon(a, R.drawable.ic_edit, R.color.bn_on_banana));
			pencil.setPadding(Ui.dp(a, 7), Ui.dp(a, 7), Ui.dp(a, 7), Ui.dp(a, 7));
			pencil.setBackground(Ui.round(Ui.col(a, R.color.bn_banana),
					Ui.dp(a, 999), Ui.col(a, R.color.bn_card), Ui.dp(a, 2)));
			pencil.setContentDescription(Tx.s(R.string.settings_edit_player));
			pencil.setTooltipText(Tx.s(R.string.settings_edit_player));
			pencil.setFocusable(true);
			pencil.setClickable(true);
			pencil.setOnClickListener((View v) -> a.usersEdit(user.uid));
			facePerch.addView(pencil, new FrameLayout.LayoutParams(Ui.dp(a, 34), Ui.dp(a, 34),
					android.view.Gravity.END | android.view.Gravity.BOTTOM));
			cell.addView(facePerch, new LinearLayout.LayoutParams(Ui.dp(a, 96), Ui.dp(a, 96)));
			TextView name = Ui.text(a, user.name, 14, isCurrent ? R.color.bn_accent : R.color.bn_text,
					isCurrent ? 700 : 600);
			name.setGravity(android.view.Gravity.CENTER);
			name.setSingleLine(true);
			name.setEllipsize(TextUtils.TruncateAt.END);
			name.setPadding(0, Ui.dp(a, 6), 0, 0);
			cell.addView(name, new LinearLayout.LayoutParams(Ui.dp(a, 96),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
			cellParams.setMargins(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 10));
			grid.addView(cell, cellParams);
		}
		// The "Add user" cell appears only while there are fewer than eight users.
		if (users.size() < Users.MAX) {
			LinearLayout addCell = new LinearLayout(a);
			addCell.setOrientation(LinearLayout.VERTICAL);
			addCell.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			FrameLayout add = new FrameLayout(a);
			TextView plus = new TextView(a);
			plus.setText("+");
			plus.setTextSize(40);
			plus.setGravity(android.view.Gravity.CENTER);
			plus.setIncludeFontPadding(false);
			plus.setTextColor(Ui.col(a, R.color.bn_text_2));
			plus.setBackground(Ui.round(Color.TRANSPARENT, Ui.dp(a, 999),
					Ui.col(a, R.color.bn_text_2), Ui.dp(a, 2)));
			int margin = Ui.dp(a, 5);
			add.addView(plus, new FrameLayout.LayoutParams(Ui.dp(a, 96) - margin * 2,
					Ui.dp(a, 96) - margin * 2, android.view.Gravity.CENTER));
			add.setForeground(ring(a));
			add.setFocusable(true);
			add.setClickable(true);
			add.setDefaultFocusHighlightEnabled(false);
			add.setContentDescription(Tx.s(R.string.settings_add_user));
			add.setOnClickListener((View v) -> {
				Users.User added = Users.add(a, Tx.s(R.string.settings_new_player));
				// When Users.add returns null, the page stays as it is.
				if (added == null) {
					return;
				}
				// The newcomer's default icon is the next one after the existing users.
				Users.setAvatar(a, added.uid, Math.floorMod(users.size(), Users.AVATARS));
				a.userChanged();
				a.usersEdit(added.uid); // the new player's own page
			});
			addCell.addView(add, new LinearLayout.LayoutParams(Ui.dp(a, 96), Ui.dp(a, 96)));
			TextView label = Ui.text(a, Tx.s(R.string.settings_add_user), 14, R.color.bn_text_2, 600);
			label.setGravity(android.view.Gravity.CENTER);
			label.setSingleLine(true);
			label.setEllipsize(TextUtils.TruncateAt.END);
			label.setPadding(0, Ui.dp(a, 6), 0, 0);
			addCell.addView(label, new LinearLayout.LayoutParams(Ui.dp(a, 96),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
			cellParams.setMargins(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 10));
			grid.addView(addCell, cellParams);
		}
		holder.addView(grid);
		TextView footnote = Ui.small(a, Tx.s(R.string.settings_users_hint));
		footnote.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
		Ui.add(body, footnote, 10);
	}

	/** One player's own page: their face, name, icon, photo, id and removal. */
	private static void player(MainActivity a, LinearLayout body, Users.User user) {
		body.addView(Ui.header(a, Ui.back(a, (View v) -> a.usersBack()),
				user.name, null));
		LinearLayout card = Ui.card(a);
		Ui.add(body, card, 10);
		card.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		FrameLayout preview = face(a, user.uid, Users.avatar(a, user.uid), 120, false);
		// The preview only shows the face, so it takes no focus or clicks and never shows the
		// ring.
		preview.setFocusable(false);
		preview.setClickable(false);
		card.addView(preview, new LinearLayout.LayoutParams(Ui.dp(a, 120), Ui.dp(a, 120)));
		EditText field = new EditText(a);
		field.setSingleLine(true);
		field.setGravity(android.view.Gravity.CENTER);
		field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// DONE commits what was typed and leaves the field.
		field.setImeOptions(EditorInfo.IME_ACTION_DONE);
		field.setText(user.name);
		// This puts the caret after the existing name.
		field.setSelection(field.getText().length());
		field.setHint(Tx.s(R.string.settings_name));
		field.setOnEditorActionListener((TextView v, int action, KeyEvent e) -> {
			commitName(a);
			v.clearFocus();
			// Returning false lets the keyboard's own DONE handling go ahead.
			return false;
		});
		// From here on, commitName writes into this user until the next build clears it.
		nameField = field;
		nameUid = user.uid;
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fieldParams.topMargin = Ui.dp(a, 12);
		card.addView(field, fieldParams);
		Ui.add(body, Ui.section(a, Tx.s(R.string.settings_choose_an_icon)), 16);
		LinearLayout grid_card = Ui.card(a);
		Ui.add(body, grid_card, 6);
		GridLayout grid = new GridLayout(a);
		boolean wide = a.getResources().getConfiguration().screenWidthDp >= 600;
		// Wide screens show all twelve icons in one row, others in three rows of four.
		grid.setColumnCount(wide ? Users.AVATARS : 4);
		// This is read once per build, and every change to the photo rebuilds the page.
		boolean customized = photo(a, user.uid) != null;
		int current = Users.avatar(a, user.uid);
		for (int i = 0; i < Users.AVATARS; i++) {
			// A photo supersedes the icons, so no icon shows as current while there is one.
			FrameLayout faceCell = face(a, null, i, 60, !customized && i == current);
			faceCell.setContentDescription(EMOJI[i]);
			final int chosen = i;
			faceCell.setOnClickListener((View v) -> {
				commitName(a); // pin the typed name before the page is rebuilt
				removePhoto(a, user.uid); // an icon tap gives up the photo
				Users.setAvatar(a, user.uid, chosen);
				a.userChanged();
				a.rebuildUsers();
			});
			GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
			cellParams.setMargins(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
			grid.addView(faceCell, cellParams);
		}
		grid_card.addView(grid);
		// The photo comes from the system document picker; the result arrives as PICK_PHOTO.
		LinearLayout photoCard = Ui.listCard(a);
		Ui.add(body, photoCard, 12);
		photoCard.addView(new Ui.Setting(a, "🖼️", Tx.s(R.string.settings_choose_a_picture),
				(View v) -> {
					// The name is committed before the picker is opened, since the result rebuilds
					// the page.
					commitName(a);
					Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
							.addCategory(Intent.CATEGORY_OPENABLE)
							.setType("image/*");
					a.startActivityForResult(pick, PICK_PHOTO);
				}).value(Tx.s(R.string.settings_from_your_photos)).chevron(a).view);
		if (customized) {
			photoCard.addView(new Ui.Setting(a, "🔄", Tx.s(R.string.settings_use_an_icon_instead),
					(View v) -> {
						removePhoto(a, user.uid);
						a.userChanged();
						a.rebuildUsers();
					}).chevron(a).view);
		}
		LinearLayout idCard = Ui.listCard(a);
		Ui.add(body, idCard, 12);
		idCard.addView(new Ui.Setting(a, "🆔", Tx.s(R.string.settings_player_id), null)
				.value(user.uid.substring(0, 8) + "…").view);
		TextView privacy = Ui.small(a, Tx.s(R.string.settings_player_id_hint));
		privacy.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
		Ui.add(body, privacy, 6);
		// The player with the reserved id cannot be removed.
		if (!user.uid.equals(Users.FIRST)) {
			Ui.add(body,
					Ui.button(a, Tx.s(R.string.common_remove), Ui.Kind.SOFT, (View v) ->
							Ui.confirmDanger(a, Tx.s(R.string.settings_remove_user_question, user.name),
									Tx.s(R.string.settings_remove_user_message, user.uid.substring(0, 8)),
									Tx.s(R.string.common_remove), () -> {
										// This runs before the removal, because usersBack rebuilds
										// the page, and that build calls commitName first.
										nameField = null; // nothing may commit into the removed player
										Users.remove(a, user.uid);
										removePhoto(a, user.uid);
										a.userChanged();
										a.usersBack();
									})), 18, Ui.wrap());
		}
	}

	/**
	 * Saves whatever the name field holds. An empty name is refused with a
	 * toast and nothing is written.
	 */
	static void commitName(Activity a) {
		if (nameField == null || nameUid == null) {
			return;
		}
		// The text goes through Users.clean first, so input that is empty after cleaning counts as
		// empty.
		String typed = Users.clean(nameField.getText().toString());
		if (typed.isEmpty()) {
			Toast.makeText(a, Tx.s(R.string.settings_a_user_needs_a_name), Toast.LENGTH_SHORT).show();
			return;
		}
		for (Users.User user : Users.list(a)) {
			// A rename happens only when the name actually differs; if nameUid's user no longer
			// exists, nothing is written.
			if (user.uid.equals(nameUid) && !user.name.equals(typed)) {
				Users.rename(a, user.uid, typed);
			}
		}
	}

	/** The twelve icons and, by the same index, their face colours. */
	private static final String[] EMOJI = {"🍌", "🦊", "🐸", "🐙", "🐼", "🦄", "🚀", "🎮", "🔥", "🌈", "🍄", "🐱"};
	/**
	 * This array must keep the same length and order as EMOJI, since avatar indexes both.
	 */
	private static final int[] COLOR = {
			-536236, -881608, -10766243, -7443496, -8616040, -1282128,
			-12877066, -15419226, -1096636, -13058568, -2024120, -5796870,
	};

	/** The open player page's name field and the uid it belongs to. */
	private static EditText nameField;
	private static String nameUid;
	/** Request code for the system photo picker. */
	static final int PICK_PHOTO = 9;
	/** Decoded photos keyed by uid; a {@code null} value caches a missing photo. */
	private static final java.util.Map<String, Bitmap> PHOTOS = new java.util.HashMap<>();
}
