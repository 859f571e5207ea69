/*
 * Adapts a list of ResourceTree items into rows with an icon, a name, a detail line and an
 * optional check-box, and tracks which row positions are checked. getView first points the shared
 * widget fields at the current row's views through initializeComponents. It then fills them in one
 * of three ways: a back entry (no descriptor), a folder (type 1) or a file. A file with a local
 * path of a thumbnail type goes through handleThumbnail, which shows a cached image from the app
 * cache directory or starts a ThumbGeneratorTask to build one. Check-box changes update the
 * selected set and the optional upload button, and getSelected maps the selected positions back to
 * items.
 */
package ba.makrosoft.mega;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import ba.makrosoft.mega.common.ThumbGeneratorTask;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.ThumbType;
import ba.makrosoft.mega.ui.cloudresource.ResourceIconProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is used for populating list-views with files and directories.
 * Each row groups one image, one check-box and 2 text labels.
 */
public class FileManagerList extends ArrayAdapter<ResourceTree> {

	/**
	 * Layout inflated for every row, and also handed to the ArrayAdapter superclass.
	 */
	static int resource = R.layout.move_list;
	private LayoutInflater mInflater;
	/**
	 * Widgets of the row being bound. initializeComponents reassigns them on each getView call, so
	 * they are valid only for the row currently being filled.
	 */
	private TextView details;
	private CheckBox checkBox;
	private ImageView image;
	private TextView name;
	/**
	 * Stores positions, not items; getSelected resolves them against the current list, so they
	 * stand for whatever items sit at those positions.
	 */
	private Set<Integer> selectedPositions = new HashSet<Integer>();
	private Context context;
	private Activity activity;
	private ResourceIconProvider iconProvider;
	private Boolean showCheckBoxes;
	private String thumbnailPath;
	private Button uploadButton;

	/**
	 * Initialize all the data needed to populate the view later on.
	 */
	public FileManagerList(Activity activityContext, Context context,
			List<ResourceTree> objects, Boolean showCheckBoxes, Button uploadButton) {
		super(context, resource, objects);

		activity = activityContext;
		this.context = context;
		iconProvider = ResourceIconProvider.getInstance();
		this.showCheckBoxes = showCheckBoxes;
		this.uploadButton = uploadButton;

		mInflater = (LayoutInflater) activityContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Thumbnails are kept in the app's cache directory; mkdir below does nothing when the
		// directory already exists.
		thumbnailPath = context.getCacheDir().getAbsolutePath();

		File dir = new File(thumbnailPath);
		dir.mkdir();

		// Nothing is selected yet, so the upload button starts disabled; only the check-box
		// listener enables it.
		if (this.uploadButton != null) {
			this.uploadButton.setEnabled(false);
		}
	}

	/**
	 * Shows a cached thumbnail if one exists; otherwise shows a placeholder
	 * icon and starts generating the thumbnail.
	 */
	private void handleThumbnail(String path, final ImageView target,
			final ThumbType thumbType) {

		Log.d("MNGR_LIST", "Handling thumbnail for: " + path);

		String fullPath = new StringBuilder().append(thumbnailPath).append("/")
				.append(path.hashCode()).append(Utils.getFileName(path)).toString();

		// The thumbnail is cached by the path's hash and the file name, so two files with the same
		// name in different folders keep their own cache entries.
		boolean exists = false;

		File thumb = new File(fullPath);
		if (thumb.exists()) {
			exists = true;
		}

		if (exists) {
			Drawable thumbDrawable = Drawable.createFromPath(fullPath);
			target.setImageDrawable(thumbDrawable);
		} else {

			// Only image and video types get a placeholder icon; any other type leaves the image
			// that getView cleared until the task delivers a thumbnail.
			switch (thumbType) {
			case IMAGE:
				target.setImageDrawable(iconProvider.getIcon("jpg", context));
				break;
			case VIDEO:
				target.setImageDrawable(iconProvider.getIcon("mp4", context));
				break;
			default:
				break;
			}

			// The task keeps the image view it is given, here the row's own, bound just before.
			new ThumbGeneratorTask(image, path).execute(new String[] { path,
					fullPath });
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		if (rowView == null) {
			rowView = mInflater.inflate(resource, null);
		}
		initializeComponents(rowView);

		ResourceTree resourceTree = getItem(position);
		// A row whose tag already equals this item's thumbnail cache path is returned as it is;
		// any other row is rebound. An item without a local path always takes the rebind branch.
		if (!(rowView.getTag() != null && resourceTree.getLocalPath() != null && rowView
				.getTag()
				.equals(new StringBuilder().append(thumbnailPath).append("/")
						.append(resourceTree.getLocalPath().hashCode()).append(Utils.getFileName(resourceTree.getLocalPath()))
						.toString()))) {

			// The tag must be set before setChecked below. setChecked fires the listener installed
			// by initializeComponents, and that listener records the tag as the changed position.
			checkBox.setTag(position);

			// For previous position set the selected status.
			if (selectedPositions.contains(position)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			// show checkboxes
			if (showCheckBoxes) {
				checkBox.setVisibility(View.VISIBLE);
			}

			// Clean leftover elements.
			details.setText("");
			image.setImageBitmap(null);
			image.setImageDrawable(null);
			image.setTag(null);
			name.setText("");

			// don't show checkboxes
			if (!showCheckBoxes) {
				checkBox.setVisibility(View.INVISIBLE);
			}

			// An item without a descriptor is the back entry, which shows the back icon and cannot
			// be checked.
			if (resourceTree.getDescriptor() == null) {

				image.setImageDrawable(context.getResources().getDrawable(
						R.drawable.m_back));
				checkBox.setVisibility(View.INVISIBLE);

			} else if (resourceTree.getDescriptor().getT() == 1) {

				image.setImageDrawable(context.getResources().getDrawable(
						R.drawable.m_default_folder));

				// Utils.parseDate gets 1000 as its second argument for folders that have a handle,
				// and 1 for folders without one.
				if (resourceTree.getDescriptor().getH() != null) {
					details.setText(new Formatter()
							.format(getContext().getString(
									R.string.misc_last_modified),
									Utils.parseDate(resourceTree
											.getDescriptor().getTs(), 1000L))
							.out().toString());
				} else {
					details.setText(new Formatter()
							.format(getContext().getString(
									R.string.misc_last_modified),
									Utils.parseDate(resourceTree
											.getDescriptor().getTs(), 1L))
							.out().toString());
				}

			} else {

				ThumbType thumbType = Utils.getThumbType(resourceTree
						.getLocalPath());

				// Both conditions are needed: Utils.getThumbType is called even for a null path,
				// but only an existing path with a thumbnail type is handed on.
				if (resourceTree.getLocalPath() != null
						&& !ThumbType.NONE.equals(thumbType)) {
					handleThumbnail(resourceTree.getLocalPath(), image,
							thumbType);
				} else {

					Drawable drwb = iconProvider.getIcon(resourceTree, context);

					if (drwb != null) {
						image.setImageDrawable(drwb);
					} else {
						image.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.m_unknown));
					}
				}

				// Files show their size from the descriptor's S value, formatted by
				// Utils.parseSize.
				details.setText(new Formatter().format(
						getContext().getString(R.string.misc_file_size),
						Utils.parseSize(resourceTree.getDescriptor().getS()))
						.out().toString());
			}

			name.setText(resourceTree.getResourceName());
		}

		return rowView;
	}

	/**
	 * Binds the shared widget fields to the given row and installs a fresh check-box listener,
	 * which replaces any listener left on a recycled row.
	 */
	private void initializeComponents(View convertedView) {

		image = ((ImageView) convertedView
				.findViewById(R.id.item1_imgItemImage));
		name = ((TextView) convertedView.findViewById(R.id.item1_lblName));
		details = ((TextView) convertedView
				.findViewById(R.id.item1_lblDetails));
		checkBox = (CheckBox) convertedView.findViewById(R.id.check);

		// Add actions.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (checkBox.getTag() != null) {
					if (isChecked) {
						selectedPositions
								.add((Integer) buttonView.getTag());
					} else {
						selectedPositions.remove((Integer) buttonView
								.getTag());
					}
				}

				// The upload button follows the selection: it is enabled while at least one
				// position is checked and disabled when none are.
				if (uploadButton != null) {
					if (selectedPositions.isEmpty()) {
						uploadButton.setEnabled(false);
					} else {
						uploadButton.setEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * Builds a new list on each call, in HashSet iteration order rather than list order.
	 */
	public List<ResourceTree> getSelected() {

		List<ResourceTree> ret = new ArrayList<ResourceTree>();
		for (Integer pos : selectedPositions) {
			ret.add(getItem(pos));
		}

		return ret;
	}
}
